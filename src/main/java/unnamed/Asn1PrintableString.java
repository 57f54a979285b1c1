/*
 * Holds a PrintableString element (tag 19) whose content bytes are decoded by asString for
 * getStringValue and the header line; clone builds a new element from the same bytes.
 */
package unnamed;

public final class Asn1PrintableString extends Asn1StringValue {
    public static final Asn1Bytes PRINTABLE_STRING_TAG = Asn1Bytes.fromInt(19);

    public Asn1PrintableString(Asn1Bytes value) {
        super(PRINTABLE_STRING_TAG, value);
    }

    public final String getStringValue() {
        return this.value.asString();
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "PRINTABLE STRING (len=" + this.value.length() + ") [" + this.getStringValue() + "]";
    }

    public final Asn1PrintableString clone() {
        return new Asn1PrintableString(this.value);
    }

    public final Asn1Node copy() {
        return this.clone();
    }
}
