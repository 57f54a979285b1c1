/*
 * A script command carrying a description and an integer duration; the duration is 0 until
 * setDuration is called.
 */
package com.welrotec.handsetdev.se.script;

public class ESIMPatchScriptCommandDelay implements IESIMPatchScriptCommand
{
	/**
	 * No unit or range is enforced here; any int, including zero or a negative value, is stored as
	 * given.
	 */
	private int _duration = 0;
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

	public void setDuration( int duration )
	{
		_duration = duration;
	}
	
	public int getDuration()
	{
		return _duration;
	}
	
}
