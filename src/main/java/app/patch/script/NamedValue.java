/*
 * Name-value-type triple that is Identifiable by its name.
 */
package app.patch.script;

public class NamedValue
implements Identifiable
{
	public String name = null;
	public String value = null;
	public String type = null;

	@Override
	public String getKey() {
		return name; }

}
