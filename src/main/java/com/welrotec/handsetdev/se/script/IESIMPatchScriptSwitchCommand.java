package com.welrotec.handsetdev.se.script;

/**
 * The switch command of the init part (switch-open or switch-transmit), which selects the first sequence.
 */
public interface IESIMPatchScriptSwitchCommand
{
	void setDescription( String description );
}
