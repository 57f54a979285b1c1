package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Base64;

import com.welrotec.handsetdev.se.fenbeza.IFenbezaSystemCall;

/**
 * COSSystemCall is the  implementation of IFenbezaSystemCall.
 * COSSystemCall is used by multi-script library and is based on Android.util.Base64 class.
 */
public class COSSystemCall implements IFenbezaSystemCall {

    /**
     * Base64 decode routine.
     *  
     * @param s (String) Base64 encoded data to decode
     */
	@Override
	public byte[] base64Decode(String s) {
		// With DEFAULT flags, Android's decoder throws IllegalArgumentException on bad padding,
		// and that exception is not caught here.
		return Base64.decode(s, Base64.DEFAULT);
	}
	
}
