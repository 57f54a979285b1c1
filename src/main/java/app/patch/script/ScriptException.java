package app.patch.script;

import app.patch.core.PatchException;

public class ScriptException
extends PatchException
{
	/**
	 * Only a message constructor exists, so no cause can be attached.
	 */
	public ScriptException(String s) {
		super(s); }
}
