/*
 * Common contract for every element: tag, full encoding, indented header text and copying.
 */
package unnamed;

public interface Asn1Node extends Cloneable {
    Asn1Bytes getEncoding();

    String formatHeader(int indent);

    Asn1Bytes getTag();

    Asn1Node copy();
}
