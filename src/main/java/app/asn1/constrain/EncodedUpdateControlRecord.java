/*
 * Gives UpdateControlRecord a binary form. encode joins six length-prefixed fields into one octet
 * string, and parse reads them back in the same order from that octet string's value. Each id list
 * is a one-byte byte count followed by two bytes per id, then the script index and the hash, each
 * with its own one-byte length. Because every prefix is one byte, each field is limited to 255
 * bytes.
 */
package app.asn1.constrain;

import app.apdu.CommandException;
import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.types.Asn1Element;
import app.asn1.types.OctetStringValue;

import java.util.LinkedList;
import java.util.List;

public class EncodedUpdateControlRecord extends UpdateControlRecord implements Asn1Element {
	public final OctetStringValue encode() {
		// The field order must match parse: osIds, rsns, csns, fsns, scriptIndex, hash.
		ByteUtils dest = ByteUtils.EMPTY
				.concat(encodeList(osIds))
				.concat(encodeList(rsns))
				.concat(encodeList(csns))
				.concat(encodeList(fsns))
				.concat(withLengthPrefix(ByteUtils.fromInt(scriptIndex)))
				.concat(withLengthPrefix(hash));

		return new OctetStringValue(dest);
	}

	@Override
	public Asn1Element copy() {
		// Goes through the constructor, which copies the lists and clones the hash.
		return new EncodedUpdateControlRecord(this.osIds, this.rsns, this.csns, this.fsns, this.scriptIndex, this.hash);
	}

	@Override
	public ByteUtils getValue() {
		return encode().value;
	}

	public static ByteUtils withLengthPrefix(ByteUtils src) {
		// The limit is 0xFF because the prefix is one byte; a 32-byte hash, for example, becomes
		// the byte 0x20 followed by the 32 bytes.
		if (src.bytes.length > 0xFF)
			throw new RuntimeException("Unable to encode to LV as length for a field is over one byte.");

		return src.prepend(ByteUtils.fromByte((byte) src.bytes.length));
	}

	@Override
	public Object clone() {
		return new EncodedUpdateControlRecord(this.osIds, this.rsns, this.csns, this.fsns, this.scriptIndex, this.hash);
	}

	public static ByteUtils encodeList(List<Integer> ids) {
		ByteUtils dest = ByteUtils.EMPTY;
		for (Integer id : ids) {
			ByteUtils id1 = ByteUtils.fromInt(id);
			// An id whose fromInt form is one byte gets a leading 00, so it fills the two-byte
			// slot that readIds expects. If fromInt gives 12 for 0x12, the list [0x12] encodes as
			// 02 00 12.
			if (id1.bytes.length < 2) id1 = ByteUtils.fromString("00").concat(id1);
			dest = dest.concat(id1);
		}

		return withLengthPrefix(dest);
	}

	public EncodedUpdateControlRecord(List<Integer> osIds, List<Integer> rsns, List<Integer> csns, List<Integer> fsns, Integer scriptIndex, ByteUtils hash) {
		super(osIds, rsns, csns, fsns, scriptIndex, hash);
	}

	/**
	 * Reads a byte count at pointer, then count/2 big-endian 16-bit ids. It returns the index just
	 * past them, so that calls can be chained field after field.
	 */
	public static int readIds(byte[] bytes, int pointer, List<Integer> list) {
		int index = pointer;
		int length = bytes[index++] & 0xFF;

		int i = 0;
		while (i < length) {
			// The shift sign-extends the high byte, so the mask brings the value back into
			// 0..65535; for example 0x80 0x01 gives 0x8001.
			int value = (bytes[index++] << 8) | (bytes[index++] & 0xFF);
			value = value & 0xFFFF;
			list.add(value);
			i = i + 2;
		}

		return index;
	}

	@Override
	public ByteUtils getTag() {
		return encode().getTag();
	}

	public static EncodedUpdateControlRecord parse(Asn1Element element) throws CommandException {
		HexUtils.requireNonNull(element);
		if (!(element instanceof OctetStringValue)) {
			throw new CommandException(String.format("Element was expected to be %s but was %s", "Asn1OctetString", element.getClass()));
		}

		byte[] src = element.getValue().toBytes();
		LinkedList<Integer> osIds = new LinkedList<>();
		int pointer = readIds(src, 0, osIds);

		LinkedList<Integer> rsns = new LinkedList<>();
		pointer = readIds(src, pointer, rsns);

		LinkedList<Integer> csns = new LinkedList<>();
		pointer = readIds(src, pointer, csns);

		LinkedList<Integer> fsns = new LinkedList<>();
		pointer = readIds(src, pointer, fsns);

		// read the length byte of the script index
		int scriptIndexLength = src[pointer++] & 0xFF;
		// Reads as many bytes as the prefix gives, big-endian, into the script index.
		int scriptIndex = 0;
		for (int i = 0; i < scriptIndexLength; i++)
			scriptIndex = (scriptIndex << 8) | (src[pointer++] & 0xFF);

		// The hash runs from the next byte to the end of the data.
		int hashLength = src[pointer++] & 0xFF;
		// Any difference between this length and the stored one, from missing or trailing bytes,
		// is rejected below.
		ByteUtils hash = ByteUtils.fromBytes(src).slice(pointer);
		if (hash.bytes.length != hashLength) throw new CommandException(String.format("Length of hash array does not match with length of data. Should be %d but is %d", hashLength, hash.bytes.length));

		return new EncodedUpdateControlRecord(osIds, rsns, csns, fsns, scriptIndex, hash);
	}
}
