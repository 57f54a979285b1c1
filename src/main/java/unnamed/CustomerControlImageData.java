/*
 * Holds the data part of a customer control image: a version number, an image hash and optional
 * Constrains. It encodes as an ASN.1 sequence of the fixed IA5 label "CCI", the version as an
 * INTEGER, the hash as an OCTET STRING and, when present, the constrains sequence. Inputs are
 * cloned on construction, so clone goes back through the constructor and copies them again.
 */
package unnamed;

public final class CustomerControlImageData implements Asn1Node {
  private final int version;
  private final Asn1Bytes hash;
  private final Constrains controls;

  public CustomerControlImageData(final int version, final Asn1Bytes imgHash, final Constrains constrains) {
    this.version = version;
    this.hash = imgHash.clone();
    // A null constrains argument is allowed and leaves the fourth element out of both the encoding
    // and the text.
    this.controls = (constrains != null) ? constrains.clone() : null;
  }

  /** Constructs the sequence element used in other methods */
  private Asn1Sequence buildSequence() {
    final Asn1Sequence retval = new Asn1Sequence();
    retval.addElement(new Asn1Ia5String("CCI"));
    retval.addElement(new Asn1Integer(version));
    retval.addElement(new Asn1OctetString(hash));

    if (controls != null) {
      retval.addElement(controls);
    }
    return retval;
  }

  @Override
  public CustomerControlImageData clone() {
    return new CustomerControlImageData(version, hash, controls);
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
  public String formatHeader(int indent) {
    String retval = "";

    final String whitespace = Strings.repeat(' ', indent);
    retval += whitespace + "CustomerControlImageData\n";
    retval += whitespace + "  Tag CCI\n";
    retval += whitespace + "  Version " + version + "\n";
    retval += whitespace + "  JCOPControlImage hash [" + hash + "]\n";

    if (controls != null) {
      retval += controls.formatHeader(indent + 2) + "\n";
    }
    retval += whitespace + "End of CustomerControlImageData";

    return retval;
  }

  @Override
  public String toString() {
    return formatHeader(0);
  }
}
