/*
 * Represents an ASN.1 element with tag 0x0a. It is built either from an int converted with
 * ByteUtils.fromInt or from the raw value bytes.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class EnumeratedValue extends BaseValue {
	
	public static final ByteUtils TAG = ByteUtils.fromInt(0x0a);

	public EnumeratedValue(int value) {
		super(TAG, ByteUtils.fromInt(value));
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
		ret.append("ENUMERATED (len=" + value.bytes.length + ") [");
		// Appends the ByteUtils string form of the bytes, not a decoded number.
		ret.append(value);
		ret.append("]");

		return ret.toString();
	}

	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Asn1Element copy() {
		// value is a ByteUtils, so this picks the byte constructor and keeps the bytes as they are
		// instead of converting from an int again.
		return new EnumeratedValue(value);
	}

	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Object clone() {
		return new EnumeratedValue(value);
	}

	public EnumeratedValue(ByteUtils value) {
		super(TAG, value);
	}

}
