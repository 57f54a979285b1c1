/*
 * Models one named property: a tag string with an Integer, Boolean or ByteUtils value. It converts
 * to and from a two-element ASN.1 SEQUENCE of an IA5String tag followed by an INTEGER, BOOLEAN or
 * OCTET STRING. fromElement decodes and toTaggedContainer encodes. getValue and getTag rebuild the
 * sequence from the current fields on each call, so changes to the public fields show up at once.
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
import app.asn1.types.BooleanValue;
import app.asn1.types.Ia5StringValue;
import app.asn1.types.IntegerValue;
import app.asn1.types.OctetStringValue;

import java.util.LinkedList;
import java.util.List;

/**
 * A tag and an integer, boolean or byte value, encoded as an ASN.1 sequence.
 */
public class Constrain implements Asn1Element, DataElement {
    public String tag;
    public Object value;

    public Constrain(String tag, Object value) {
        HexUtils.requireNonNull(value);
        this.tag = tag;
        this.value = value;
    }

    public static Constrain fromElement(Asn1Element element) throws CommandException {
        HexUtils.requireNonNull(element);
        if (!(element instanceof Asn1TaggedContainer)) {
            throw new CommandException(String.format("Element was expected to be %s but was %s", "Asn1TaggedContainer", element.getClass()));
        }

        Asn1TaggedContainer container = (Asn1TaggedContainer) element;
        // Element 0 must be a string type and element 1 the value. Elements after the second are
        // ignored.
        final String tagName = ((AbstractStringValue) container.elements.get(0)).getStringValue();
        Object value;

        Asn1Element secondElement = container.elements.get(1);
        if (secondElement instanceof IntegerValue) {
            value = ((IntegerValue) secondElement).value.toInt();
        } else if (secondElement instanceof BooleanValue) {
            // Only the single byte 0xFF decodes as true. Any other content, such as 0x01, gives
            // false.
            value = ((BooleanValue) secondElement).value.equals(ByteUtils.fromByte((byte) 0xFF));
        } else if (secondElement instanceof OctetStringValue) {
            value = secondElement.getValue();
        } else {
            throw new CommandException("Unsupported property type: specified: " + secondElement.getClass());
        }

        return new Constrain(tagName, value);
    }

    public final Asn1Sequence toTaggedContainer() {
        Asn1Element tagElement = new Ia5StringValue(tag);
        Asn1Element valueElement;
        List<Asn1Element> elements = new LinkedList<>();
        elements.add(tagElement);

        // Any other value type adds nothing, leaving a sequence that holds only the tag.
        if (value instanceof Integer) {
            valueElement = new IntegerValue(ByteUtils.fromInt((int) value));
            elements.add(valueElement);
        } else if (value instanceof Boolean) {
            valueElement = new BooleanValue((Boolean) value);
            elements.add(valueElement);
        } else if (value instanceof ByteUtils) {
            valueElement = new OctetStringValue((ByteUtils) value);
            elements.add(valueElement);
        }

        return new Asn1Sequence(elements);
    }

    @Override
    public Asn1Element clone() {
        // The copy shares the same tag and value references as this object.
        return new Constrain(this.tag, this.value);
    }

    @Override
    public ByteUtils getValue() {
        // Both accessors build a fresh sequence, so each call re-encodes the value.
        return toTaggedContainer().value;
    }

    @Override
    public ByteUtils getTag() {
        return toTaggedContainer().getTag();
    }

    @Override
    public String describe(int indentWidth) {
        String indent = TextUtil.indent(' ', indentWidth);
        String valueString = value.toString();
        if (value instanceof Integer) {
            // Integers also show their hex form in parentheses after the decimal form.
            valueString = valueString + " (0x" + HexUtils.toHexInt((int) value) + ")";
        }
        return indent + "Constrain\n" +
                indent + "  Tag [" + tag + "]\n" +
                indent + "  Value [" + valueString + "]\n" +
                indent + "End of Constrain";
    }

    @Override
    public String toString() {
        return describe(0);
    }
}
