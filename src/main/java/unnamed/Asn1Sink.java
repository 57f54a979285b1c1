/*
 * Destination that an Asn1Visitor writes to.
 */
package unnamed;

public interface Asn1Sink {
}
