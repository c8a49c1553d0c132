// Stand-in for the Android platform's android.app.Activity, so that app classes compile and run.
package android.app;

public class Activity {
    private final Application application = new Application();

    public final Application getApplication() {
        return application;
    }
}
