package com.google.euiccpixel.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Logger for this app.
 *
 * This class provides all methods to print log with the app's fixed tag.
 */
public class OtaLog {
    /**
     * Volatile for the same double-checked locking in get().
     */
    private static volatile OtaLog sInstance;

    /**
     * Returns the single instance for this class.
     */
    public static OtaLog get() {
        if (sInstance == null) {
            synchronized (OtaLog.class) {
                if (sInstance == null) {
                    sInstance = new OtaLog();
                }
            }
        }
        return sInstance;
    }

    /**
     * Checks to whether or not {@code level} is loggable for this app.
     */
    public boolean isLoggable(int level) {
        // Every method here logs under this one tag, so this checks the level for that tag only.
        return Log.isLoggable("EuiccSupportPixel", level);
    }

    /**
     * Sends a wtf message using {@link Log#wtf(String, String)}.
     */
    public void wtf(String format, Object... args) {
        // Locale.US keeps numbers and dates formatted the same whatever the device locale is. A
        // format that does not fit its arguments throws before anything is logged.
        Log.wtf("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    /**
     * Sends an error message using {@link Log#e(String, String)}.
     */
    public void e(String format, Object... args) {
        Log.e("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    /**
     * Sends an error message using {@link Log#e(String, String, Throwable)}.
     */
    public void e(Throwable tr, String format, Object... args) {
        Log.e("EuiccSupportPixel", String.format(Locale.US, format, args), tr);
    }

    /**
     * Sends a warning message using {@link Log#w(String, String)}.
     */
    public void w(String format, Object... args) {
        Log.w("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    /**
     * Sends an info message using {@link Log#i(String, String)}.
     */
    public void i(String format, Object... args) {
        Log.i("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    /**
     * Sends a debug message using {@link Log#d(String, String)}.
     */
    public void d(String format, Object... args) {
        // Debug and verbose skip formatting entirely when the tag is not enabled. The other levels
        // always format and log.
        if (Log.isLoggable("EuiccSupportPixel", Log.DEBUG)) {
            Log.d("EuiccSupportPixel", String.format(Locale.US, format, args));
        }
    }

    /**
     * Sends a verbose message using {@link Log#v(String, String)}.
     */
    public void v(String format, Object... args) {
        if (Log.isLoggable("EuiccSupportPixel", Log.VERBOSE)) {
            Log.v("EuiccSupportPixel", String.format(Locale.US, format, args));
        }
    }
}
