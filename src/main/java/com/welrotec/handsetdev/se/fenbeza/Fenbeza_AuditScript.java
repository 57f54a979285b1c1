/*
 * Holds one audit script, named at construction, whose content bytes and compressed flag are set
 * together later by a single call.
 */
package com.welrotec.handsetdev.se.fenbeza;

public class Fenbeza_AuditScript implements IFenbeza_AuditScript
{
	private String _auditScriptName = null;
	private boolean _auditScriptCompressed;
	/**
	 * Stays null until setAuditScriptContent is called, so getAuditScriptContent returns null
	 * before then.
	 */
	private byte[] _auditScriptContent = null;
	
	public Fenbeza_AuditScript( String auditScriptName )
	{
		_auditScriptName = auditScriptName;
	}

	@Override
	public String getAuditScriptName()
	{
		return _auditScriptName;
	}

	@Override
	public void setAuditScriptContent(boolean auditScriptCompressed, byte[] auditScriptContent)
	{
		// The array reference is stored as passed, so later changes to it by the caller show
		// through the getter.
		_auditScriptContent = auditScriptContent;
		_auditScriptCompressed = auditScriptCompressed;
	}

	@Override
	public byte[] getAuditScriptContent()
	{
		return _auditScriptContent;
	}

}
