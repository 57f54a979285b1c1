/*
 * Named, typed ScriptNode carrying a list of Attribute actions; it has the same fields as
 * ScriptSection, so either can be a ScriptBlock source.
 */
package app.patch.script;

import java.util.List;

/**
 * ScriptGroup class definition
 */
public class ScriptGroup implements ScriptNode
{
	public String           name      = null;
	public String           type      = null;
	public List<Attribute>  actions   = null;

	public List<Attribute> getActions() {
		return actions; }
}
