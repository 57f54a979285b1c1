package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ILogPatcher;

import java.util.List;

/**
 * Root of a loaded patch script. It holds a context, an init block and an ordered list of
 * sequences, and each part stays null until its setter runs.
 */
public class ESIMPatchScript
{
	// Script context ...
	private ESIMPatchScriptContext _patchScriptContext = null;
	
	// Script initialization ...
	private ESIMPatchScriptInit _eSIMPatchScriptInit = null;

	// Script sequence(s) : separated units of processing ...
	// - The script actually controls the "transactions" on SMARTCARD (UICC) ...
	//   This is done by sequences.
	private List<ESIMPatchScriptSequence> _eSIMPatchScriptSequenceList = null;
	
	// Private attributes ...
	private String _patchDescription = null;
	private ILogPatcher _logPatcher = null;

	
	/*
	 * Manage patch sequences ...
	 */
	public void setPatchScriptSequenceList( List<ESIMPatchScriptSequence> scriptSequencesList )
	{
		// The list is kept by reference, so changes the caller makes afterwards are seen through
		// getPatchScriptSequenceList.
		_eSIMPatchScriptSequenceList = scriptSequencesList;
	}
	
	public List<ESIMPatchScriptSequence> getPatchScriptSequenceList()
	{
		return _eSIMPatchScriptSequenceList;
	}
	
	/*
	 * Script description ...
	 */
	public void setPatchDescription( String patchDescription )
	{
		_patchDescription = patchDescription;
	}
	
	/*
	 * Manage script context ...
	 */
	public void setPatchScriptContext( ESIMPatchScriptContext patchScriptContext )
	{
		_patchScriptContext = patchScriptContext;
	}
	
	/**
	 * Returns null when no context has been set.
	 */
	public ESIMPatchScriptContext getPatchScriptContext()
	{
		return _patchScriptContext;
	}
	
	/*
	 * Manage patch initialization ...
	 */
	public void setPatchScriptInit( ESIMPatchScriptInit patchScriptInit )
	{
		_eSIMPatchScriptInit = patchScriptInit;
	}
	
	public ESIMPatchScriptInit getPatchScriptInit()
	{
		return _eSIMPatchScriptInit;
	}
	
}
