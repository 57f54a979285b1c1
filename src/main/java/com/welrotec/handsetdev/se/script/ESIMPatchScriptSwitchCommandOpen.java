package com.welrotec.handsetdev.se.script;

import java.util.List;

/**
 * Switch command that opens a channel to an AID and selects the next sequence from the open response.
 */
public class ESIMPatchScriptSwitchCommandOpen implements IESIMPatchScriptSwitchCommand
{
	private String _description = null;
	private List<ESIMPatchScriptSwitchCommandResponse> _responseList = null;

	private String _aid = null;

	public void setAID( String aid )
	{
		_aid = aid;
	}

	public String getAID()
	{
		return _aid;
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
