/*
 * Base for time elements; clone delegates to the subclass's duplicate, so each subclass decides
 * how it rebuilds itself.
 */
package unnamed;

public abstract class Asn1TimeBase extends Asn1Element {
    public Asn1TimeBase(Asn1Bytes tag, Asn1Bytes value) {
        super(tag, value);
    }

    public abstract Asn1TimeBase duplicate();

    public Asn1Node copy() {
        throw null;
    }

    public Object clone() {
        return this.duplicate();
    }
}
