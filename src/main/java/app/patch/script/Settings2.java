package app.patch.script;

public class Settings2
{

	// default parameter values
	public Transport transport = Transport.UNKNOWN;
	/**
	 * Three retries unless overwritten; transport stays UNKNOWN until set.
	 */
	public int retries = 3;
}
