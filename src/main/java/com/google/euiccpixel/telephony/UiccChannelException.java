package com.google.euiccpixel.telephony;

import app.uicc.ApduException;

/** A failed channel operation or a status word other than 9000 (0 when there is none). */
public class UiccChannelException extends ApduException {

  public UiccChannelException(int status) {
    super(status);
  }

  public UiccChannelException(String message) {
    super(message);
  }

  public UiccChannelException(String message, Exception exception) {
    super(message, exception);
  }

  public int getApduStatus() {
    return apduStatus;
  }
}
