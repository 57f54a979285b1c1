/*
 * Holds a GeneralString element (tag 27) whose content bytes are decoded to text by asString, both
 * for getStringValue and for the header line. Copies are rebuilt from the same content bytes.
 */
package unnamed;

public final class Asn1GeneralString extends Asn1StringValue {
    public static final Asn1Bytes GENERAL_STRING_TAG = Asn1Bytes.fromInt(27);

    public Asn1GeneralString(Asn1Bytes value) {
        super(GENERAL_STRING_TAG, value);
    }

    public final String getStringValue() {
        return this.value.asString();
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "GENERAL STRING (len=" + this.value.length() + ") [" + this.getStringValue() + "]";
    }

    public final Asn1GeneralString clone() {
        return new Asn1GeneralString(this.value);
    }

    public final Asn1Node copy() {
        return this.clone();
    }
}
