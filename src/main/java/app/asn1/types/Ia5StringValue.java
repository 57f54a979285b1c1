/*
 * Represents an ASN.1 element with tag 0x16. It is built from a Java String or from raw value
 * bytes, and is read back as text through ByteUtils.asString in both dump and getStringValue.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class Ia5StringValue extends AbstractStringValue {

    public static final ByteUtils TAG = ByteUtils.fromInt(0x16);

    public Ia5StringValue(String s) {
        // String.getBytes() encodes with the platform default charset, so characters that charset
        // cannot map are not kept as written.
        super(TAG, new ByteUtils(s.getBytes()));
    }

    /**
     * Returns a printable representation of this element.
     * @param level number of prefix spaces
     */
    @Override
	public String dump(int level) {
        StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));
        ret.append("IA5 STRING (len="+value.bytes.length+") [");
        ret.append(value.asString());
        ret.append("]");

        return ret.toString();
    }

    /**
     * Return string contained in this element
     * @return string contained in this element
     */
    @Override
	public String getStringValue() {
        return value.asString();
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Asn1Element copy() {
        // value is a ByteUtils, so this picks the byte constructor and does not encode any text
        // again.
        return new Ia5StringValue(value);
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Object clone() {
        return new Ia5StringValue(value);
    }

    public Ia5StringValue(ByteUtils value) {
        super(TAG, value);
    }
}
