/*
 * Carries a fixed message and no cause; although it is checked, fragment raises it through
 * SneakyThrows without declaring it.
 */
package unnamed;

/**
 * Thrown by {@link Apdu#fragment Apdu.fragment} when the script type is
 * neither 0xAA nor 0xBB.
 * */
public final class UnsupportedScriptException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedScriptException() {
		super("Only applies to UAI CCI and JCI");
	}
}
