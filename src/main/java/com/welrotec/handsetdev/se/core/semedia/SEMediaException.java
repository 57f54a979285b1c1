/*
 * Exception thrown by the SE media layer, a subtype of ESIMPatchScriptException.
 */
package com.welrotec.handsetdev.se.core.semedia;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

/**
 * SEMedia layer exception
 */
public class SEMediaException extends ESIMPatchScriptException {

	/**
	 * Takes only a message; this constructor has no cause parameter.
	 */
	public SEMediaException(String message) {
		super(message);
	}
}
