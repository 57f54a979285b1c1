/*
 * ScriptNode with a name, a type and an Attribute list; getActions returns that list itself.
 */
package app.patch.script;

import java.util.List;

/**
 * ScriptSection class definition
 */
public class ScriptSection implements ScriptNode
{
	public String       name = null;
	public String       type = null;
	public List<Attribute> actions = null;

	public List<Attribute> getActions() {
		return actions; }
}
