/*
 * A script command holding an APDU command string, its expected response, a loop counter, a
 * verdict flag and a description.
 */
package com.welrotec.handsetdev.se.script;

public class ESIMPatchScriptCommandTransmitApdu implements IESIMPatchScriptCommand
{
	/**
	 * Both strings are stored as given, with no parsing or validation in this class.
	 */
	private String _apduCommand = null;
	private String _expectedApduResponse = null;
	/**
	 * Stays 0 unless setLoopCounter is called; any int is accepted.
	 */
	private int _loopCounter = 0;
	/**
	 * Starts true, so the flag stays set unless setApplyVerdict(false) is called.
	 */
	private boolean _applyVerdict = true;
	
	private String _scriptCommandDescription = null;

		
	public void setApduCommand( String apduCommand )
	{
		_apduCommand = apduCommand;
	}
	
	public String getApduCommand()
	{
		return _apduCommand;
	}
	
	public void setExpectedApduResponse( String expectedApduResponse )
	{
		_expectedApduResponse = expectedApduResponse;
	}
	
	public String getExpectedApduResponse()
	{
		return _expectedApduResponse;
	}

	public void setDescription( String scriptCommandDescription )
	{
		_scriptCommandDescription = scriptCommandDescription;
	}
	
	@Override
	public String getDescription()
	{
		return _scriptCommandDescription;
	}

	public void setLoopCounter( int loopCounter )
	{
		_loopCounter = loopCounter;
	}
	
	public int getLoopCounter()
	{
		return _loopCounter;
	}

	public void setApplyVerdict( boolean applyVerdict )
	{
		_applyVerdict = applyVerdict;
	}

}
