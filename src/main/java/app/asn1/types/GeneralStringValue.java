/*
 * Represents an ASN.1 element with tag 0x1b. Its bytes are turned into text by ByteUtils.asString
 * for both dump and getStringValue. copy and clone pass the current value to a new element, and
 * AbstractStringValue supplies the getStringValue contract it fulfils.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class GeneralStringValue extends AbstractStringValue {
	
	public static final ByteUtils TAG = ByteUtils.fromInt(0x1b);
	
	/**
	 * Returns a printable representation of this element.
	 * 
	 * @param level
	 *            number of prefix spaces
	 */
	@Override
	public String dump(int level) {
		StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));
		ret.append("GENERAL STRING (len=" + value.bytes.length + ") [");
		ret.append(value.asString());
		ret.append("]");
		
		return ret.toString();
	}
	
	/**
	 * Return string contained in this element
	 * 
	 * @return string contained in this element
	 */
	@Override
	public String getStringValue() {
		return value.asString();
	}
	
	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Asn1Element copy() {
		return new GeneralStringValue(value);
	}
	
	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Object clone() {
		return new GeneralStringValue(value);
	}
	
	public GeneralStringValue(ByteUtils value) {
		super(TAG, value);
	}
	
}
