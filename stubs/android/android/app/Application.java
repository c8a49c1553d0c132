// Stand-in for the Android platform's android.app.Application, so that app classes compile and run.
package android.app;

public class Application {
    public void onCreate() {
    }
}
