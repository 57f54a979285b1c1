package com.welrotec.handsetdev.se.script.extension;

import java.util.List;

/**
 * Events of ESIMPatchScriptWorker.executeScript, in the order its class comment gives.
 */
public interface IESIMPatchScriptWorkerCallback {

    void scriptWorkerCallbackExecutionStarted();

    void scriptWorkerCallbackInitSequenceStarted();

    void scriptWorkerCallbackInitSequenceTerminated(ESIMPatchScriptInitSequenceResult sequenceResult);

    void scriptWorkerCallbackSequenceStarted(String sequenceName);

    void scriptWorkerCallbackSequenceTerminated(String sequenceName, ESIMPatchScriptSequenceResult sequenceResult);

    void scriptWorkerCallbackSwitchCommandStarted(String switchCommandType, String switchCommandDescription);

    void scriptWorkerCallbackSwitchCommandTerminated(ESIMPatchScriptSwitchCommandResult commandResult);

    void scriptWorkerCallbackCommandStarted(String commandType, String commandDescription);

    void scriptWorkerCallbackCommandTerminated(ESIMPatchScriptCommandResult commandResult);

    /** @param sequenceList the sequences run, in order ("&lt;init&gt;" first when it had commands) */
    void scriptWorkerCallbackExecutionTerminated(List<String> sequenceList);
}
