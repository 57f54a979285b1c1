/*
 * Patch script exception that carries only a message, with no cause.
 */
package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

public class ESIMXMLPatchScriptDuplicateSequenceNameException
extends ESIMPatchScriptException
{
	public ESIMXMLPatchScriptDuplicateSequenceNameException(String s) {
		super(s); }
}
