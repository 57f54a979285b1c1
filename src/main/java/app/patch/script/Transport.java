package app.patch.script;

public enum Transport
{
	/**
	 * The default transport held by Settings2.
	 */
	UNKNOWN,
	APDU,
	HCP
}
