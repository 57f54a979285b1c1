/*
 * Identifiable entry keyed by its name, with value, type and a priority defaulting to 0.
 */
package app.patch.script;

public class CommandEntry
implements Identifiable
{
	public String name = null;
	public String value = null;
	public String type = null;
	public int priority = 0;
	
	@Override
	public String getKey() {
		return name; }

}
