/*
 * Holds a version, an UpdateControlData and an optional ConstrainSequence, and encodes them as an
 * ASN.1 sequence that opens with the IA5 marker "JCI". encode leaves out the update control part
 * when omitUpdateData is set and leaves out the signature when it is null, so the sequence has two
 * to four entries. getValue and getTag encode again on every call. parse reads by position:
 * marker, version, update control data at index 2, and a signature only when a fourth element
 * exists.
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

import java.util.LinkedList;
import java.util.List;

public class JcopControlImageData implements DataElement, Asn1Element {
	public final UpdateControlData updateControl;
	public final ConstrainSequence signature;
	/**
	 * Affects only encode; describe still prints the update control data when this is set.
	 */
	public boolean omitUpdateData = false;
	public final int version;

	public Asn1Sequence encode() {
		List<Asn1Element> elements = new LinkedList<>();
		elements.add(new Ia5StringValue("JCI"));
		elements.add(new IntegerValue(ByteUtils.fromInt(version)));
		// When this is true, a present signature moves up to index 2 of the sequence.
		if (!omitUpdateData) elements.add(updateControl);
		if (signature != null) elements.add(signature);

		return new Asn1Sequence(elements);
	}

	@Override
	public ByteUtils getValue() {
		return encode().value;
	}

	/**
	 * A null updateControl is rejected here through requireNonNull. The four-argument form calls
	 * duplicate on it directly.
	 */
	public JcopControlImageData(int version, UpdateControlData updateControl, ConstrainSequence signature) {
		HexUtils.requireNonNull(updateControl);
		this.version = version;
		// duplicate makes a new record list that still holds the same record objects.
		this.updateControl = updateControl.duplicate();
		if (signature != null) this.signature = signature.copy();
		else this.signature = null;
	}

	public JcopControlImageData(int version, UpdateControlData updateControl, ConstrainSequence signature, boolean omitUpdateData) {
		this.version = version;
		this.updateControl = updateControl.duplicate();
		if (signature != null) this.signature = signature.copy();
		else this.signature = null;
		this.omitUpdateData = omitUpdateData;
	}

	@Override
	public ByteUtils getTag() {
		return encode().getTag();
	}

	@Override
	public String describe(int indent) {
		String padding = TextUtil.repeat(' ', indent);
		UpdateControlData updateControl = this.updateControl;
		String updateControlDescription = updateControl.describe(indent + 2);

		return padding + "JCOPControlImageData\n"
				+ padding + "  Tag " + "JCI" + "\n"
				+ padding + "  Version " + version + "\n"
				+ updateControlDescription + "\n"
				+ (signature == null ? "" : signature.describe(indent + 2) + "\n")
				+ padding + "End of JCOPControlImageData";
	}

	@Override
	public JcopControlImageData copy() {
		// Passes omitUpdateData so the flag carries over; updateControl and signature are
		// duplicated again in the constructor.
		return new JcopControlImageData(version, updateControl, signature, omitUpdateData);
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public String toString() {
		return this.describe(0);
	}

	public static JcopControlImageData parse(Asn1Element element) throws CommandException {
		HexUtils.requireNonNull(element);
		if (!(element instanceof Asn1Sequence)) throw new CommandException(String.format("Element was expected to be %s but was %s", "Asn1Sequence", element.getClass()));

		Asn1Sequence sequence = (Asn1Sequence) element;
		String tag = ((Ia5StringValue) sequence.elements.get(0)).value.asString();
		if (!tag.equals("JCI")) throw new CommandException("JCOPControlImageData Tag did not match expected value. Expected JCI, but was " + tag + ".");

		int version = ((IntegerValue) sequence.elements.get(1)).value.toInt();
		// Always reads index 2 as update control data, and the three-argument constructor below
		// leaves omitUpdateData false.
		UpdateControlData updateControl = UpdateControlData.parse(sequence.elements.get(2));
		ConstrainSequence signature = null;
		// A sequence of exactly three elements gives a null signature.
		if (sequence.elements.size() > 3) signature = ConstrainSequence.fromElement(sequence.elements.get(3));

		return new JcopControlImageData(version, updateControl, signature);
	}
}
