package com.welrotec.handsetdev.se.auditscript;

/**
 * Java interface for the audit script <open> command
 */
public interface IAuditScriptCommandOpen extends IAuditScriptCommand {

	// **************************************************************************
	// Getters and Setters
	// **************************************************************************
	String getAID();

	/**
	 * The loader fills this from the single <receive> child, with spaces removed.
	 */
	String getExpectedResponse();

}
