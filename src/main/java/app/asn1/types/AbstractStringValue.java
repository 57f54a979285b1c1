/*
 * Common base for text-bearing ASN.1 elements: subclasses supply getStringValue, and clone is
 * routed to the subclass's copy.
 */
package app.asn1.types;

import app.util.ByteUtils;

public abstract class AbstractStringValue extends BaseValue {
    public AbstractStringValue(ByteUtils tag, ByteUtils value) {
        super(tag, value);
    }

    /**
     * Return string contained in this element
     * @return string contained in this element
     */
    public abstract String getStringValue();

    @Override
	public Object clone() {
        return copy();
    }
}
