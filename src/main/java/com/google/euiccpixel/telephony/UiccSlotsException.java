package com.google.euiccpixel.telephony;

/** Represents UICC slots issues. */
public class UiccSlotsException extends Exception {

  /**
   * Carries only a message; there is no constructor taking a cause.
   */
  public UiccSlotsException(String reason) {
    super(reason);
  }
}
