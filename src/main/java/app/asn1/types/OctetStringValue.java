/*
 * Represents an ASN.1 element with tag 0x04 that holds arbitrary bytes. dump shows both the raw
 * and the text form. getStringValue gives the text form, and copy and clone pass the current value
 * to a new element.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class OctetStringValue extends AbstractStringValue {
	public static final ByteUtils TAG = ByteUtils.fromInt(0x04);

    public OctetStringValue(ByteUtils value) {
        super(TAG, value);
    }

    /**
     * Returns a printable representation of this element.
     * @param level number of prefix spaces
     */
    @Override
	public String dump(int level) {
        StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));

        ret.append("OCTET STRING (len="+value.bytes.length+") [");
        // Shows the bytes twice: first the ByteUtils string form, then after a slash the same
        // bytes read as text by asString, which may not be readable for binary content.
        ret.append(value);
        ret.append("/"+value.asString());
        ret.append("]");

        return ret.toString();
    }

    /**
     * Return string contained in this element
     * @return string contained in this element
     */
    @Override
	public String getStringValue() {
        // Gives only the asString reading of the bytes; the raw bytes stay available through the
        // value.
        return value.asString();
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Asn1Element copy() {
        return new OctetStringValue(value);
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Object clone() {
        return new OctetStringValue(value);
    }
}
