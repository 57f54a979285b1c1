/*
 * Base for elements that carry text; subclasses supply getStringValue and copy, and clone
 * delegates to copy.
 */
package unnamed;

public abstract class Asn1StringValue extends Asn1Element {
    public Asn1StringValue(Asn1Bytes tag, Asn1Bytes binStringValue) {
        super(tag, binStringValue);
    }

    public abstract String getStringValue();

    public abstract Asn1Node copy();

    public Object clone() {
        return this.copy();
    }
}
