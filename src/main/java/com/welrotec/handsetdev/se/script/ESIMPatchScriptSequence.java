/*
 * Holds one patch script sequence: its name, its command list, and the names of the sequences to
 * run next on success and on error. Every field starts null and is set only through its setter.
 * The next-sequence fields hold names, not references, so following one means looking the sequence
 * up by name.
 */
package com.welrotec.handsetdev.se.script;

import java.util.List;

/**
 * A named sequence of commands, with the sequences to run next on success and on error.
 */
public class ESIMPatchScriptSequence
{
	private String _sequenceName = null;
	private List<IESIMPatchScriptCommand> _sequenceCommandList = null;
	private String _onSuccessSequenceName = null;
	private String _onErrorSequenceName = null;

	public void setSequenceName( String sequenceName )
	{
		_sequenceName = sequenceName;
	}

	public String getSequenceName()
	{
		return _sequenceName;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show here.
	 */
	public void setSequenceCommandList( List<IESIMPatchScriptCommand> sequenceCommandList )
	{
		_sequenceCommandList = sequenceCommandList;
	}

	public List<IESIMPatchScriptCommand> getSequenceCommandList()
	{
		return _sequenceCommandList;
	}

	public void setOnSuccessSequenceName( String onSuccessSequenceName )
	{
		_onSuccessSequenceName = onSuccessSequenceName;
	}

	public String getOnSuccessSequenceName()
	{
		return _onSuccessSequenceName;
	}

	public void setOnErrorSequenceName( String onErrorSequenceName )
	{
		_onErrorSequenceName = onErrorSequenceName;
	}

	public String getOnErrorSequenceName()
	{
		return _onErrorSequenceName;
	}
}
