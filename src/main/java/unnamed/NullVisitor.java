/*
 * Visitor whose opening callback writes nothing to the sink.
 */
package unnamed;

public final class NullVisitor implements Asn1Visitor {
    public final void visitClose(Asn1Sink dest) {
        throw null;
    }

    public final void visitOpen(Asn1Sink dest) {
    }
}
