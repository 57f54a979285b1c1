/*
 * Pairs an optional source ScriptNode with a list of Identifiable items.
 */
package app.patch.script;

import java.util.List;

public class ScriptBlock
{
	public ScriptNode source = null;

	public List<Identifiable> items = null;

	public void setSource(final ScriptNode node)
	{
		this.source = node;
	}
}
