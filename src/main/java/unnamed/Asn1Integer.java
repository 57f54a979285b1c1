/*
 * Holds an INTEGER element (tag 2). Values from a BigInteger, an int or raw bytes all pass through
 * the byte constructor, which validates and pads the content.
 */
package unnamed;

import java.math.BigInteger;

public final class Asn1Integer extends Asn1Element {
    public static final Asn1Bytes INTEGER_TAG = Asn1Bytes.fromInt(2);

    public Asn1Integer(BigInteger value) {
        this(Asn1Bytes.fromBigInteger(value));
    }

    public Asn1Integer(int value) {
        this(Asn1Bytes.fromInt(value));
    }

    public Asn1Integer(Asn1Bytes value) {
        super(INTEGER_TAG, value);
        Asn1Bytes current = this.value;
        byte[] bytes = current.bytes;
        // Rejects empty content, since bytes[0] below needs at least one byte.
        if (bytes.length * 8 <= 0) {
            throw new IllegalArgumentException("Invalid index");
        }
        // Leading bit set: pad with an extra leading byte
        if ((bytes[0] & 0x80) > 0) {
            // Example: content 0x80 becomes 0x00 0x80 with length 2; a clone re-enters here with
            // first byte 0x00, whose high bit is clear, so no second pad is added.
            this.value = current.prepend(Asn1Bytes.zeroByte());
        }

    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "INTEGER (len=" + this.value.length() + ") [" + this.value + "]";
    }

    public final Asn1Integer clone() {
        return new Asn1Integer(this.value);
    }

    public final Asn1Node copy() {
        return this.clone();
    }

    public final BigInteger getBigInteger() {
        return this.value.toBigInteger();
    }

    public final int getValueLength() {
        return this.value.intValue();
    }
}
