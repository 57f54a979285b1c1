/*
 * Pairs a JcopControlImageData with an optional signature and turns the pair into an ASN.1
 * sequence, a text description or a list of APDU lines. encode puts the image first and adds the
 * signature as an octet string only when one is set. getTag builds on encode and, when scriptIndex
 * is set, inserts that index as one byte. toApduLines and describe both start from getTag, so the
 * script index changes both the APDUs and the printed hash.
 */
package app.asn1.constrain;

import app.apdu.ApduChunker;
import app.apdu.CommandException;
import app.apdu.CryptoException;
import app.apdu.HexUtils;
import app.apdu.ScriptException;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.Asn1Element;
import app.asn1.types.Asn1Sequence;
import app.asn1.types.OctetStringValue;

import java.util.LinkedList;
import java.util.List;

public class JcopControlImage implements DataElement, Asn1Element {
	/**
	 * A null signature, hashValue or scriptIndex means absent. hashValue is carried through copy
	 * but is not used in encoding or description here.
	 */
	public ByteUtils signature = null;
	public ByteUtils hashValue = null;
	public Integer scriptIndex = null;
	public final JcopControlImageData image;

	public List<String> toApduLines() throws CryptoException {
		try {
			// Splits the full tagged bytes in APDU syntax with the given byte, and rewraps a
			// ScriptException as CryptoException, keeping its message and cause.
			return ApduChunker.split(getTag().toBytes(), ApduChunker.outputSyntax.APDU, (byte) -69);
		} catch (ScriptException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}

	@Override
	public ByteUtils getValue() {
		return encode().value;
	}

	@Override
	public String describe(int indent) {
		String padding = TextUtil.repeat(' ', indent);
		String hash = ByteUtils.fromString(HexUtils.toHexBytes(HexUtils.sha256(getTag().toBytes()))).toString();
		String imageDesc = image.describe(indent + 2);

		return padding + "JCOPControlImage (calculated hash: " + hash + ")\n"
				+ imageDesc + "\n"
				+ padding + "  Signature [" + signature + "]\n"
				+ padding + "End of JCOPControlImage";
	}

	public JcopControlImage(JcopControlImageData image, ByteUtils signature) {
		this.image = image.copy();
		// Keeps the caller's signature object as it is, while the four-argument constructor clones
		// it.
		this.signature = signature;
	}

	public JcopControlImage(JcopControlImageData image, ByteUtils signature, ByteUtils hashValue, Integer scriptIndex) {
		this.image = image.copy();
		if (signature != null) this.signature = signature.clone();
		if (hashValue != null) this.hashValue = hashValue.clone();
		this.scriptIndex = scriptIndex;
	}

	@Override
	public ByteUtils getTag() {
		ByteUtils tag = encode().getTag();
		// Places the index byte after the first encoded byte; byteValue keeps only the low 8 bits,
		// so an index of 256 is written as 00.
		if (scriptIndex != null) tag = tag.insert(1, ByteUtils.fromByte(scriptIndex.byteValue()));

		return tag;
	}

	public Asn1Sequence encode() {
		List<Asn1Element> elements = new LinkedList<>();
		elements.add(image);
		if (signature != null) elements.add(new OctetStringValue(signature));

		return new Asn1Sequence(elements);
	}

	@Override
	public JcopControlImage copy() {
		// Unlike parse, copy keeps hashValue and scriptIndex.
		return new JcopControlImage(image, signature, hashValue, scriptIndex);
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public String toString() {
		return this.describe(0);
	}

	public static JcopControlImage parse(Asn1Element element) throws CommandException {
		HexUtils.requireNonNull(element);
		if (!(element instanceof Asn1Sequence)) throw new CommandException(String.format("Element was expected to be %s but was %s", "Asn1Sequence", element.getClass()));

		Asn1Sequence sequence = (Asn1Sequence) element;
		JcopControlImageData image = JcopControlImageData.parse(sequence.elements.get(0));
		// A sequence holding only the image gives an object with a null signature.
		if (sequence.elements.size() == 1) return new JcopControlImage(image, null);

		// Takes the raw value bytes of the second element as the signature. hashValue and
		// scriptIndex are not read from the encoding, so they stay null after parse.
		ByteUtils signature = sequence.elements.get(1).getValue();
		return new JcopControlImage(image, signature);
	}
}
