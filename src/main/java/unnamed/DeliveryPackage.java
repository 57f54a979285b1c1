/*
 * Bundles a JcopControlImage and UpdateScripts under a version number and encodes them as an ASN.1
 * sequence. The sequence holds the IA5 label "DPO", the version as an INTEGER, then the control
 * image and the scripts as nested nodes. Both parts are cloned when the package is built, so the
 * public final fields hold copies rather than the caller's objects. Each encoding, tag or text
 * request rebuilds the sequence from these fields.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

/**
 * A <tt>DeliveryPackage</tt> aggregates the <tt>JcopControlImage</tt> and the <tt>UpdateScripts</tt>.
 */
public final class DeliveryPackage implements Asn1Node {
  private final int version;
  public final JcopControlImage controlImage;
  public final UpdateScripts payload;

  /** Generates a new delivery package */
  public DeliveryPackage(
      final int version, final JcopControlImage controlImage, final UpdateScripts payload) {
    this.version = version;
    this.controlImage = controlImage.clone();
    this.payload = payload.clone();
  }

  private Asn1Sequence buildSequence() {
    List<Asn1Node> elements = new LinkedList<>();

    // Explicit indices on an empty list give the same order as plain appends: label, version,
    // image, scripts.
    elements.add(0, new Asn1Ia5String("DPO"));
    elements.add(1, new Asn1Integer(version));
    elements.add(2, controlImage);
    elements.add(3, payload);
    return new Asn1Sequence(elements);
  }

  @Override
  public DeliveryPackage clone() {
    return new DeliveryPackage(version, controlImage, payload);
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

    String whitespace = Strings.repeat(' ', indent);
    retval += whitespace + "DeliveryPackage\n";
    retval += whitespace + "  Tag: DPO\n";
    retval += whitespace + "  Version: " + version + "\n";
    retval += controlImage.formatHeader(indent + 2) + "\n";
    retval += payload.formatHeader(indent + 2) + "\n";
    retval += whitespace + "End of DeliveryPackage";

    return retval;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof DeliveryPackage)) {
      return false;
    }
    // Equality compares full encodings, so two packages match exactly when their serialized
    // sequences match.
    return getEncoding().equals(((DeliveryPackage) other).getEncoding());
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
