package com.welrotec.handsetdev.se.script;

/**
 * A command of a patch script (open, close, delay, transmit).
 */
public interface IESIMPatchScriptCommand
{
	void setDescription( String description );

	String getDescription();
}
