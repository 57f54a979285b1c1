/*
 * Groups a string tag with an ordered list of Constrain entries and encodes them as one ASN.1
 * sequence: the tag as an IA5 string, then each entry's own sequence. fromSequence reads that
 * layout back, turning each entry's second element into an Integer, Boolean or byte value before
 * wrapping it in a Constrain. The list is copied on construction and on clone, so later changes to
 * the caller's list do not reach this object, though the Constrain entries themselves are shared.
 * Encoding and tag are recomputed from a fresh sequence on each call.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

/**
 * A ordered list of constrains.
 */
public final class Constrains implements Asn1Node {
  private final String tag;
  private final List<Constrain> constrains;

  public Constrains(final String tag, final List<Constrain> constrains) {
    HexUtil2.requireNonNull(tag);
    this.tag = tag;
    this.constrains = new LinkedList<Constrain>(constrains);
  }

  /**
   * Constructs a constrains object out of the given elements. The base sequence must be constructed
   * as follows:
   * <ol>
   * <li>First element is the string value tag</li>
   * <li>Following elements are tagged containers holding the property name and property value</li>
   * </ol>
   */
  public static Constrains fromSequence(final Asn1Node element) throws ScriptException {
    HexUtil2.requireNonNull(element);
    if (!(element instanceof Asn1Sequence)) {
      throw new ScriptException(
          String.format("Element was expected to be %s but was %s", "Asn1Sequence", element.getClass()));
    }

    /*
     * Builds an in-memory mutable presentation of the constrains
     */
    final List<Constrain> constrains = new LinkedList<>();
    final Asn1Sequence sequence = (Asn1Sequence) element;
    // The first child serves only as the tag. It is read through getElement(0) and must be an
    // Asn1StringValue, or the cast throws ClassCastException.
    boolean isFirstElement = true;
    String tag = null;
    for (final Asn1Node child : sequence) {
      if (isFirstElement) {
        tag = ((Asn1StringValue) sequence.getElement(0)).getStringValue();
        isFirstElement = false;
        continue;
      }

      HexUtil2.requireNonNull(child);
      if (!(child instanceof Asn1TaggedConstructed)) {
        throw new ScriptException(String.format(
            "Element was expected to be %s but was %s", "Asn1TaggedContainer", child.getClass()));
      }
      final Asn1TaggedConstructed propertySequence = (Asn1TaggedConstructed) child;
      final String constrain = ((Asn1StringValue) propertySequence.getElement(0)).getStringValue();

      // Each entry holds its name at index 0 and its value at index 1, and any further elements
      // are ignored.
      final Asn1Node constrainValue = propertySequence.getElement(1);
      Object typedValue;
      if (constrainValue instanceof Asn1Integer) {
        typedValue = ((Asn1Integer) constrainValue).getValueLength();
      }
      else if (constrainValue instanceof Asn1Boolean) {
        typedValue = ((Asn1Boolean) constrainValue).isTrue();
      }
      else if (constrainValue instanceof Asn1OctetString) {
        typedValue = constrainValue.getTag();
      }
      else {
        throw new ScriptException("Unsupported property type: specified: " + constrainValue.getClass());
      }

      constrains.add(new Constrain(constrain, typedValue));
    }

    // With an empty sequence the loop never runs, so the tag stays null when it reaches the
    // constructor's HexUtil2.requireNonNull.
    return new Constrains(tag, constrains);
  }

  /** Constructs the underlying sequence */
  private Asn1Sequence buildSequence() {
    final List<Asn1Node> elements = new LinkedList<>();
    elements.add(new Asn1Ia5String(tag));
    elements.addAll(constrains);
    return new Asn1Sequence(elements);
  }

  @Override
  public Constrains clone() {
    return new Constrains(tag, constrains);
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
    String retval = "";
    final String whitespace = Strings.repeat(' ', indent);
    retval += whitespace + "Constrains\n";
    retval += whitespace + "  Tag [" + tag + "]\n";
    // Entries are indented two spaces deeper than the header, one per line.
    for (final Constrain control : constrains) {
      retval += control.formatHeader(indent + 2) + "\n";
    }
    retval += whitespace + "End of Constrains";

    return retval;
  }

  @Override
  public String toString() {
    return formatHeader(0);
  }
}
