/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package unnamed;

public final class ScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScriptException(String message) {
		super(message);
	}

}
