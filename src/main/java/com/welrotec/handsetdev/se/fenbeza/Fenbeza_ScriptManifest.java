/*
 * Describes one script entry: its name, the name of its audit script, a description, a version, an
 * origin and an update type. Each field is independent, has no default and starts null.
 */
package com.welrotec.handsetdev.se.fenbeza;

public class Fenbeza_ScriptManifest implements IFenbeza_ScriptManifest
{
	private String _scriptName;
	private String _auditScriptName;
	private String _scriptDescription;
	private String _scriptVersion;
	/**
	 * Stored by reference, so later changes to the origin object are visible through getSEOrigin.
	 */
	private IFenbeza_SEOrigin _seOrigin;
	/**
	 * Null until setUpdateType is called; it does not default to UNKNOWN_UPDATE_TYPE, which
	 * FenbezaUpdateTypeHelper returns only for unmatched text.
	 */
	private FenbezaUpdateType _updateType;
	
	@Override
	public void setScriptName( String scriptName )
	{
		_scriptName = scriptName;
	}

	@Override
	public String getScriptName()
	{
		return _scriptName;
	}

	@Override
	public void setAuditScriptName( String auditScriptName )
	{
		_auditScriptName = auditScriptName;
	}
	
	@Override
	public String getAuditScriptName()
	{
		return _auditScriptName;
	}
	
	@Override
	public void setScriptDescription( String scriptDescription )
	{
		_scriptDescription = scriptDescription;
	}

	@Override
	public void setScriptVersion( String scriptVersion )
	{
		_scriptVersion = scriptVersion;
	}

	@Override
	public void setSEOrigin( IFenbeza_SEOrigin seOrigin )
	{
		_seOrigin = seOrigin;
	}

	@Override
	public IFenbeza_SEOrigin getSEOrigin()
	{
		return _seOrigin;
	}

	@Override
	public void setUpdateType( FenbezaUpdateType updateType )
	{
		_updateType = updateType;
	}

	@Override
	public FenbezaUpdateType getUpdateType()
	{
		return _updateType;
	}
	
}
