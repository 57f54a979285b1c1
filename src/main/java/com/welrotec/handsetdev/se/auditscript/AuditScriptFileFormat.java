package com.welrotec.handsetdev.se.auditscript;

/**
 * Enumeration type to correctly determine AuditScript file format version.
 *
 * <p>This enumeration must contains every valid Audit script file format version that this framework can process.</p>
 * <p>Default enumeration value must be set to {@link com.welrotec.handsetdev.se.auditscript.AuditScriptFileFormat#UNKNOWN_FORMAT}</p>
 */
public enum AuditScriptFileFormat {
    /**
     * Default in AuditScript and the fallback for any unrecognized version string.
     */
    UNKNOWN_FORMAT, // No content format by default
    FORMAT_1_0 // File format version 1.0
}
