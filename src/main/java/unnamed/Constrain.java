/*
 * Holds one tagged constraint value and presents it as an ASN.1 node. Every call rebuilds a
 * sequence of an IA5 string for the tag followed by the encoded value. Encoding, tag and copies
 * all go through that fresh sequence, so nothing is cached. The fields never change after
 * construction. The text output takes an indent so it can nest inside a Constrains listing.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

/**
 * A constrain is defind by its tag and value. It can either be an integer, a boolean or a byte string.
 */
public final class Constrain implements Asn1Node {
  private final String tag;
  private final Object value;

  public Constrain(final String tag, final Object value) {
    HexUtil2.requireNonNull(value);
    this.tag = tag;
    this.value = value;
  }

  private Asn1Sequence buildSequence() {
    final List<Asn1Node> elements = new LinkedList<>();
    elements.add(new Asn1Ia5String(tag));
    // Integer becomes an ASN.1 INTEGER, Boolean a BOOLEAN and Asn1Bytes an OCTET STRING, each
    // placed after the tag.
    if (value instanceof Integer) {
      elements.add(new Asn1Integer((Integer) value));
    }
    else if (value instanceof Boolean) {
      elements.add(new Asn1Boolean((Boolean) value));
    }
    else if (value instanceof Asn1Bytes) {
      elements.add(new Asn1OctetString((Asn1Bytes) value));
    }
    return new Asn1Sequence(elements);
  }

  @Override
  public Constrain clone() {
    // The clone reuses the same value reference.
    return new Constrain(tag, value);
  }

  @Override
  public Asn1Bytes getEncoding() {
    return buildSequence().getEncoding();
  }

  @Override
  public Asn1Bytes getTag() {
    return buildSequence().tag;
  }

  @Override
  public Asn1Node copy() {
    return clone();
  }

  @Override
  public String formatHeader(final int indent) {
    String valueStr = value.toString();
    if (value instanceof Integer) {
      final Integer intValue = (Integer) value;
      // For example 255 prints as "255 (0xFF)", and -1 prints its two's-complement hex, FFFFFFFF.
      valueStr += " (0x" + String.format("%X", intValue) + ")";
    }

    String retval = "";
    final String whitespace = Strings.repeat(' ', indent);
    retval += Messages.joinStrings(whitespace, "", "Constrain\n");
    retval += whitespace + "  Tag [" + tag + "]\n";
    retval += whitespace + "  Value [" + valueStr + "]\n";
    retval += whitespace + "End of Constrain";

    return retval;
  }

  @Override
  public String toString() {
    return formatHeader(0);
  }
}
