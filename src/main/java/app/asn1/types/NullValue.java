/*
 * Represents the ASN.1 element with tag 0x05 and an empty value. The parser, copy and clone all
 * return the shared INSTANCE, so callers get the same object every time.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class NullValue extends BaseValue {
	
	public static final ByteUtils TAG = ByteUtils.fromInt(0x05);
	
	/**
	 * Declared after TAG because static fields start in textual order, so TAG is already set when
	 * this constructor runs.
	 */
	public static final NullValue INSTANCE = new NullValue();
	
	public NullValue() {
		super(TAG, ByteUtils.EMPTY);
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
		ret.append("NULL (len=" + value.bytes.length + ")");
		
		return ret.toString();
	}
	
	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Asn1Element copy() {
		// Returns the shared object instead of a new one, since there is no content to copy.
		return INSTANCE;
	}
	
	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Object clone() {
		return INSTANCE;
	}
}
