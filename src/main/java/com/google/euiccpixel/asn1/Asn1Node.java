package com.google.euiccpixel.asn1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One ASN.1 BER-TLV node: its tag, its head (tag and length bytes) and its value. The children of
 * a constructed node are decoded when first asked for.
 */
public final class Asn1Node {
  private final int mTag;
  private final boolean mConstructed;
  private final byte[] mData;
  private final int mHeadOffset;
  private final int mValueOffset;
  private final int mValueLength;
  private List<Asn1Node> mChildren;

  Asn1Node(int tag, boolean constructed, byte[] data, int headOffset, int valueOffset,
      int valueLength) {
    mTag = tag;
    mConstructed = constructed;
    mData = data;
    mHeadOffset = headOffset;
    mValueOffset = valueOffset;
    mValueLength = valueLength;
  }

  /**
   * Follows the tags down the tree: getChild(0x30, 0xA1) is the first A1 child of the first 30
   * child of this node.
   */
  public Asn1Node getChild(int... tags) throws TagNotFoundException, InvalidAsn1DataException {
    Asn1Node node = this;
    for (int tag : tags) {
      Asn1Node found = null;
      for (Asn1Node child : node.children()) {
        if (child.mTag == tag) {
          found = child;
          break;
        }
      }
      if (found == null) {
        throw new TagNotFoundException(tag);
      }
      node = found;
    }
    return node;
  }

  /** Returns the direct children with this tag, in order; empty if there is none. */
  public List<Asn1Node> getChildren(int tag) throws InvalidAsn1DataException {
    List<Asn1Node> result = new ArrayList<>();
    for (Asn1Node child : children()) {
      if (child.mTag == tag) {
        result.add(child);
      }
    }
    return result;
  }

  /** The tag and length bytes as hex. */
  public String getHeadAsHex() {
    return Asn1Converter.bytesToHex(Arrays.copyOfRange(mData, mHeadOffset, mValueOffset));
  }

  /** The whole node, head and value, as hex. */
  public String toHex() {
    return Asn1Converter.bytesToHex(
        Arrays.copyOfRange(mData, mHeadOffset, mValueOffset + mValueLength));
  }

  /** The value bytes. */
  public byte[] asBytes() {
    return Arrays.copyOfRange(mData, mValueOffset, mValueOffset + mValueLength);
  }

  private List<Asn1Node> children() throws InvalidAsn1DataException {
    if (mChildren == null) {
      List<Asn1Node> children = new ArrayList<>();
      if (mConstructed) {
        Asn1Decoder decoder = new Asn1Decoder(mData, mValueOffset, mValueOffset + mValueLength);
        while (decoder.hasNextNode()) {
          children.add(decoder.nextNode());
        }
      }
      mChildren = children;
    }
    return mChildren;
  }
}
