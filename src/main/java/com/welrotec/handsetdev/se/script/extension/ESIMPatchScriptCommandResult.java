package com.welrotec.handsetdev.se.script.extension;

/** Verdict of one script command. */
public enum ESIMPatchScriptCommandResult {
    UNKNOWN,
    SUCCESS,
    FAILED
}
