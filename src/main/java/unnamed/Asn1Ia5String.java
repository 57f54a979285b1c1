/*
 * Holds an IA5String element (tag 22), built either from existing content bytes or from a Java
 * string, and decodes the bytes back to text for getStringValue and the header.
 */
package unnamed;

public final class Asn1Ia5String extends Asn1StringValue {
    public static final Asn1Bytes IA5_STRING_TAG = Asn1Bytes.fromInt(22);

    public Asn1Ia5String(String value) {
        // getBytes() uses the platform default charset, so non-ASCII characters can encode
        // differently on different systems.
        super(IA5_STRING_TAG, new Asn1Bytes(value.getBytes()));
    }

    public Asn1Ia5String(Asn1Bytes value) {
        super(IA5_STRING_TAG, value);
    }

    public final String getStringValue() {
        return this.value.asString();
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "IA5 STRING (len=" + this.value.length() + ") [" + this.getStringValue() + "]";
    }

    public final Asn1Ia5String clone() {
        return new Asn1Ia5String(this.value);
    }

    public final Asn1Node copy() {
        return this.clone();
    }
}
