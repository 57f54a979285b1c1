package com.google.euiccpixel.asn1;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;

/** Hex strings of APDUs: uppercase on output, "" for no bytes. */
public final class Asn1Converter {

  private Asn1Converter() {}

  /** null stays null, so a missing response reaches the callers' null checks. */
  public static String bytesToHex(byte[] bytes) {
    return bytes == null ? null : StringConvertor.bytesToStringWithoutSpace(bytes);
  }

  public static byte[] hexToBytes(String hex) {
    return StringConvertor.hexStringToByteArray(hex);
  }
}
