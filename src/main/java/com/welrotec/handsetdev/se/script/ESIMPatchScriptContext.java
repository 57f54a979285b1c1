/*
 * Holds per-script settings: a protocol that defaults to UNKNOWN and a maximum execution sequence
 * count that defaults to 3.
 */
package com.welrotec.handsetdev.se.script;

public class ESIMPatchScriptContext
{
	private ESIMPatchScriptProtocol _scriptProtocol = ESIMPatchScriptProtocol.UNKNOWN;
	/**
	 * The setter accepts any int, including zero or negatives, without checks.
	 */
	private int _maxExecutionSequence = 3;

	public void setScriptProtocol( ESIMPatchScriptProtocol scriptProtocol )
	{
		_scriptProtocol = scriptProtocol;
	}
	
	public ESIMPatchScriptProtocol getScriptProtocol()
	{
		return _scriptProtocol;
	}

	public void setMaxExecutionSequence( int maxExecutionSequence )
	{
		_maxExecutionSequence = maxExecutionSequence;
	}
	
	public int getMaxExecutionSequence()
	{
		return _maxExecutionSequence;
	}
	
}
