package app.patch.script;

public enum FormatVersion
{
	UNKNOWN_FORMAT,
	FORMAT_1_0,
	FORMAT_1_0_1,
	FORMAT_1_0_2,
	FORMAT_2_0;

	/**
	 * Returns a new array on each call, in declaration order, so callers may modify it.
	 */
	static public FormatVersion[] all() {
		return new FormatVersion[] { UNKNOWN_FORMAT, FORMAT_1_0, FORMAT_1_0_1, FORMAT_1_0_2, FORMAT_2_0 };
	}

}
