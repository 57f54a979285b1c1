// Stand-in for the flib log helper com.google.android.flib.log.Blog (not served by any registry):
// formats the message with String.format and writes it to android.util.Log.
package com.google.android.flib.log;

import android.util.Log;

public final class Blog {
  private Blog() {}

  public static void i(String tag, String format, Object... args) {
    Log.i(tag, String.format(format, args));
  }

  public static void w(String tag, String format, Object... args) {
    Log.w(tag, String.format(format, args));
  }

  public static void e(String tag, String format, Object... args) {
    Log.e(tag, String.format(format, args));
  }

  public static void e(String tag, Throwable t, String format, Object... args) {
    Log.e(tag, String.format(format, args), t);
  }

  /** The value itself when sensitive logging is on, else a stand-in that hides it. */
  public static String pii(Object value, boolean enableSensitiveLogging) {
    if (enableSensitiveLogging || value == null) {
      return String.valueOf(value);
    }
    return "<pii:" + Integer.toHexString(value.hashCode()) + ">";
  }
}
