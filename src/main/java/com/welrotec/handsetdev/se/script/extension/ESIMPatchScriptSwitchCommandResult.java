package com.welrotec.handsetdev.se.script.extension;

/** Result of the switch command: a response matched, none matched, or no switch command could run. */
public enum ESIMPatchScriptSwitchCommandResult {
    MATCH,
    NOT_MATCH,
    ERROR
}
