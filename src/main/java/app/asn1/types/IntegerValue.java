/*
 * Represents an ASN.1 element with tag 0x02. Its bytes are kept as given, except that the
 * constructor may put one extra byte in front.
 */
package app.asn1.types;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class IntegerValue extends BaseValue {

    public static final ByteUtils TAG = ByteUtils.fromInt(0x02);

    public IntegerValue(ByteUtils value) {
        super(TAG, value);
        // When isBitSet(0) holds, the single byte from ByteUtils.allocate(0x01) is prepended to
        // the value. copy and clone pass the adjusted value back through this constructor, so the
        // check runs again on it.
        if (this.value.isBitSet(0)) {
            this.value = this.value.prepend(ByteUtils.allocate(0x01));
        }
    }

    /**
     * Returns a printable representation of this element.
     * @param level number of prefix spaces
     */
    @Override
	public String dump(int level) {
        StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));
        ret.append("INTEGER (len="+value.bytes.length+") [");

        // Prints the ByteUtils string form of the bytes, including any prepended byte.
        ret.append(value);
        ret.append("]");

        return ret.toString();
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Asn1Element copy() {
        return new IntegerValue(value);
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Object clone() {
        return new IntegerValue(value);
    }

}
