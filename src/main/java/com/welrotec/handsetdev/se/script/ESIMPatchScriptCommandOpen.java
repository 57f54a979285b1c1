/*
 * A script command holding an AID string, an expected response string and a description, each null
 * until its setter is called.
 */
package com.welrotec.handsetdev.se.script;

public class ESIMPatchScriptCommandOpen implements IESIMPatchScriptCommand
{
	/**
	 * Kept exactly as given; no format or length check happens in this class.
	 */
	private String _aid = null;
	private String _expectedResponse = null;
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

	public void setAID( String aid )
	{
		_aid = aid;
	}
	
	public String getAID()
	{
		return _aid;
	}

	public void setExpectedResponse( String expectedResponse )
	{
		_expectedResponse = expectedResponse;
	}
	
	public String getExpectedResponse()
	{
		return _expectedResponse;
	}
}
