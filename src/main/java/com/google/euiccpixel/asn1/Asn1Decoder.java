/*
 * Decodes BER-TLV nodes left to right over a byte range: each nextNode call reads one tag and
 * length at the current position, checks that the value fits before the range end, moves past the
 * value and returns a node over the same array.
 */
package com.google.euiccpixel.asn1;

/**
 * Reads ASN.1 BER-TLV nodes one after the other from hex text or bytes. Multi-byte tags are kept
 * as one int (BF36 is 0xBF36); lengths take the short form or up to three length bytes.
 */
public final class Asn1Decoder {
  private final byte[] mData;
  private final int mEnd;
  private int mPosition;

  /** @throws IllegalArgumentException if the text is not an even number of hex digits */
  public Asn1Decoder(String hex) {
    // hexToBytes runs before the end is computed, so odd-length or non-hex text throws first.
    this(hexToBytes(hex), 0, hex.length() / 2);
  }

  Asn1Decoder(byte[] data, int offset, int end) {
    // The array is not copied; every node returned shares it.
    mData = data;
    mPosition = offset;
    mEnd = end;
  }

  public boolean hasNextNode() {
    return mPosition < mEnd;
  }

  public Asn1Node nextNode() throws InvalidAsn1DataException {
    if (!hasNextNode()) {
      throw new InvalidAsn1DataException("No more data at " + mPosition);
    }
    final int head = mPosition;
    int pos = head;
    // Bit 0x20 of the first tag byte marks a constructed node. If the low 5 bits are all set, more
    // tag bytes follow until one has bit 0x80 clear: BF 36 gives 0xBF36.
    final boolean constructed = (mData[pos] & 0x20) != 0;
    int tag = mData[pos++] & 0xFF;
    if ((tag & 0x1F) == 0x1F) {
      int b;
      do {
        if (pos >= mEnd) {
          throw new InvalidAsn1DataException("Truncated tag at " + head);
        }
        b = mData[pos++] & 0xFF;
        tag = (tag << 8) | b;
      } while ((b & 0x80) != 0);
    }
    if (pos >= mEnd) {
      throw new InvalidAsn1DataException("Missing length at " + pos);
    }
    int length = mData[pos++] & 0xFF;
    // Long form: 0x81 to 0x83 give the number of length bytes, so 82 01 00 is 256. A count of 0 or
    // above 3 is rejected, which keeps the length within int range.
    if (length >= 0x80) {
      final int count = length & 0x7F;
      if (count == 0 || count > 3 || pos + count > mEnd) {
        throw new InvalidAsn1DataException("Invalid length at " + (pos - 1));
      }
      length = 0;
      for (int i = 0; i < count; i++) {
        length = (length << 8) | (mData[pos++] & 0xFF);
      }
    }
    if (pos + length > mEnd) {
      throw new InvalidAsn1DataException(
          "Value of tag " + Integer.toHexString(tag) + " runs past the data at " + head);
    }
    // The position changes only here, so a failed read leaves the decoder where it was.
    mPosition = pos + length;
    return new Asn1Node(tag, constructed, mData, head, pos, length);
  }

  private static byte[] hexToBytes(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex digits: " + hex.length());
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      // Character.digit accepts both letter cases and returns -1 for anything else.
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("Not a hex digit at " + (2 * i));
      }
      bytes[i] = (byte) ((high << 4) | low);
    }
    return bytes;
  }
}
