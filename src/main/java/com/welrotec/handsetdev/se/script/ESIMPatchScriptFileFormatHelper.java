/*
 * Maps the format string from a script file's root element to an ESIMPatchScriptFileFormat value.
 */
package com.welrotec.handsetdev.se.script;

public class ESIMPatchScriptFileFormatHelper
{

	/*
	 * Constructor ...
	 */
	public ESIMPatchScriptFileFormatHelper()
	{
		// Nothing to do ...
	}
	
	
	/**
	 * Matching is exact after trim: "2.0" gives FORMAT_2_0, while "2" or "2.0.0" give
	 * UNKNOWN_FORMAT because no default case changes the initial value. A null argument throws
	 * NullPointerException at trim().
	 */
	public static ESIMPatchScriptFileFormat getESIMPatchScriptFileFormat( String formatValue )
	{
		ESIMPatchScriptFileFormat fileFormat = ESIMPatchScriptFileFormat.UNKNOWN_FORMAT;
		
		switch( formatValue.trim() )
		{
			case "1.0":
				fileFormat = ESIMPatchScriptFileFormat.FORMAT_1_0;
			break;
			
			case "1.0.1":
				fileFormat = ESIMPatchScriptFileFormat.FORMAT_1_0_1;
			break;
			
			case "1.0.2":
				fileFormat = ESIMPatchScriptFileFormat.FORMAT_1_0_2;
			break;
			
			case "2.0":
				fileFormat = ESIMPatchScriptFileFormat.FORMAT_2_0;
			break;
		}
		
		return fileFormat;
	}
	
}
