/*
 * Represents an ASN.1 element with tag 0x13 and reads its bytes as text through ByteUtils.asString
 * in both dump and getStringValue. The constructor takes the bytes as given and checks no
 * character range. copy and clone pass the current value to a new element.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class PrintableStringValue extends AbstractStringValue {

    public static final ByteUtils TAG = ByteUtils.fromInt(0x13);

    /**
     * Returns a printable representation of this element.
     * @param level number of prefix spaces
     */
    @Override
	public String dump(int level) {
        StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));
        ret.append("PRINTABLE STRING (len="+value.bytes.length+") [");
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
        // Returns the asString reading of the stored bytes, the same text that dump shows between
        // the brackets.
        return value.asString();
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Asn1Element copy() {
        return new PrintableStringValue(value);
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Object clone() {
        return new PrintableStringValue(value);
    }

    public PrintableStringValue(ByteUtils value) {
        super(TAG, value);
    }

}
