/*
 * Unchecked error for element handling, carrying a message, a cause, or a date parse failure under
 * a fixed message.
 */
package unnamed;

public final class Asn1Exception extends RuntimeException {
    private static final long serialVersionUID = -1329119267973349474L;

    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(Throwable e) {
        super(e);
    }

    public Asn1Exception(Throwable exc, byte[] encoding) {
        super("Date parse error", exc);
    }
}
