package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

// thrown for unsupported XML script formats
public class ESIMXMLPatchScriptUnsupportedFileFormatException
extends ESIMPatchScriptException
{
	/**
	 * Message only; ESIMPatchScriptLoader throws it for 1.x and unlisted formats.
	 */
	public ESIMXMLPatchScriptUnsupportedFileFormatException(String s)
	{
		super(s);
	}
}
