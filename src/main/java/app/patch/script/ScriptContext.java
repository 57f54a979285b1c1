/*
 * Settings holder whose defaults are an UNKNOWN transport protocol and retries set to 3.
 */
package app.patch.script;

import com.welrotec.handsetdev.se.script.ESIMPatchScriptProtocol;

public class ScriptContext
{

	// default parameter values
	public ESIMPatchScriptProtocol transport = ESIMPatchScriptProtocol.UNKNOWN;
	public int retries = 3;
}
