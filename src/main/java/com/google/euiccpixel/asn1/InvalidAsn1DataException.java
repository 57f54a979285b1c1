package com.google.euiccpixel.asn1;

/** Thrown when bytes can't be decoded as ASN.1 BER-TLV data. */
public class InvalidAsn1DataException extends Exception {

  public InvalidAsn1DataException(String message) {
    super(message);
  }
}
