/*
 * Exception for failed OTA steps that carries a reboot-requested flag and an integer error code,
 * which callers read through the two getters.
 */
package com.google.euiccpixel.ota;

/** Exception specific for OTA updates. */
public class OtaException extends Exception {

  private final boolean mRebootRequested;
  private final int mErrorCode;

  public OtaException(boolean rebootReq, int errorCode, String message) {
    super(message);
    mRebootRequested = rebootReq;
    mErrorCode = errorCode;
    // The check runs after both fields are set, but any error code of 0 makes construction throw,
    // because 0 stands for success.
    if (errorCode == 0) {
      throw new IllegalStateException("Error code of OTA exception cannot be SUCCESS");
    }
  }

  public OtaException(boolean rebootReq, int errorCode, String message, Throwable throwable) {
    super(message, throwable);
    mRebootRequested = rebootReq;
    mErrorCode = errorCode;
    if (errorCode == 0) {
      throw new IllegalStateException("Error code of OTA exception cannot be SUCCESS");
    }
  }

  public boolean isRebootRequested() {
    return mRebootRequested;
  }

  public int getErrorCode() {
    return mErrorCode;
  }
}
