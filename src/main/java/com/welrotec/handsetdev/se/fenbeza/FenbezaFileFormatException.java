package com.welrotec.handsetdev.se.fenbeza;

/**
 * FenbezaFileFormatException class definition
 */

public class FenbezaFileFormatException extends FenbezaException {
	/**
	 * Subclass of FenbezaException, so handlers of that type also catch it.
	 */
	public FenbezaFileFormatException(String message) {
		super(message);
	}
	public FenbezaFileFormatException(String message, Exception exception) {
		super(message, exception);
	}
}
