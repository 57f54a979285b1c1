/*
 * Single-method contract giving a string key; the Module and ScriptBlock item lists hold these.
 */
package app.patch.script;

public interface Identifiable
{
	String getKey();
}
