package com.welrotec.handsetdev.se.script;

public enum ESIMPatchScriptProtocol
{
	/**
	 * The default transport held by ESIMPatchScriptContext.
	 */
	UNKNOWN,
	APDU,
	HCP
}
