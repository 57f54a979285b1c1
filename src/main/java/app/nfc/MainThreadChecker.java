package app.nfc;

import android.os.Looper;

/**
 * This class holds a static flag to disable any checks that ensure code is run on the main thread.
 */
public final class MainThreadChecker {
  /**
   * When true, assertMainThread never throws, on any thread.
   */
  public static boolean checksDisabled = false;

  /**
   * Assert the current thread is the main thread.
   *
   * @throws IllegalStateException if not on the main thread.
   */
  public static void assertMainThread() {
    if (checksDisabled) {
      return;
    }
    // A thread without a looper gets null here, so it also fails the check.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Must be called from the main thread!");
    }
  }
}
