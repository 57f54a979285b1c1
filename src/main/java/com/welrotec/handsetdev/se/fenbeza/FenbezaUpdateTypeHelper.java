/*
 * Maps an update-type string to a FenbezaUpdateType value, matching exact lowercase words after
 * trimming.
 */
package com.welrotec.handsetdev.se.fenbeza;

public class FenbezaUpdateTypeHelper
{
	public static FenbezaUpdateType getFenbezaUpdateType( String updateTypeValue )
	{
		FenbezaUpdateType updateType = FenbezaUpdateType.UNKNOWN_UPDATE_TYPE;
		
		// trim() makes a null argument throw NullPointerException; " patch " becomes PATCH, but
		// "Patch" falls through to the default and gives UNKNOWN_UPDATE_TYPE.
		switch( updateTypeValue.trim() )
		{
			case "patch":
				updateType = FenbezaUpdateType.PATCH;
			break;
			
			case "service":
				updateType = FenbezaUpdateType.SERVICE;
			break;

			default:
				updateType = FenbezaUpdateType.UNKNOWN_UPDATE_TYPE;
			break;
		}
		
		return updateType;
	}
}
