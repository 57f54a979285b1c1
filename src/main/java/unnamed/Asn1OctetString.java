/*
 * Holds an OCTET STRING element (tag 4) with arbitrary content bytes; the header shows them both
 * raw and decoded as text by asString, and copies are rebuilt from the same bytes.
 */
package unnamed;

public final class Asn1OctetString extends Asn1StringValue {
    public static final Asn1Bytes OCTET_STRING_TAG = Asn1Bytes.fromInt(4);

    public Asn1OctetString(Asn1Bytes value) {
        super(OCTET_STRING_TAG, value);
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "OCTET STRING (len=" + this.value.length() + ") [" + this.value + "/" + this.getStringValue() + "]";
    }

    public final Asn1OctetString clone() {
        return new Asn1OctetString(this.value);
    }

    public final Asn1Node copy() {
        return this.clone();
    }

    public final String getStringValue() {
        return this.value.asString();
    }
}
