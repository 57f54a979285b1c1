/*
 * Holds a primitive element under a tag chosen by the caller; the header prints that tag and the
 * raw content bytes, and copies reuse both.
 */
package unnamed;

public final class Asn1TaggedElement extends Asn1Element {
    public Asn1TaggedElement(Asn1Bytes tag, Asn1Bytes value) {
        super(tag, value);
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "TAGGED ELEMENT (tag=" + this.tag + ";" + "len=" + this.value.length() + ") [" + this.value + "]";
    }

    public final Asn1TaggedElement clone() {
        return new Asn1TaggedElement(this.tag, this.value);
    }

    public final Asn1Node copy() {
        return this.clone();
    }
}
