package com.welrotec.handsetdev.se.script;

/**
 * One expected response of a switch command and the sequence to run when it matches.
 */
public class ESIMPatchScriptSwitchCommandResponse
{
	private String _responseExpected = null;
	private String _onMatchSequence = null;

	public void setResponseExpected( String responseExpected )
	{
		_responseExpected = responseExpected;
	}

	public String getResponseExpected()
	{
		return _responseExpected;
	}

	public void setOnMatchSequence( String onMatchSequence )
	{
		_onMatchSequence = onMatchSequence;
	}

	public String getOnMatchSequence()
	{
		return _onMatchSequence;
	}
}
