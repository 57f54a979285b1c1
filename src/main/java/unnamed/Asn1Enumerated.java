/*
 * Holds an ENUMERATED element (tag 10) whose content bytes are kept as given and shown raw in the
 * header; clone builds a new element from the same bytes.
 */
package unnamed;

public final class Asn1Enumerated extends Asn1Element {
    public static final Asn1Bytes ENUMERATED_TAG = Asn1Bytes.fromInt(10);

    public Asn1Enumerated(Asn1Bytes value) {
        super(ENUMERATED_TAG, value);
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "ENUMERATED (len=" + this.value.length() + ") [" + this.value + "]";
    }

    public final Asn1Enumerated clone() {
        return new Asn1Enumerated(this.value);
    }

    public final Asn1Node copy() {
        return this.clone();
    }
}
