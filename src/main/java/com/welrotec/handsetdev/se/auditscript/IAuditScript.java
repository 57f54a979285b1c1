package com.welrotec.handsetdev.se.auditscript;

import java.util.List;

/**
 * Java interface for an Audit Script model
 */
public interface IAuditScript {

	// **************************************************************************
	// Getters and Setters
	// **************************************************************************
	List<IAuditScriptCommand> getAuditScriptCommandList();

}
