package com.google.euiccpixel.card;

/** Thrown when the eUICC card answers with data that can't be parsed. */
public class EuiccCardInvalidResponseException extends EuiccCardException {

  public EuiccCardInvalidResponseException(String message, Throwable cause) {
    super(message, cause);
  }
}
