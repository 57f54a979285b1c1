/*
 * Represents an ASN.1 element with tag 0x01 whose single value byte is 0xff for true and 0x00 for
 * false.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class BooleanValue extends BaseValue {

	public static final ByteUtils TAG = ByteUtils.fromInt(0x01);

	/**
	 * Returns a printable representation of this element.
	 * @param level number of prefix spaces
	 */
	@Override
	public String dump(int level) {
		StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));
		ret.append("BOOLEAN (len="+value.bytes.length+") [");

		// The int from toInt is cut to its low byte, so only 0xff there prints TRUE and every
		// other value prints FALSE.
		ret.append((byte)this.value.toInt() == (byte)0xff ? "TRUE" : "FALSE");
		ret.append("]");

		return ret.toString();
	}

	public BooleanValue(boolean b) {
		super(TAG, ByteUtils.fromByte(b ? (byte)0xff : (byte)0x00));
	}

	/**
	 * Return a copy of this element
	 * @return copy of this element
	 */
	@Override
	public Asn1Element copy() {
		// Rebuilds from a boolean: a value equal to the single byte 0xff copies as true, anything
		// else as false.
		return new BooleanValue(value.equals(ByteUtils.fromByte((byte)0xff)));
	}

	/**
	 * Return a copy of this element
	 * @return copy of this element
	 */
	@Override
	public Object clone() {
		return new BooleanValue(value.equals(ByteUtils.fromByte((byte)0xff)));
	}
}
