/*
 * Holds a tag string and an ordered list of Constrain entries, converting them to and from an
 * ASN.1 SEQUENCE. The first element is the IA5String tag and the remaining elements are Constrain
 * sequences. fromElement decodes each entry with Constrain.fromElement and toSequence encodes them
 * in list order. getValue and getTag each work from a freshly built sequence.
 */
package app.asn1.constrain;

import app.apdu.CommandException;
import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.AbstractStringValue;
import app.asn1.types.Asn1Element;
import app.asn1.types.Asn1Sequence;
import app.asn1.types.Asn1TaggedContainer;
import app.asn1.types.Ia5StringValue;

import java.util.LinkedList;
import java.util.List;

/**
 * A tagged list of {@link Constrain}s in a plain SEQUENCE.
 */
public class ConstrainSequence implements DataElement, Asn1Element {
    public final List<Constrain> constrains;
    public String tag;

    public ConstrainSequence(String tag, List<Constrain> constrains) {
        HexUtils.requireNonNull((Object) tag);
        HexUtils.requireNonNull(constrains);

        this.tag = tag;
        // The list is copied, so later changes to the caller's list don't reach this object. The
        // Constrain objects themselves are shared.
        this.constrains = new LinkedList<>(constrains);
    }

    /**
     * Create this object from a data element
     *
     * @param element the SEQUENCE to read
     * @return A ConstrainSequence object built from the element
     * @throws CommandException A ConstrainSequence object could not be created from the DataElement.
     */
    public static ConstrainSequence fromElement(Asn1Element element) throws CommandException {
        HexUtils.requireNonNull(element);
        if (!(element instanceof Asn1Sequence)) {
            throw new CommandException(String.format("Element was expected to be %s but was %s", "Asn1Sequence", element.getClass()));
        }

        // Iterate over all items in the SEQUENCE
        // the first one must be a String object, describing the tag
        // all remaining objects must be objects of type Constrain
        boolean isFirst = true;
        List<Constrain> constrains = new LinkedList<>();
        Asn1TaggedContainer container = (Asn1Sequence) element;
        String tagName = null;

        for (Asn1Element asn1Element : container.elements) {
            if (isFirst) {
                // This is the same element as asn1Element on the first pass. A non-string first
                // element fails the cast with ClassCastException.
                tagName = ((AbstractStringValue) container.elements.get(0)).getStringValue();
                isFirst = false;
            } else {
                // One entry that fails to decode throws CommandException and aborts the whole
                // parse.
                constrains.add(Constrain.fromElement(asn1Element));
            }
        }

        // An empty SEQUENCE leaves tagName null here, which then goes to the constructor's null
        // check.
        return new ConstrainSequence(tagName, constrains);
    }

    public final Asn1Sequence toSequence() {
        Asn1Element tagElement = new Ia5StringValue(tag);
        List<Asn1Element> elements = new LinkedList<>();
        elements.add(tagElement);
        // The Constrain objects are added as they are, since each is itself an Asn1Element.
        elements.addAll(this.constrains);

        return new Asn1Sequence(elements);
    }

    @Override
    public ConstrainSequence clone() {
        // The copy gets a new list but the same Constrain objects.
        return new ConstrainSequence(this.tag, this.constrains);
    }

    @Override
    public ByteUtils getValue() {
        return toSequence().value;
    }

    @Override
    public ByteUtils getTag() {
        return toSequence().getTag();
    }

    @Override
    public String describe(int indentWidth) {
        String indent = TextUtil.indent(' ', indentWidth);
        StringBuilder builder = new StringBuilder();

        builder.append(indent).append("Constrains\n");
        builder.append(indent).append("  Tag [").append(tag).append("]\n");
        for (Constrain constrain : constrains) {
            // Each entry is indented two spaces deeper than the header.
            builder.append(constrain.describe(indentWidth + 2)).append("\n");
        }

        return builder.append(indent).append("End of Constrains").toString();
    }

    @Override
    public String toString() {
        return describe(0);
    }
}
