/*
 * Holds one script's name, content bytes and compressed flag; initScript resets the object so one
 * instance can be reused for another script.
 */
package com.welrotec.handsetdev.se.fenbeza;

public class Fenbeza_Script implements IFenbeza_Script
{
	private String _scriptName = null;
	private boolean _isScriptCompressed = false;
	private byte[] _scriptContent = null;

	public Fenbeza_Script()
	{
	}
	
	/**
	 * Clears the content and the compressed flag as well as setting the name, so content from a
	 * previous script never carries over to the new name.
	 */
	@Override
	public void initScript( String scriptName )
	{
		_scriptName = scriptName;
		_isScriptCompressed = false;
		_scriptContent = null;
	}

	@Override
	public String getScriptName()
	{
		return _scriptName;
	}

	@Override
	public void setScriptContent( boolean isCompressed, byte[] scriptContent )
	{
		_isScriptCompressed = isCompressed;
		// The array reference is kept as passed, with no copy made.
		_scriptContent = scriptContent;
	}

	@Override
	public byte[] getScriptContent()
	{
		return _scriptContent;
	}

}
