package com.welrotec.handsetdev.se.script.extension;

/** Turns an ordinal read back from a parcel into an ESIMPatchScriptSequenceResult. */
public class ESIMPatchScriptSequenceResultHelper {

    /** An ordinal out of range gives UNKNOWN. */
    public static ESIMPatchScriptSequenceResult getESIMPatchScriptSequenceResult(int ordinal) {
        ESIMPatchScriptSequenceResult[] values = ESIMPatchScriptSequenceResult.values();
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : ESIMPatchScriptSequenceResult.UNKNOWN;
    }
}
