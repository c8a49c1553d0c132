// Stand-in for the app runtime library's PSTrace: the static fields that the transformer replaces
// with the configured values (not constants, so their reads stay field reads), and the static
// methods that instrumented classes call, each printing what it receives.
package com.telsavex.transformer.module;

import android.app.Activity;
import android.app.Application;

public final class PSTrace {
    public static String VERSION = "unset";
    public static String APPLICATION_TOKEN = "unset";
    public static String APP_BUILD_DATA = "unset";
    public static String TRACE_FORMAT = "unset";
    public static String BUILD_ID = "unset";
    public static boolean SAVING_ENABLED = false;
    public static boolean SAVING_CLASSES_ENABLED = false;
    public static boolean SAVING_SLICES_ENABLED = false;
    public static boolean FRAME_COUNTER_ENABLED = false;
    public static boolean FRAME_SAMPLE_PRE_COMPRESS_ENABLED = false;
    public static boolean FRAME_CAPTURING_OFF_MAIN = false;
    public static boolean USER_SESSION_REMOTE_LOGGING_ENABLED = false;
    public static boolean USER_SESSION_CLEAR_PICTURE_ENABLED = false;
    public static int FRAME_SAMPLE_RATE = -1;
    public static int FRAME_SAMPLE_FLUSH_RATE = -1;
    public static float FRAME_SAMPLE_SCALING = -1f;
    public static long FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD = -1L;

    public static String settings() {
        return "VERSION=" + VERSION + " TRACE_FORMAT=" + TRACE_FORMAT + " BUILD_ID=" + BUILD_ID
                + " APP_BUILD_DATA=" + APP_BUILD_DATA + " APPLICATION_TOKEN=" + APPLICATION_TOKEN
                + " SAVING_ENABLED=" + SAVING_ENABLED + " SAVING_CLASSES_ENABLED=" + SAVING_CLASSES_ENABLED
                + " SAVING_SLICES_ENABLED=" + SAVING_SLICES_ENABLED + " FRAME_COUNTER_ENABLED=" + FRAME_COUNTER_ENABLED
                + " FRAME_SAMPLE_RATE=" + FRAME_SAMPLE_RATE + " FRAME_SAMPLE_FLUSH_RATE=" + FRAME_SAMPLE_FLUSH_RATE
                + " FRAME_SAMPLE_SCALING=" + FRAME_SAMPLE_SCALING
                + " FRAME_SAMPLE_PRE_COMPRESS_ENABLED=" + FRAME_SAMPLE_PRE_COMPRESS_ENABLED
                + " FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD=" + FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD
                + " FRAME_CAPTURING_OFF_MAIN=" + FRAME_CAPTURING_OFF_MAIN
                + " USER_SESSION_REMOTE_LOGGING_ENABLED=" + USER_SESSION_REMOTE_LOGGING_ENABLED
                + " USER_SESSION_CLEAR_PICTURE_ENABLED=" + USER_SESSION_CLEAR_PICTURE_ENABLED;
    }

    public static void onMethodEnter(long id) {
        Trace.beginSection("PSTrace " + id);
        System.out.println("PSTrace.onMethodEnter " + id);
    }

    public static void onMethodExit(long id) {
        System.out.println("PSTrace.onMethodExit " + id);
        Trace.endSection();
    }

    public static void logArg(long id, String label, Object value) {
        System.out.println("PSTrace.logArg " + id + " " + label + "=" + value);
    }

    public static void onClassLoad(String className) {
        System.out.println("PSTrace.onClassLoad " + className);
    }

    public static void logApplication(Application application) {
        System.out.println("PSTrace.logApplication " + application.getClass().getName() + " " + settings());
    }

    public static void logActivity(Activity activity) {
        System.out.println("PSTrace.logActivity " + activity.getClass().getName());
    }
}
