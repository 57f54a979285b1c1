package app.audit;

/**
 * Enumeration of script XML format readable by audit script parser
 */
public enum ScriptFormat {UNKNOWN_FORMAT, FORMAT_1_0}
