package com.google.euiccpixel.asn1;

/** Thrown when a node has no child with the requested tag. */
public class TagNotFoundException extends Exception {

  public TagNotFoundException(int tag) {
    super("Tag not found: " + Integer.toHexString(tag).toUpperCase());
  }
}
