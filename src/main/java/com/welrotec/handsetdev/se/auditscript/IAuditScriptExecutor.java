package com.welrotec.handsetdev.se.auditscript;

/**
 * Java interface for the AuditScript executor
 */
public interface IAuditScriptExecutor {

}
