/*
 * Checked exception carrying a message; ApduChunker.split throws it for unsupported instructions.
 */
package app.apdu;

public class ScriptException extends Exception {
    public ScriptException(String s) {
        super(s);
    }
}
