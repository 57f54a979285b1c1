/*
 * Checked exception with a message and, optionally, the underlying cause.
 */
package app.apdu;

public class CryptoException extends Exception {
    public CryptoException(String s) {
        super(s);
    }

    public CryptoException(String s, Throwable t) {
        super(s, t);
    }
}
