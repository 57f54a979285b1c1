/*
 * Wraps android.util.Log under one fixed tag and builds each message with String.format in
 * Locale.US, so numbers always use ASCII digits. One shared instance is created on first use;
 * debug and verbose output is sent only when that tag's level is enabled, and the other levels are
 * always written.
 */
package euicc.metrics;

import android.util.Log;

import java.util.Locale;

public class EuiccPixelLogger {
    private static final String TAG = "EuiccSupportPixel";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    public static volatile EuiccPixelLogger instance;

    public static EuiccPixelLogger getInstance() {
        if (instance == null) {
            synchronized (EuiccPixelLogger.class) {
                if (instance == null) {
                    instance = new EuiccPixelLogger();
                }
            }
        }
        return instance;
    }

    /**
     * Level 3 is Log.DEBUG; the message is not formatted unless that level is enabled for the tag.
     */
    public void debug(String format, Object... args) {
        if (Log.isLoggable(TAG, 3)) {
            Log.d(TAG, String.format(Locale.US, format, args));
        }
    }

    /**
     * format is parsed as a format string, so text containing '%' needs escaping or String.format
     * may throw.
     */
    public void error(String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    public void error(Throwable e, String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args), e);
    }

    public void info(String format, Object... args) {
        Log.i(TAG, String.format(Locale.US, format, args));
    }

    public boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    /**
     * Level 2 is Log.VERBOSE, checked before formatting.
     */
    public void verbose(String format, Object... args) {
        if (Log.isLoggable(TAG, 2)) {
            Log.v(TAG, String.format(Locale.US, format, args));
        }
    }

    public void warn(String format, Object... args) {
        Log.w(TAG, String.format(Locale.US, format, args));
    }

    public void warn(Throwable e, String format, Object... args) {
        Log.w(TAG, String.format(Locale.US, format, args), e);
    }

    public void wtf(String format, Object... args) {
        Log.wtf(TAG, String.format(Locale.US, format, args));
    }
}
