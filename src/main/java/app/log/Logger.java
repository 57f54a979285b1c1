/*
 * Formats messages with a US locale and sends them to the Android log under one fixed tag, through
 * a lazily created shared instance. Every method takes a String.format pattern plus arguments, so
 * a literal percent sign in a message must be written as %%. The debug and verbose methods check
 * Log.isLoggable first. Info, warn, error and wtf format and log on every call.
 */
package app.log;

import android.util.Log;

import java.util.Locale;

/**
 * Logger wraps the Android log with the "EuiccSupportPixel" tag. Debug and verbose messages are
 * only formatted when their log level is enabled.
 */
public class Logger {

  /**
   * Volatile so that the double-checked locking in getInstance hands other threads a fully
   * constructed object.
   */
  public static volatile Logger instance;

    /** Returns the {@link Logger} object, creating it on first use. */
  public static Logger getInstance() {
    // The null test runs once without the lock to keep later calls cheap, then again inside it so
    // that racing callers of getInstance create just one Logger.
    if (instance == null) {
      synchronized (Logger.class) {
        if (instance == null) {
          instance = new Logger();
        }
      }
    }
    return instance;
  }

  private static final String TAG = "EuiccSupportPixel";

  public Logger() {}

    /**
   * Sends a debugging log message.
   *
   * <p>Use this over {@link Log#d(String, String)} to skip unnecessary string construction and
   * garbage collection when logging is disabled.
   */
  public void debug(String format, Object... args) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format(Locale.US, format, args));
    }
  }

    /** Sends an error log message and logs the throwable. */
  public void errorWithThrowable(Throwable error, String format, Object... args) {
      // The throwable is passed to Log.e separately from the formatted text, so its stack trace is
      // logged as well.
      Log.e(TAG, String.format(Locale.US, format, args), error);
  }

    /** Sends an error log message. */
    public void error(String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

  /** Sends an info log message. */
  public void info(String format, Object... args) {
    Log.i(TAG, String.format(Locale.US, format, args));
  }

  /**
   * Sends a verbose log message.
   *
   * <p>Use this over {@link Log#v(String, String)} to skip unnecessary string construction and
   * garbage collection when logging is disabled.
   */
  public void verbose(String format, Object... args) {
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, String.format(Locale.US, format, args));
    }
  }

    /** Sends a warning log message. */
    public void warn(String format, Object... args) {
        Log.w(TAG, String.format(Locale.US, format, args));
    }

    /** Sends a WTF log message. */
    public void wtf(String format, Object... args) {
        Log.wtf(TAG, String.format(Locale.US, format, args));
    }
}
