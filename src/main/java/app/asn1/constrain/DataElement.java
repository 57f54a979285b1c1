/*
 * Marker interface with no members, implemented by the control image types.
 */
package app.asn1.constrain;

public interface DataElement {
}
