package com.welrotec.handsetdev.se.script.extension;

/** Result of an executed sequence, reported to the worker callback. */
public enum ESIMPatchScriptSequenceResult {
    UNKNOWN,
    SUCCESS,
    FAILED
}
