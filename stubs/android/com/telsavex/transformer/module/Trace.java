// Stand-in for the app runtime library's Trace; the transformer sends its static calls from
// PSTrace to android.os.Trace.
package com.telsavex.transformer.module;

public final class Trace {
    public static void beginSection(String sectionName) {
        System.out.println("module Trace.beginSection " + sectionName);
    }

    public static void endSection() {
        System.out.println("module Trace.endSection");
    }
}
