/*
 * Lists the update kinds a script manifest can carry, with UNKNOWN_UPDATE_TYPE for anything
 * unmatched.
 */
package com.welrotec.handsetdev.se.fenbeza;

public enum FenbezaUpdateType
{
	UNKNOWN_UPDATE_TYPE,

	PATCH,
	
	SERVICE,
}
