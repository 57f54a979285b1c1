package com.welrotec.handsetdev.se.script.extension;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

/**
 * Thrown when an XML patch script is malformed or lacks a required element.
 */
public class ESIMXMLPatchScriptInvalidFileException extends ESIMPatchScriptException
{
	public ESIMXMLPatchScriptInvalidFileException( String message )
	{
		super( message );
	}

	public ESIMXMLPatchScriptInvalidFileException( String message, Exception cause )
	{
		super( message, cause );
	}
}
