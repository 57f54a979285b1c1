package com.welrotec.handsetdev.se.auditscript;

public class AuditScriptFileFormatHelper {
    /**
     * Determine Audit script format of supported content format
     *
     * @param formatValue Audit script format version
     *
     * <p>This function return also :
     * <ul>
     * <li><code>AuditScriptFileFormat.UNKNOWN_FORMAT</code> if Audit script file format version is unknown
     * </ul>
     * </p>
     */
    public static AuditScriptFileFormat getAuditScriptFileFormat(String formatValue) {
        // formatValue must not be null; the trim below throws NullPointerException on it.
        AuditScriptFileFormat fileFormat = AuditScriptFileFormat.UNKNOWN_FORMAT;

        /* Additionnal precaution : remove white spaces and other unexpected characters */
        formatValue = formatValue.trim();

        // The match is exact after trimming: "1.0" maps to FORMAT_1_0, while "1" or "1.00" give
        // UNKNOWN_FORMAT.
        switch(formatValue) {
            case "1.0":
                fileFormat = AuditScriptFileFormat.FORMAT_1_0;
                break;

            default:
                // Ignore case
                break;
        }

        return fileFormat;
    }
}
