/*
 * Shared base for ASN.1 time elements; it only passes the tag and value on to BaseValue.
 */
package app.asn1.types;

import app.util.ByteUtils;

public abstract class AbstractTimeValue extends BaseValue {
	public AbstractTimeValue(ByteUtils tag, ByteUtils value) {
		super(tag, value);
	}
}
