package com.google.euiccpixel.ota;

import com.google.euiccpixel.logging.OtaLog;

/** General Updater class */
public abstract class GeneralUpdater {
  protected abstract String getUpdaterName();

  /** Returns whether the updater is needed. */
  public abstract boolean isUpdateNeeded();

  public abstract boolean update();

  /**
   * This method will be called to start each update. When it fails, it will retry the {@link
   * #isUpdateNeeded} and {@link #update} again until exceed the max retry count.
   */
  public boolean startUpdate(int tryTimes, int maxRetry) {
    OtaLog.get().i("%s. Attempt #: %s", getUpdaterName(), tryTimes);
    if (tryTimes > maxRetry) {
      OtaLog.get().e("TryTimes of %s exceed the maximum retry count.", getUpdaterName());
      return false;
    }

    if (update() && !isUpdateNeeded()) {
      return true;
    } else {
      return startUpdate(tryTimes + 1, maxRetry);
    }
  }
}
