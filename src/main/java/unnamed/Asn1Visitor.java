/*
 * Callbacks at the opening and the closing of an element, each given the sink to write to.
 */
package unnamed;

public interface Asn1Visitor {
    void visitOpen(Asn1Sink dest);

    void visitClose(Asn1Sink dest);
}
