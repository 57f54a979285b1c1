package com.welrotec.handsetdev.se.script.extension;

/** Result of the init part: whether it selected a sequence to run. */
public enum ESIMPatchScriptInitSequenceResult {
    UNKNOWN,
    SWITCH_TO_SEQUENCE,
    NOT_SWITCH_TO_SEQUENCE
}
