/*
 * Identifiable whose key is the key field itself; index defaults to 0.
 */
package app.patch.script;

public class KeyedPayload
implements Identifiable
{

	public int index = 0;
	public String key = null;

	@Override
	public String getKey() {
		return key; }

}
