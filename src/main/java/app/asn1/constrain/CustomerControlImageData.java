/*
 * Holds the data part of a customer control image: a version number, an image hash and optional
 * ConstrainSequence extensions. These are encoded as an ASN.1 SEQUENCE of the IA5String "CCI", an
 * INTEGER version, an OCTET STRING hash and, when present, the extensions. fromElement checks the
 * "CCI" tag and reads the fields by position. toSequence writes them back in the same order for
 * getValue, getTag and describe.
 */
package app.asn1.constrain;

import app.apdu.CommandException;
import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.Asn1Element;
import app.asn1.types.Asn1Sequence;
import app.asn1.types.Asn1TaggedContainer;
import app.asn1.types.Ia5StringValue;
import app.asn1.types.IntegerValue;
import app.asn1.types.OctetStringValue;

/**
 * The data part of a {@link CustomerControlImage}: a version, a JCOP control image hash
 * and optional constrains.
 */
public class CustomerControlImageData implements Asn1Element, DataElement {
    public int version;
    public final ByteUtils imageHash;
    public ConstrainSequence extensions;

    public CustomerControlImageData(int version, ByteUtils imageHash, ConstrainSequence extensions) {
        this.version = version;
        // imageHash must be non-null because it is cloned. extensions may be null and are copied
        // only when present.
        this.imageHash = imageHash.clone();
        this.extensions = extensions != null ? extensions.clone() : null;
    }

    public static CustomerControlImageData fromElement(Asn1Element element) throws CommandException {
        HexUtils.requireNonNull(element);
        final String prefix = "CustomerControlImageData ";
        Asn1TaggedContainer container = (Asn1Sequence) element;
        String tag = ((Ia5StringValue) container.elements.get(0)).value.toAscii();
        // Any other tag string rejects the element with a CommandException that names the tag
        // found.
        if (!tag.equals("CCI")) {
            throw new CommandException(prefix + "Tag did not match expected value. Expected CCI, but was " + tag + ".");
        }
        int version = ((IntegerValue) container.elements.get(1)).value.toInt();
        // The hash is read through getValue, so its element type is not checked here.
        ByteUtils hash = container.elements.get(2).getValue();

        ConstrainSequence extensions = null;
        // A fourth element is read as extensions, and any elements past it are ignored.
        if (container.elements.size() > 3) {
            extensions = ConstrainSequence.fromElement(container.elements.get(3));
        }

        return new CustomerControlImageData(version, hash, extensions);
    }

    public final Asn1Sequence toSequence() {
        Asn1Sequence sequence = new Asn1Sequence();
        sequence.add(new Ia5StringValue("CCI"));
        sequence.add(new IntegerValue(ByteUtils.fromInt(this.version)));
        sequence.add(new OctetStringValue(this.imageHash));
        // Leaving out null extensions keeps the encoding at three elements, which fromElement
        // reads back as no extensions.
        if (extensions != null) {
            sequence.add(extensions);
        }
        return sequence;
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
        builder.append(indent).append("CustomerControlImageData\n");
        builder.append(indent).append("  Tag ").append("CCI").append("\n");
        builder.append(indent).append("  Version ").append(version).append("\n");
        builder.append(indent).append("  JCOPControlImage hash [").append(imageHash).append("]\n");
        if (extensions != null) {
            builder.append(extensions.describe(indentWidth + 2)).append("\n");
        }
        return builder.append(indent).append("End of CustomerControlImageData").toString();
    }

    @Override
    public CustomerControlImageData clone() {
        // The constructor clones the hash and the extensions again.
        return new CustomerControlImageData(this.version, this.imageHash, this.extensions);
    }

    @Override
    public String toString() {
        return describe(0);
    }
}
