package app.asn1.types;

import app.util.ByteUtils;

/**
 * Element of an ASN.1 structure.
 */

public interface Asn1Element extends Cloneable {
	/**
	 * Tag of this element
	 * @return tag of this element
	 */
	public ByteUtils getTag();

	/**
	 * Value of this element
	 * @return value of this element
	 */
	public ByteUtils getValue();

    /**
     * Returns a printable representation of this element.
     * @param indent number of prefix spaces
     */
	public String dump(int indent);

	/**
	 * Return a copy of this element
	 * @return copy of this element
	 */
	public Asn1Element copy();
}
