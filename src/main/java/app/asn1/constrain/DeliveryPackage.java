/*
 * Represents a delivery package as an ASN.1 SEQUENCE of the IA5String "DPO", an INTEGER version, a
 * JcopControlImage header and an UpdateScripts trailer, in that fixed order. fromElement checks
 * the tag and parses each part by position. toSequence rebuilds the same layout from the fields
 * for getValue, getTag and equals.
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

import java.util.LinkedList;
import java.util.List;

/**
 * A delivery package, containing a version, a header ({@link JcopControlImage})
 * and a trailer ({@link UpdateScripts}).
 */
public class DeliveryPackage implements Asn1Element, DataElement {
    public final int version;
    public final JcopControlImage header;
    public final UpdateScripts trailer;

    public DeliveryPackage(int version, JcopControlImage header, UpdateScripts trailer) {
        this.version = version;
        // Both parts are cloned, so header and trailer must be non-null and the package keeps its
        // own copies.
        this.header = header.clone();
        this.trailer = trailer.clone();
    }

    public static DeliveryPackage fromElement(Asn1Element element) throws CommandException {
        HexUtils.requireNonNull(element);
        final String prefix = "DeliveryPackageObject ";
        Asn1TaggedContainer container = (Asn1Sequence) element;
        String tag = ((Ia5StringValue) container.elements.get(0)).value.toAscii();
        // Only the exact string "DPO" is accepted. Anything else throws a CommandException that
        // names the tag found.
        if (!tag.equals("DPO")) {
            throw new CommandException(prefix + "Tag did not match expected value. Expected DPO, but was " + tag + ".");
        }
        int version = ((IntegerValue) container.elements.get(1)).value.toInt();
        JcopControlImage header = JcopControlImage.parse(container.elements.get(2));
        // Header and trailer are read from positions 2 and 3. Elements after the fourth are
        // ignored.
        UpdateScripts trailer = UpdateScripts.parse(container.elements.get(3));

        return new DeliveryPackage(version, header, trailer);
    }

    public final Asn1Sequence toSequence() {
        List<Asn1Element> elements = new LinkedList<>();
        // These positions match the ones fromElement reads, so a package survives a round trip
        // through toSequence and fromElement.
        final int TAG_IDX = 0;
        final int VERSION_IDX = 1;
        final int HEADER_IDX = 2;
        final int TRAILER_IDX = 3;
        elements.add(TAG_IDX, new Ia5StringValue("DPO"));
        elements.add(VERSION_IDX, new IntegerValue(ByteUtils.fromInt(this.version)));
        elements.add(HEADER_IDX, this.header);
        elements.add(TRAILER_IDX, this.trailer);
        return new Asn1Sequence(elements);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DeliveryPackage)) {
            return false;
        }
        DeliveryPackage otherDeliveryPackage = (DeliveryPackage) other;
        // Two packages are equal when their encodings match, so a different version, header or
        // trailer content makes them unequal.
        return this.toSequence().getTag().equals(otherDeliveryPackage.toSequence().getTag());
    }

    @Override
    public int hashCode() {
        return this.toSequence().getTag().hashCode();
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
        return indent + "DeliveryPackage\n" +
                indent + "  Tag: " + "DPO" + "\n" +
                indent + "  Version: " + version + "\n" +
                header.describe(indentWidth + 2) + "\n" +
                trailer.describe(indentWidth + 2) + "\n" +
                indent + "End of DeliveryPackage";
    }

    @Override
    public DeliveryPackage clone() {
        // The constructor clones header and trailer again, so the copy shares no parts with this
        // package.
        return new DeliveryPackage(this.version, this.header, this.trailer);
    }

    @Override
    public String toString() {
        return describe(0);
    }
}
