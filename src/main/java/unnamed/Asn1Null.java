/*
 * Represents NULL (tag 5), with empty content, as one shared instance; the private constructor
 * allows no other, and clone and copy both return that instance.
 */
package unnamed;

public final class Asn1Null extends Asn1Element {
    public static final Asn1Bytes NULL_TAG = Asn1Bytes.fromInt(5);
    public static final Asn1Null INSTANCE = new Asn1Null();

    private Asn1Null() {
        super(NULL_TAG, Asn1Bytes.EMPTY);
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "NULL (len=" + this.value.length() + ")";
    }

    public final Object clone() {
        return INSTANCE;
    }

    public final Asn1Node copy() {
        return INSTANCE;
    }
}
