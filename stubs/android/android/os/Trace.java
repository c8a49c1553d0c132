// Stand-in for the Android platform's android.os.Trace, so that traced classes run on a plain JVM.
package android.os;

public final class Trace {
    public static void beginSection(String sectionName) {
        System.out.println("android.os.Trace.beginSection " + sectionName);
    }

    public static void endSection() {
        System.out.println("android.os.Trace.endSection");
    }
}
