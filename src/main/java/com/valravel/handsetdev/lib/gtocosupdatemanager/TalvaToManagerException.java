package com.valravel.handsetdev.lib.gtocosupdatemanager;

/********************************************************************
 * The purpose of this class is to define the COS Update Manager
 * exception's used by all others classes.
 *******************************************************************/
public class TalvaToManagerException extends Exception {

    /**
     * Constructor.
     *
     * @param message exception message
     */
	public TalvaToManagerException(String message) {
		super(message);
	}

    /**
     * Constructor.
     *
     * @param message exception message
     * @param exception instance of exception to inherit
     */
	public TalvaToManagerException(String message, Exception exception) {
		// Calls passing an Exception bind to this overload rather than the Throwable one. Both
		// keep the cause for getCause().
		super(message, exception);
	}

    /**
     * Constructor.
     *
     * @param message exception message
     * @param throwable instance of throwable to inherit
     */
	public TalvaToManagerException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
}
