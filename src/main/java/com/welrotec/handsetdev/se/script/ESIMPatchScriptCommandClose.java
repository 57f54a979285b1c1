/*
 * A script command that carries only a description, which is null until setDescription is called.
 */
package com.welrotec.handsetdev.se.script;

public class ESIMPatchScriptCommandClose implements IESIMPatchScriptCommand
{
	private String _scriptCommandDescription = null;
	
	public void setDescription( String scriptCommandDescription )
	{
		_scriptCommandDescription = scriptCommandDescription;
	}
	
	@Override
	public String getDescription()
	{
		return _scriptCommandDescription;
	}

	
}
