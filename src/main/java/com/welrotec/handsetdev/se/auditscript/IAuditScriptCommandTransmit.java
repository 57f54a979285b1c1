package com.welrotec.handsetdev.se.auditscript;

/**
 * Java interface for the audit script "transmit" command
 */
public interface IAuditScriptCommandTransmit extends IAuditScriptCommand {

	// **************************************************************************
	// Getters and Setters
	// **************************************************************************
	String getApduToSend();

	/**
	 * The loader fills this from the single <receive> child, with every space removed.
	 */
	String getExpectedApduResponse();
}
