package com.welrotec.handsetdev.se.auditscript;

/**
 * Java interface for the audit script command
 */
public interface IAuditScriptCommand {

}
