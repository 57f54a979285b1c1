package com.google.euiccpixel.card;

/** Thrown when talking to the eUICC card fails. */
public class EuiccCardException extends Exception {

  public EuiccCardException(String message, Throwable cause) {
    super(message, cause);
  }
}
