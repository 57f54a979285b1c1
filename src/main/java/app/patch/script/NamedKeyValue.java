/*
 * Identifiable with only a name, which getKey returns as the key.
 */
package app.patch.script;

public class NamedKeyValue
implements Identifiable
{ 
	public String name = null;

	@Override
	public String getKey() {
		return name; } 
}
