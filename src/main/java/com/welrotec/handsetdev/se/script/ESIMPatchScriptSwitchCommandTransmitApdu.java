/*
 * Holds a switch command that carries an APDU command string, a description and the list of
 * expected responses, each naming the sequence to run when it matches. All fields start null and
 * are set through setters.
 */
package com.welrotec.handsetdev.se.script;

import java.util.List;

/**
 * Switch command that sends an APDU and selects the next sequence from the response.
 */
public class ESIMPatchScriptSwitchCommandTransmitApdu implements IESIMPatchScriptSwitchCommand
{
	private String _description = null;
	private List<ESIMPatchScriptSwitchCommandResponse> _responseList = null;

	/**
	 * Stored as the string given; no hex check or conversion happens here.
	 */
	private String _apduCommand = null;

	public void setApduCommand( String apduCommand )
	{
		_apduCommand = apduCommand;
	}

	public String getApduCommand()
	{
		return _apduCommand;
	}

	public void setDescription( String description )
	{
		_description = description;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setResponseList( List<ESIMPatchScriptSwitchCommandResponse> responseList )
	{
		_responseList = responseList;
	}

	public List<ESIMPatchScriptSwitchCommandResponse> getResponseList()
	{
		return _responseList;
	}
}
