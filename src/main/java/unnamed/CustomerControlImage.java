/*
 * Pairs CustomerControlImageData with a signature and encodes them as one ASN.1 sequence, with the
 * data first and the signature second as an octet string. The public constructor requires a
 * signature and clones both inputs. The private constructor exists so that clone can carry every
 * field across. Encoding, tag and text are derived on each call from a freshly built sequence, and
 * equality compares those encodings.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

/**
 * The anchor class implementing the <tt>CustomerControlImage</tt> data container.
 */
public final class CustomerControlImage implements Asn1Node {
  private final CustomerControlImageData controlData;
  private Asn1Bytes hash;
  private Asn1Bytes signature;
  /**
   * Both flags start false and only the private constructor can set them, so instances from the
   * public constructor always include the signature.
   */
  private boolean noSignature = Boolean.FALSE;
  private boolean optionFlag = Boolean.FALSE;

  /** Generates a new CustomerControlImage */
  private CustomerControlImage(
      final CustomerControlImageData controlData,
      final Asn1Bytes hash,
      final Asn1Bytes signature,
      final boolean noSignature,
      final boolean optionFlag) {
    this.controlData = controlData.clone();
    if (hash != null) {
      this.hash = hash.clone();
    }
    if (signature != null) {
      this.signature = signature.clone();
    }
    this.noSignature = noSignature;
    this.optionFlag = optionFlag;
  }

  public CustomerControlImage(
      final CustomerControlImageData controlData, final Asn1Bytes signature) throws ScriptException {
    if (signature == null) {
      throw new ScriptException("Exactly one of privateKey and signedHash has to be defined!");
    }

    this.controlData = controlData.clone();
    this.signature = signature.clone();
  }

  /** Constructs the sequence element which is used from many methods */
  private Asn1Sequence buildSequence() {
    final List<Asn1Node> elements = new LinkedList<>();
    elements.add(controlData);
    // When noSignature is set, the sequence holds the data element alone.
    if (!noSignature) {
      elements.add(new Asn1OctetString(signature));
    }
    return new Asn1Sequence(elements);
  }

  @Override
  public CustomerControlImage clone() {
    return new CustomerControlImage(controlData, hash, signature, noSignature, optionFlag);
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
    retval += whitespace + "CustomerControlImage\n";
    retval += controlData.formatHeader(indent + 2) + "\n";
    retval += whitespace + "  Signature [" + signature + "]\n";
    retval += whitespace + "End of CustomerControlImage";

    return retval;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof CustomerControlImage)) {
      return false;
    }
    // Two images are equal when their encodings match, whatever their hash or optionFlag fields,
    // which the encoding does not include.
    return getEncoding().equals(((CustomerControlImage) other).getEncoding());
  }

  @Override
  public int hashCode() {
    return getEncoding().hashCode();
  }

  @Override
  public String toString() {
    return formatHeader(0);
  }
}
