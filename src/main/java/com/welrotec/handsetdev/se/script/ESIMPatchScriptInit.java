/*
 * Groups a script's initialization step: one switch command and a list of commands, both null
 * until set.
 */
package com.welrotec.handsetdev.se.script;

import java.util.List;

public class ESIMPatchScriptInit
{
	private IESIMPatchScriptSwitchCommand _switchCommand = null;
	private List<IESIMPatchScriptCommand> _commandList = null;
	
	public void setSwitchCommand( IESIMPatchScriptSwitchCommand command )
	{
		_switchCommand = command;
	}
	
	public IESIMPatchScriptSwitchCommand getSwitchCommand()
	{
		return _switchCommand;
	}
	
	public void setCommandList( List<IESIMPatchScriptCommand> scriptCommandList )
	{
		// The list is stored by reference, so later changes made by the caller show through
		// getCommandList.
		_commandList = scriptCommandList;
	}

	public List<IESIMPatchScriptCommand> getCommandList()
	{
		return _commandList;
	}
}
