/*
 * Patch script exception with a message and, optionally, the exception that caused it.
 */
package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

public class ESIMPatchScriptWorkerException
extends ESIMPatchScriptException
{
	public ESIMPatchScriptWorkerException(String s) {
		super(s); }

	public ESIMPatchScriptWorkerException(String s,Exception e) {
		super(s,e); }
}
