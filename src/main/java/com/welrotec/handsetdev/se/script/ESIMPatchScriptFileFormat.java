/*
 * Known patch script formats; all() returns a fresh array of every constant, in declaration order.
 */
package com.welrotec.handsetdev.se.script;

public enum ESIMPatchScriptFileFormat
{
	UNKNOWN_FORMAT,
	FORMAT_1_0,
	FORMAT_1_0_1,
	FORMAT_1_0_2,
	FORMAT_2_0;

	static public ESIMPatchScriptFileFormat[] all() {
		return new ESIMPatchScriptFileFormat[] { UNKNOWN_FORMAT, FORMAT_1_0, FORMAT_1_0_1, FORMAT_1_0_2, FORMAT_2_0 };
	}

}
