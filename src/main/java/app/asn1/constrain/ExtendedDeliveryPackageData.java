/*
 * Packs a version, a DeliveryPackage header and a CustomerControlImage into one ASN.1 sequence
 * that opens with the IA5 marker "EDP". encode builds that sequence anew on every call, and
 * getValue, getTag and describe all work from it, so nothing is cached and a changed version shows
 * up at once. parse reverses the layout by position and checks the marker before it rebuilds the
 * object.
 */
package app.asn1.constrain;

import app.apdu.CommandException;
import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.Asn1Element;
import app.asn1.types.Asn1Sequence;
import app.asn1.types.Ia5StringValue;
import app.asn1.types.IntegerValue;

public class ExtendedDeliveryPackageData implements Asn1Element {
	public int version;
	/**
	 * Holds a copy made in the constructor, so later changes to the caller's header do not reach
	 * this object.
	 */
	public final DeliveryPackage header;
	public final CustomerControlImage data;

	/**
	 * The element order here is the order parse reads back by index: marker, version, header,
	 * data.
	 */
	public final Asn1Sequence encode() {
		Asn1Sequence sequence = new Asn1Sequence();
		sequence.add(new Ia5StringValue("EDP"));
		sequence.add(new IntegerValue(ByteUtils.fromInt(version)));
		sequence.add(header);
		sequence.add(data);

		return sequence;
	}

	@Override
	public ByteUtils getValue() {
		return encode().value;
	}

	@Override
	public String describe(int indent) {
		String padding = TextUtil.repeat(' ', indent);
		// The printed hash covers the full tag-encoded sequence, so a change to any field changes
		// it.
		String hash = ByteUtils.fromBytes(HexUtils.sha256(encode().getTag().toBytes())).toString();
		int version = this.version;
		DeliveryPackage header = this.header;
		String headerDesc = header.describe(indent + 2);
		CustomerControlImage data = this.data;
		String dataDesc = data.describe(indent + 2);

		return padding + "ExtendedDeliveryPackageData (calculated hash: " + hash + "\n"
				+ padding + "  Tag EDP" + "\n"
				+ padding + "  Version " + version + "\n"
				+ headerDesc + "\n"
				+ dataDesc + "\n"
				+ padding + "End of ExtendedDeliveryPackageData";
	}

	public ExtendedDeliveryPackageData(int version, DeliveryPackage header, CustomerControlImage data) {
		this.version = version;
		this.header = header.copy();
		this.data = data.copy();
	}

	@Override
	public ByteUtils getTag() {
		return encode().getTag();
	}

	@Override
	public ExtendedDeliveryPackageData copy() {
		// Passes the fields through the constructor, which copies header and data again, so the
		// result shares neither with this object.
		return new ExtendedDeliveryPackageData(version, header, data);
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public String toString() {
		return this.describe(0);
	}

	public static ExtendedDeliveryPackageData parse(Asn1Element element) throws CommandException {
		HexUtils.requireNonNull(element);
		// Only a wrong marker becomes a CommandException. A non-sequence element, or one with
		// fewer than four entries, makes the cast or get throw instead.
		Asn1Sequence sequence = (Asn1Sequence) element;
		String tag = ((Ia5StringValue) sequence.elements.get(0)).value.asString();
		if (!tag.equals("EDP")) throw new CommandException("ExtendedDeliveryPackageData Tag did not match expected value. Expected EDP, but was " + tag + ".");

		int version = ((IntegerValue) sequence.elements.get(1)).value.toInt();
		DeliveryPackage header = DeliveryPackage.fromElement(sequence.elements.get(2));
		CustomerControlImage data = CustomerControlImage.fromElement(sequence.elements.get(3));

		return new ExtendedDeliveryPackageData(version, header, data);
	}
}
