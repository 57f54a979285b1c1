/*
 * Marker interface with no methods, implemented by ScriptGroup and ScriptSection.
 */
package app.patch.script;

public interface ScriptNode
{
}
