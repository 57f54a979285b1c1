/*
 * Wraps the value bytes of an ASN.1 element with tag 0x1e and reads them as big-endian pairs of
 * bytes, one char per pair. dump and getStringValue decode the bytes in the same way. dump also
 * adds the indentation, the byte length and the brackets. copy and clone both hand the current
 * value to a new element.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

// BMPString

public final class BmpStringValue extends AbstractStringValue {
	
	public static final ByteUtils TAG = ByteUtils.fromInt(0x1e);

	public BmpStringValue(ByteUtils value) {
		super(TAG, value);
	}

	/**
	 * Returns a printable representation of this element.
	 * 
	 * @param level
	 *            number of prefix spaces
	 */
	@Override
	public String dump(int level) {
		StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));
		ret.append("BMP STRING (len=" + value.bytes.length + ") [");
		
		byte [] bytes = value.toByteArray ();
		// Each character takes two bytes, so an odd trailing byte is dropped: five bytes give two
		// characters.
		char [] characters = new char[bytes.length / 2];
		for (int i = 0; i != characters.length; i += 1) {
			// The high byte comes first, so bytes 0x12 0x34 give (0x12 << 8) | 0x34 = 0x1234.
			// Masking with 0xff stops a negative byte from spreading sign bits into the char.
			characters[i] = (char) (((bytes[i * 2] & 0xff) << 8) | (bytes[i * 2 + 1] & 0xff));
		}

		ret.append(String.valueOf(characters));
		ret.append("]");

		return ret.toString();
	}

	/**
	 * Return string value, if applicable
	 * 
	 * @return string contained in this element
	 */
	@Override
	public String getStringValue() {
		byte [] bytes = value.toByteArray ();

		// Uses the same decoding as dump, so an odd last byte is dropped here too.
		char [] characters = new char[bytes.length / 2];
		for (int i = 0; i != characters.length; i += 1) {
			characters[i] = (char) (((bytes[i * 2] & 0xff) << 8) | (bytes[i * 2 + 1] & 0xff));
		}

		return String.valueOf(characters);
	}

	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Asn1Element copy() {
		return new BmpStringValue(value);
	}

	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Object clone() {
		return new BmpStringValue(value);
	}

}
