package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.core.semedia.ISEMedia;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptCommandResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptInitSequenceResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptSequenceResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptSwitchCommandResult;
import com.welrotec.handsetdev.se.script.extension.IESIMPatchScriptWorkerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ESIMPatchScriptWorker. responsible of script execution
 * lifecycle of IESIMPatchScriptWorkerCallback :
 * => scriptWorkerCallbackExecutionStarted ()
 *    => scriptWorkerCallbackInitSequenceStarted ()
 *       => scriptWorkerCallbackCommandStarted (String commandType, String description) : for each init command
 *       <= scriptWorkerCallbackCommandTerminated (...)
 *       => scriptWorkerCallbackSwitchCommandStarted (String SwitchCommandType, String SwitchCommandDescription)
 *       <= scriptWorkerCallbackSwitchCommandTerminated (ESIMPatchScriptSwitchCommandResult switchCommandResult)
 *    <= scriptWorkerCallbackInitSequenceTerminated () : SWITCH_TO_SEQUENCE or NOT_SWITCH_TO_SEQUENCE
 *    => scriptWorkerCallbackSequenceStarted(String sequenceName) : if sequence switched
 *       => scriptWorkerCallbackCommandStarted (String commandType, String description)
 *       <= scriptWorkerCallbackCommandTerminated (...)
 *    <= scriptWorkerCallbackSequenceTerminated (...)
 * <= scriptWorkerCallbackExecutionTerminated(...)
 */
public class ESIMPatchScriptWorker {

    /** ESIMPatchScript object */
    private ESIMPatchScript _patchScript = null;

    /** log tool object */
    private ILogPatcher _logPatcher = null;

    /** callback object */
    private IESIMPatchScriptWorkerCallback _patchScriptWorkerCallback = null;

    /** card reader object */
    private ISEMedia _patchScriptSmartCard = null;

    /** current command response object matcher */
    private ESIMPatchScriptCommandResponseMatcher _patchScriptCommandResponseMatcher = new ESIMPatchScriptCommandResponseMatcher();

    /** max execution for the same sequence. Get value from ESIMPatchScriptContext */
    private int _maxExecutionSequence = 3;

    /** dump sequence played */
    private List<String> _sequenceList = new ArrayList<>();

    /**
     * Execute XML script
     * @param patchScript ESIMPatchScript object to be executed.
     * @param patchScriptSmartCard ISEMedia object used.
     * @param logPatcher ILogPatcher ESIMPatcherLog output.
     * @param patchScriptWorkerCallback IESIMPatchScriptWorkerCallback callback object
     * @throws ESIMPatchScriptWorkerException exception during worker script execution.
     */
    public void executeScript(ESIMPatchScript patchScript, ISEMedia patchScriptSmartCard, ILogPatcher logPatcher, IESIMPatchScriptWorkerCallback patchScriptWorkerCallback)
            throws ESIMPatchScriptWorkerException {

        // check log tool parameter for traces
        if (logPatcher == null)
            throw new ESIMPatchScriptWorkerException("ILogPatcher component is null");
        // Checked and stored first because every method below writes through _logPatcher.
        _logPatcher = logPatcher;

        _logPatcher.writeDebug("[ESIMPatchScriptWorker] executeScript(...)");

        // check parameters
        if (patchScript == null)
            throw new ESIMPatchScriptWorkerException("ESIMPatchScript component is null");
        if (patchScriptWorkerCallback == null)
            throw new ESIMPatchScriptWorkerException("IESIMPatchScriptWorkerCallback component is null");
        if (patchScriptSmartCard == null)
            throw new ESIMPatchScriptWorkerException("ISEMedia component is null");

        // keep value during script execution
        _patchScript = patchScript;
        // Per-run state lives in fields, so one worker instance can run only one script at a time.
        _logPatcher = logPatcher;
        _patchScriptWorkerCallback = patchScriptWorkerCallback;
        _patchScriptSmartCard = patchScriptSmartCard;
        // The list is reused across runs and handed to the callback at the end, so it is cleared
        // here rather than in the finally block.
        _sequenceList.clear();

        // Parameter failures above throw before this try, so neither ExecutionStarted nor
        // ExecutionTerminated is sent for them.
        try {
            // notify callback object that script is running
            patchScriptWorkerCallback.scriptWorkerCallbackExecutionStarted();

            // execute script
            executeScript();
        } catch (ESIMPatchScriptWorkerException patchScriptWorkerException) {
            // Worker exceptions are rethrown unchanged. Other ESIMPatchScriptException instances
            // are wrapped below, so the only checked exception callers see is
            // ESIMPatchScriptWorkerException.
            _logPatcher.writeWarning("ESIMXMLPatchScriptWorkerException detected during execution of script: " + patchScriptWorkerException.getMessage());
            throw patchScriptWorkerException;
        } catch (ESIMPatchScriptException patchScriptException) {
            _logPatcher.writeWarning("ESIMXMLPatchScriptException detected during execution of script: " + patchScriptException.getMessage());
            throw new ESIMPatchScriptWorkerException("ESIMXMLPatchScriptException detected during execution of script", patchScriptException);
        } finally {
            // Sent for every run that passed the parameter checks, whatever the outcome, runtime
            // exceptions included. The callback receives the same list instance that the next call
            // clears at the start of its run.
            patchScriptWorkerCallback.scriptWorkerCallbackExecutionTerminated(_sequenceList);

            // free resources
            _patchScript = null;
            _patchScriptWorkerCallback = null;
            _patchScriptSmartCard = null;
            // Script, reader, callback and logger are released between runs. _sequenceList and
            // _maxExecutionSequence keep their values.
            _logPatcher = null;

        }
    }

    /**
     * execute the script (core)
     * <p>
     * - init part,
     * - next sequences
     *
     * @throws ESIMPatchScriptException exception during script execution.
     */
    private void executeScript() throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeScript()");

        // Checked before the cleanup try, so an uninitialized reader is not closed here. The
        // exception is wrapped by the public method.
        if (!_patchScriptSmartCard.isInitialized()) {
            throw new ESIMPatchScriptException("Reader not initialized !");
        }

        try {
            // reading script context
            _logPatcher.writeDebug("Reading script context ...");
            ESIMPatchScriptContext patchScriptContext = _patchScript.getPatchScriptContext();

            // Without a context the default of 3 is used, whatever an earlier run on the same
            // worker set.
            if (patchScriptContext != null) {
                _maxExecutionSequence = patchScriptContext.getMaxExecutionSequence();
                _logPatcher.writeDebug("maxExecutionSequence=" + _maxExecutionSequence);
            } else {
                _maxExecutionSequence = 3;
                _logPatcher.writeDebug("no script context used");
            }

            // now starting execution
            _logPatcher.writeInfo("[SCRIPT] Starting execution ...");

            // run init part ...
            String switchToSequenceName = executeScriptInitPart();         // get next sequence name

            // A null name means the init part failed, the switch matched no response, or no switch
            // command ran. No sequence is executed then.
            if (switchToSequenceName != null) {
                // it exists a next sequence to execute ...
                executeScriptSequencePart(switchToSequenceName);
            } else {
                _logPatcher.writeWarning("No sequence called during <init> sequence.");
            }

        } finally {
            // ensure that reader is closed properly
            _logPatcher.writeDebug("Do reader cleanup ...");
            // Runs on success and on error, so a connection the script left open gets closed. A
            // close failure is only logged, so it cannot replace an exception already in flight.
            try {
                if (_patchScriptSmartCard.isConnected()) {
                    _logPatcher.writeDebug("Reader is connected => closing automatically connection ...");
                    _patchScriptSmartCard.closeConnection();
                }
            } catch (SEMediaException exception) {
                _logPatcher.writeWarning("Unable to close properly Reader : " + exception.getMessage());
            }
        }

        // Reached only when nothing above threw.
        _logPatcher.writeInfo("execution of script terminated normally...");
    }

    /**
     * Execute init part
     *
     * @return next script sequence, else null
     * <p>
     * => run commands from <init>, stop if a command fail<br/>
     * => if no command fail, run switch command <br/>
     * => executeSwitchCommand() :<br/>
     * => - if command not in OPEN|TRANSMIT, no next sequence <br/>
     * => - if command in OPEN => executeSwitchCommandOpen <br/>
     * => - if command in TRANSMIT => executeSwitchCommandTransmitApdu <br/>
     * => executeSwitchCommandOpen :<br/>
     * => - open internal connection to target AID <br/>
     * => - for each defined response : if match with r-apdu of open connection to target AID, get its next sequence <br/>
     * => executeSwitchCommandTransmitApdu :<br/>
     * => - execute apdu command <br/>
     * => - for each defined response : if match with r-apdu of transmit apdu, get its next sequence
     * <br/><br/>
     * => at end of executeSwitchCommand, callback object is notified through scriptWorkerCallbackSwitchCommandTerminated(ESIMPatchScriptSwitchCommandResult)
     * <br/>
     * => if next script sequence found, it is returned, else null.
     * <p>
     */
    private String executeScriptInitPart() throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeScriptInitPart()");

        // Starting at UNKNOWN matters: with a null or empty init command list the verdict stays
        // UNKNOWN, which is not FAILED, so the switch command still runs.
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.UNKNOWN;
        ESIMPatchScriptInit scriptInit = _patchScript.getPatchScriptInit();

        // calling back callback object
        _patchScriptWorkerCallback.scriptWorkerCallbackInitSequenceStarted();


        ESIMPatchScriptInitSequenceResult scriptSequenceResult = ESIMPatchScriptInitSequenceResult.UNKNOWN;

        _logPatcher.writeInfo("[SCRIPT] running <init> sequence ... ");

        String switchToSequenceName = null;
        try {
            // reading next sequence name from <switch> command

            // step 1, checking commands
            List<IESIMPatchScriptCommand> scripInitCommandList = scriptInit.getCommandList();
            if (scripInitCommandList != null) {
                _logPatcher.writeDebug("Count init <command>  =" + scripInitCommandList.size());

                // "<init>" is recorded in the dump only when there is at least one init command.
                if (scripInitCommandList.size() > 0) {
                    // add to sequence dump
                    _sequenceList.add("<init>");

                    for (IESIMPatchScriptCommand scriptInitCommand : scripInitCommandList) {
                        verdict = executeCommand(scriptInitCommand);

                        // Commands that are in the <init> brick need to be all SUCCESS to continue the process
                        if (verdict != ESIMPatchScriptCommandResult.SUCCESS) {
                            // Any verdict other than SUCCESS stops the loop, but only FAILED skips
                            // the switch command below. An UNKNOWN verdict, as returned for an
                            // unrecognised command type, still lets the switch run.
                            break;
                        }
                    }
                }
            } else _logPatcher.writeDebug("No init <command> present");


            // step 2, run if no command failed
            if (verdict != ESIMPatchScriptCommandResult.FAILED) {
                _logPatcher.writeDebug("Running switch-command ...");

                // running switch-command (for retrieving next sequence)
                IESIMPatchScriptSwitchCommand scriptSwitchCommand = scriptInit.getSwitchCommand();
                switchToSequenceName = executeSwitchCommand(scriptSwitchCommand);
            }


            // The init result depends only on whether a sequence name was found, not on the init
            // command verdicts.
            scriptSequenceResult = (switchToSequenceName != null) ? ESIMPatchScriptInitSequenceResult.SWITCH_TO_SEQUENCE : ESIMPatchScriptInitSequenceResult.NOT_SWITCH_TO_SEQUENCE;
        } catch (ESIMPatchScriptWorkerException eSIMPatchScriptWorkerException) {
            // Only ESIMPatchScriptWorkerException is caught here, for example a failed switch open
            // or a null switch response, and it ends the init part with NOT_SWITCH_TO_SEQUENCE.
            // Any other exception leaves this method without the InitSequenceTerminated callback.
            _logPatcher.writeWarning("[ESIMPatchScriptWorker] executeScriptInitPart() => ESIMPatchScriptWorkerException : " + eSIMPatchScriptWorkerException.getMessage());
            switchToSequenceName = null;
            scriptSequenceResult = ESIMPatchScriptInitSequenceResult.NOT_SWITCH_TO_SEQUENCE;
        }

        // calling back callback object
        _patchScriptWorkerCallback.scriptWorkerCallbackInitSequenceTerminated(scriptSequenceResult);

        // out with next sequence
        return switchToSequenceName;
    }

    /**
     * Execute sequence part.
     * <p>
     * runs eSIMPatchScript sequences.<br/>
     * First sequence is selected by <switch-command> from init part<br/>
     * Then :<br/>
     * - search and execute in order called sequences.<br/>
     * - stop when no next sequence is defined.<br/>
     * - throw an exception when a sequence is not found.<br/>
     * - throw an exception when a sequence would be executed more than max execution times (avoid no end execution)<br/>
     *
     * @param sequenceName name of sequence to be called.
     */
    private void executeScriptSequencePart(String sequenceName) throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeScriptSequencePart()");

        if (sequenceName != null) {
            Map<String, Integer> sequenceOccurenceMap = new HashMap<String, Integer>();

            String nextSequenceName = sequenceName;
            ESIMPatchScriptSequence scriptSequence;

            int countSequenceExecution;

            _logPatcher.writeDebug(String.format("Starting with sequence '%s'", sequenceName));

            // search and execute in order called sequences.
            do {
                // checking sequence previous execution
                countSequenceExecution = 0;
                if (sequenceOccurenceMap.containsKey(nextSequenceName))
                    countSequenceExecution = sequenceOccurenceMap.get(nextSequenceName).intValue();

                // search next sequence. if not existing, thrown error
                scriptSequence = getScriptSequence(nextSequenceName);
                // The name is looked up before the run limit is checked, so an unknown name throws
                // even on its first call. A sequence may run while its earlier count is below
                // _maxExecutionSequence. With 3, it runs with counts 0, 1 and 2, and its fourth
                // call throws. A limit of zero or less makes the first sequence throw.
                if (scriptSequence == null) {
                    throw new ESIMPatchScriptException("Unable to found sequence '" + nextSequenceName + "'");
                } else {
                    // checking too many execution of same sequence
                    if (countSequenceExecution >= _maxExecutionSequence)
                        throw new ESIMPatchScriptException("Sequence '" + nextSequenceName + "' executed too many time");
                    else {
                        // run sequence
                        _sequenceList.add(nextSequenceName);
                        // nextSequenceName is overwritten here with the following sequence, so the
                        // run count below is stored under scriptSequence.getSequenceName(), the
                        // name of the sequence that actually ran. The name goes into _sequenceList
                        // before the run, so a sequence that throws still shows in the dump.
                        nextSequenceName = executeScriptSequence(scriptSequence);
                    }
                }

                // incrementing count sequence played
                countSequenceExecution += 1;

                // register execution count of the sequence just played
                sequenceOccurenceMap.put(scriptSequence.getSequenceName(), countSequenceExecution);


                // ---------------------------------------
                _logPatcher.writeVerbose("Dump sequence usage :");

                // The per-sequence dump is written only while fewer than 15 distinct names have
                // run.
                if (sequenceOccurenceMap.size() < 15) {
                    for (String mapKey : sequenceOccurenceMap.keySet()) {
                        _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "sequence <%s> runned %d time(s)", mapKey, sequenceOccurenceMap.get(mapKey)));
                    }
                } else _logPatcher.writeVerbose("too many sequence (" + sequenceOccurenceMap.size() + ") => dump aborted");

                // ---------------------------------------

            } while (nextSequenceName != null);

            _logPatcher.writeDebug("Script execution terminated (No next sequence)");

        }
    }

    /**
     * Execute sequence
     * <p>
     * Run commands defined in the sequence, in order. Stop if a command fail.<br/>
     * Then returned next sequence :<br/>
     * - onSuccess if all commands pass,<br/>
     * - onError if a command is failed.<br/>
     * <p>
     * Callback object is notified through scriptWorkerCallbackSequenceStarted(String)
     * and scriptWorkerCallbackSequenceTerminated(String, ESIMPatchScriptSequenceResult)
     *
     * @param scriptSequence ESIMPatchScriptSequence to be run
     * @return next sequence name
     * @throws ESIMPatchScriptException error from parsing or responses matching
     */
    private String executeScriptSequence(ESIMPatchScriptSequence scriptSequence) throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeScriptSequence()");

        _logPatcher.writeInfo(String.format("[SCRIPT] ---  Sequence '%s' ----", scriptSequence.getSequenceName()));

        // calling back callback object
        _patchScriptWorkerCallback.scriptWorkerCallbackSequenceStarted(scriptSequence.getSequenceName());

        // get commands List from sequence
        List<IESIMPatchScriptCommand> patchScriptCommandList = scriptSequence.getSequenceCommandList();

        // verdict
        ESIMPatchScriptCommandResult resultCommand = ESIMPatchScriptCommandResult.UNKNOWN;
        ESIMPatchScriptSequenceResult scriptSequenceResult = ESIMPatchScriptSequenceResult.UNKNOWN;

        // execute commands list
        for (IESIMPatchScriptCommand patchScriptCommand : patchScriptCommandList) {
            resultCommand = executeCommand(patchScriptCommand);

            // The first command that is not SUCCESS stops the sequence, and the remaining commands
            // are skipped.
            if (resultCommand != ESIMPatchScriptCommandResult.SUCCESS)
                break;
        }

        // returned next sequence depending on result :
        // if result success then returned next sequence called "onSuccess" else "onError"
        String nextScriptSequence = null;
        String attributeForNextSequenceSelection = null;

        // A verdict left at UNKNOWN, from an empty command list or an unrecognised command type,
        // selects neither onSuccess nor onError and reports UNKNOWN. The sequence loop then ends
        // after this sequence.
        switch (resultCommand) {
            case SUCCESS:
                _logPatcher.writeDebug("Using 'OnSuccess' sequence name");

                attributeForNextSequenceSelection = "onSuccess";
                nextScriptSequence = scriptSequence.getOnSuccessSequenceName();
                scriptSequenceResult = ESIMPatchScriptSequenceResult.SUCCESS;
                break;
            case FAILED:
                _logPatcher.writeDebug("using 'OnError' sequence name");

                attributeForNextSequenceSelection = "onError";
                nextScriptSequence = scriptSequence.getOnErrorSequenceName();
                scriptSequenceResult = ESIMPatchScriptSequenceResult.FAILED;
                break;
            default:
                _logPatcher.writeWarning("Incorrect result command");
                break;
        }

        if (nextScriptSequence != null)
            _logPatcher.writeDebug(String.format("[SCRIPT] next sequence ('%s' used) => '%s'", attributeForNextSequenceSelection, nextScriptSequence));
        else
            _logPatcher.writeDebug("[SCRIPT] No next sequence defined");

        // calling back callback object
        _patchScriptWorkerCallback.scriptWorkerCallbackSequenceTerminated(scriptSequence.getSequenceName(), scriptSequenceResult);

        return nextScriptSequence;
    }

    /**
     * execute switch command
     * <p>
     * Create connection with external APDU SE (AID off eSIMPatchScript file.)
     * <br/>executeSwitchCommandOpen() or <br/>
     * Tranmit APDU to external APDU SE (APDU-C from eSIMPatchScript file.)
     * <br/>executeSwitchCommandTransmitApdu()
     * <p>
     * And get next sequence name selected
     *
     * @param scriptSwitchCommand ESIMPatchScriptSwitchCommand to be run
     */
    private String executeSwitchCommand(IESIMPatchScriptSwitchCommand scriptSwitchCommand) throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeSwitchCommand()");

        // commandStarted stays false when the switch command is null or of another type, and the
        // finally block then reports ERROR. Once a known type is dispatched, MATCH or NOT_MATCH is
        // reported by whether a name was found, even if the command threw, and even if it threw
        // before its own Started callback.
        boolean commandStarted = false;
        String switchToSequenceName = null;

        try {
            // execute 'open' command (if defined)
            // if command exist and success, then check response
            if (scriptSwitchCommand instanceof ESIMPatchScriptSwitchCommandOpen) {
                commandStarted = true;
                switchToSequenceName = executeSwitchCommandOpen((ESIMPatchScriptSwitchCommandOpen) scriptSwitchCommand);
            }

            // execute 'transmitApdu' command (if defined)
            // if command exist and success, then check response
            if (scriptSwitchCommand instanceof ESIMPatchScriptSwitchCommandTransmitApdu) {
                commandStarted = true;
                switchToSequenceName = executeSwitchCommandTransmitApdu((ESIMPatchScriptSwitchCommandTransmitApdu) scriptSwitchCommand);
            }

            if (switchToSequenceName == null) {
                _logPatcher.writeWarning("No matching response. Script stopped during init step.");
            }
        } finally {
            // calling back callback object
            if (commandStarted)
                _patchScriptWorkerCallback.scriptWorkerCallbackSwitchCommandTerminated((switchToSequenceName != null) ? ESIMPatchScriptSwitchCommandResult.MATCH : ESIMPatchScriptSwitchCommandResult.NOT_MATCH);
            else
                _patchScriptWorkerCallback.scriptWorkerCallbackSwitchCommandTerminated(ESIMPatchScriptSwitchCommandResult.ERROR);
        }

        return switchToSequenceName;
    }

    /**
     * execute open connection to targeted AID (SE2). return nextSequence defined by <switch-command> block.
     * @param scriptSwitchCommandOpen ESIMPatchScriptSwitchCommandOpen
     * @return next sequence name
     * @throws ESIMPatchScriptWorkerException execution exception of open connection
     * @throws SEMediaException unable to close properly seMedia object in case of errors
     */
    private String executeSwitchCommandOpen(ESIMPatchScriptSwitchCommandOpen scriptSwitchCommandOpen) throws ESIMPatchScriptWorkerException, SEMediaException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeSwitchCommandOpen()");

        String response;
        String switchToSequenceName = null;

        try {
            // ensure that connection is closed before opening new one
            if (_patchScriptSmartCard.isConnected()) {
                _logPatcher.writeDebug("[SCRIPT] >>> Closing opened connection (before opening another)");
                _patchScriptSmartCard.closeConnection();
            }

            // calling back callback object
            _patchScriptWorkerCallback.scriptWorkerCallbackSwitchCommandStarted("Switch open", scriptSwitchCommandOpen.getDescription());

            String aid = scriptSwitchCommandOpen.getAID();
            _logPatcher.writeDebug(String.format("[SCRIPT] >>> Opening connection with '%s' AID ", aid));
            response = _patchScriptSmartCard.openConnection(aid);
        }
        catch (Exception exception) {
            _logPatcher.writeWarning("[SCRIPT] >>> Exception when opening connection : " + exception.getMessage());
            // Every failure while closing or opening, reader errors included, becomes a worker
            // exception. The init part turns it into NOT_SWITCH_TO_SEQUENCE instead of aborting
            // the script.
            throw new ESIMPatchScriptWorkerException("Exception detected when executing SwitchCommandOpen");
        }

        // A null response is treated as an error, not as a non-match, so it reaches the init part
        // as a worker exception.
        if (response == null) {
            throw new ESIMPatchScriptWorkerException("Invalid response when executing SwitchCommandOpen");
        }

        _logPatcher.writeDebug(String.format("[SCRIPT] >>> Connection response : %s", response));

        _logPatcher.writeVerbose(String.format("openConnection() return '%s'", response));

        // switch command "open"
        List<ESIMPatchScriptSwitchCommandResponse> switchCommandResponseList = scriptSwitchCommandOpen.getResponseList();
        _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "Checking with %d responses registered : ", switchCommandResponseList.size()));

        // Responses are tried in list order and the first match wins. Later entries that would
        // also match are ignored. An empty list gives null, reported as NOT_MATCH.
        for (ESIMPatchScriptSwitchCommandResponse switchCommandResponse : switchCommandResponseList) {
            _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "Checking with '%s' response ... ", switchCommandResponse.getResponseExpected()));

            if (isResponseMatching(response, switchCommandResponse.getResponseExpected())) {
                _logPatcher.writeDebug(String.format(Locale.ENGLISH, "matching response => switch to sequence '%s'", switchCommandResponse.getOnMatchSequence()));
                switchToSequenceName = switchCommandResponse.getOnMatchSequence();

                break;
            }
        }
        return switchToSequenceName;
    }

    private String executeSwitchCommandTransmitApdu(ESIMPatchScriptSwitchCommandTransmitApdu scriptSwitchCommandTransmitApdu) throws ESIMPatchScriptWorkerException, SEMediaException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeSwitchCommandTransmitApdu()");

        String switchToSequenceName = null;

        // calling back callback object
        _patchScriptWorkerCallback.scriptWorkerCallbackSwitchCommandStarted("Switch transmitApdu", scriptSwitchCommandTransmitApdu.getDescription());

        // transmitApdu is not wrapped here, unlike the open variant, so its exceptions leave the
        // init part directly.
        String apduCommand = scriptSwitchCommandTransmitApdu.getApduCommand();
        _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-C : %s", apduCommand));

        // Send APDU command (waiting for APDU response)
        String response = _patchScriptSmartCard.transmitApdu(apduCommand);

        // As in the open variant, a null response is an error that the init part handles as no
        // switch.
        if (response == null) {
            throw new ESIMPatchScriptWorkerException("Invalid response when executing SwitchCommandTransmitApdu");
        }

        _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-R : %s", response));

        // if R-APDU matches the one described in XML script then switch to expected sequence
        boolean responseMatch = false;
        List<ESIMPatchScriptSwitchCommandResponse> switchCommandResponseList = scriptSwitchCommandTransmitApdu.getResponseList();

        // Same first-match-wins rule as the open variant.
        for (ESIMPatchScriptSwitchCommandResponse switchCommandResponse : switchCommandResponseList) {
            if (isResponseMatching(response, switchCommandResponse.getResponseExpected())) {
                switchToSequenceName = switchCommandResponse.getOnMatchSequence();
                responseMatch = true;

                break;
            }
        }

        if (!responseMatch)
            _logPatcher.writeWarning("No matching response for <switch-transmit> command");

        return switchToSequenceName;
    }

    /**
     * execute a command from script
     * <p>
     * call specifics method, depending type of command.<br/>
     * Get result of commands (ESIMPatchScriptCommandDelay, Open, Close, TransmitApdu)<br/>
     * Notify callback object : scriptWorkerCallbackCommandStarted() and scriptWorkerCallbackCommandTerminated().<br/>
     * The last one delivers verdict, ie, the result of command<br/>
     *
     * @param scriptCommand IESIMPatchScriptCommand to be run
     * @return ESIMPatchScriptCommandResult SUCCESS, FAILED
     */
    private ESIMPatchScriptCommandResult executeCommand(IESIMPatchScriptCommand scriptCommand) throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommand(...)");

        // True only for the four known command types. It decides whether the finally block reports
        // the verdict or FAILED.
        boolean isCommandExecuted = false;
        ESIMPatchScriptCommandResult verdictCommand = ESIMPatchScriptCommandResult.UNKNOWN;

        _logPatcher.writeDebug("[SCRIPT] ---  Command ----");
        _logPatcher.writeDebug("[SCRIPT] Description: " + scriptCommand.getDescription());

        try {
            // executing command according to type ( delay, open, close, transmit apdu )
            if (scriptCommand instanceof ESIMPatchScriptCommandDelay) {
                _logPatcher.writeDebug("[SCRIPT] Delay command ... ");

                isCommandExecuted = true;
                verdictCommand = executeCommandDelay((ESIMPatchScriptCommandDelay) scriptCommand);
            } else if (scriptCommand instanceof ESIMPatchScriptCommandOpen) {
                _logPatcher.writeDebug("[SCRIPT] Open command ... ");

                isCommandExecuted = true;
                verdictCommand = executeCommandOpen((ESIMPatchScriptCommandOpen) scriptCommand);
            } else if (scriptCommand instanceof ESIMPatchScriptCommandClose) {
                _logPatcher.writeDebug("[SCRIPT] Close command ... ");

                isCommandExecuted = true;
                verdictCommand = executeCommandClose((ESIMPatchScriptCommandClose) scriptCommand);
            } else if (scriptCommand instanceof ESIMPatchScriptCommandTransmitApdu) {
                _logPatcher.writeDebug("[SCRIPT] TransmitApdu command ... ");

                isCommandExecuted = true;
                verdictCommand = executeCommandTransmitApdu((ESIMPatchScriptCommandTransmitApdu) scriptCommand);
            }

            if (isCommandExecuted) {
                _logPatcher.writeDebug("[SCRIPT] Verdict : " + verdictCommand);
            } else {
                _logPatcher.writeWarning("[SCRIPT] command not executed");
            }
        } catch (ESIMPatchScriptException esimPatchScriptException) {
            _logPatcher.writeError("[ESIMPatchScriptWorker] executeCommand(...) => ESIMPatchScriptException : " + esimPatchScriptException.getMessage());

            // Reader errors (SEMediaException) abort the script. Any other command error,
            // including a worker exception or an interrupted delay, becomes FAILED, so a sequence
            // continues with its onError branch.
            if (esimPatchScriptException instanceof SEMediaException) {
                // throwing exception (reader error)
                throw esimPatchScriptException;
            } else {
                // return failed state because it is a simple command error
                verdictCommand = ESIMPatchScriptCommandResult.FAILED;
            }

        } finally {
            // Notify callback object about the result
            if (isCommandExecuted) {
                // Also runs when a reader error is rethrown. In that case the verdict is still
                // UNKNOWN because the assignment never completed.
                _patchScriptWorkerCallback.scriptWorkerCallbackCommandTerminated(verdictCommand);
            } else {
                // An unrecognised command type never sent a Started callback but is reported here
                // as FAILED, while the method itself returns UNKNOWN.
                _patchScriptWorkerCallback.scriptWorkerCallbackCommandTerminated(ESIMPatchScriptCommandResult.FAILED);
            }

        }

        return verdictCommand;
    }

    /**
     * Command "Open"
     * <p>
     * 1. Close previous connection if another is opened.<br/>
     * 2. Open connection with targeted AID.<br/>
     * 3. Compare obtained response with expected one.<br/>
     *
     * @param scriptCommandOpen ISEMedia open command :  AID + expected response
     * @return ESIMPatchScriptCommandResult verdict command (SUCCESS or FAILED)
     * @throws ESIMPatchScriptException for open error
     */
    private ESIMPatchScriptCommandResult executeCommandOpen(ESIMPatchScriptCommandOpen scriptCommandOpen) throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommandOpen(...)");

        // initialize verdict to failed, then only match => success
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.FAILED;

        // Ensure that connection is closed before opening new one.
        // Note that this is an optimized step (because not done by script). In some case, card do not answer correctly to another
        // open channel command if a channel is already opened.
        if (_patchScriptSmartCard.isConnected()) {
            // A close failure here throws before the Started callback, yet executeCommand still
            // sends Terminated.
            _logPatcher.writeDebug("[SCRIPT] >>> Closing opened connection (before opening another)");

            // closing opened connection
            _patchScriptSmartCard.closeConnection();
        }

        // calling back callback object
        _patchScriptWorkerCallback.scriptWorkerCallbackCommandStarted("Open", scriptCommandOpen.getDescription());

        // opening connection
        String aid = scriptCommandOpen.getAID();
        _logPatcher.writeDebug(String.format("[SCRIPT] >>> Opening connection with '%s' AID ", aid));

        // Exceptions from opening propagate to executeCommand, which aborts on SEMediaException
        // and otherwise reports FAILED.
        String connectionResponse = _patchScriptSmartCard.openConnection(aid);

        _logPatcher.writeDebug(String.format("[SCRIPT] >>> Connection response : %s", connectionResponse));

        // checking with expected response
        String expectedResponse = scriptCommandOpen.getExpectedResponse();
        _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> Expected response : %s", expectedResponse));

        if (isResponseMatching(connectionResponse, expectedResponse)) {
            _logPatcher.writeVerbose("Response received matching with expected response");
            verdict = ESIMPatchScriptCommandResult.SUCCESS;
        } else {
            _logPatcher.writeVerbose("Response received do not match with expected response");
        }
        return verdict;
    }

    /**
     * Command "Close"
     * <p>
     * close connection.
     *
     * @param scriptCommandClose ISEMedia close command :  close connection.
     * @return ESIMPatchScriptCommandResult verdict command, SUCCESS ever
     * @throws ESIMPatchScriptException for close error
     */
    private ESIMPatchScriptCommandResult executeCommandClose(ESIMPatchScriptCommandClose scriptCommandClose) throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommandClose(...)");

        _logPatcher.writeDebug("[SCRIPT] >>> Closing connection");

        // calling back callback object
        _patchScriptWorkerCallback.scriptWorkerCallbackCommandStarted("Close", scriptCommandClose.getDescription());

        // closing connection (throws exception if error detected)
        _patchScriptSmartCard.closeConnection();

        // verdict is success, errors are reported through exception
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.SUCCESS;

        // close command can not failed => check exception
        _logPatcher.writeDebug("[SCRIPT] >>> connection closed");

        // Always SUCCESS when reached, because a close failure arrives as an exception instead.
        return verdict;
    }

    /**
     * Command "Delay"
     *
     * @param scriptCommandDelay Delay command to execute at script level :
     *                           delay duration in ms
     * @return verdict command
     * @throws ESIMPatchScriptException for delay error
     */
    private ESIMPatchScriptCommandResult executeCommandDelay(ESIMPatchScriptCommandDelay scriptCommandDelay) throws ESIMPatchScriptException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommandDelay(...)");

        ESIMPatchScriptCommandResult result = ESIMPatchScriptCommandResult.FAILED;

        try {
            // calling back callback object
            _patchScriptWorkerCallback.scriptWorkerCallbackCommandStarted("Delay", scriptCommandDelay.getDescription());

            int duration = scriptCommandDelay.getDuration();
            _logPatcher.writeDebug("Do a delay of '" + duration + "' ms");
            // Duration is in milliseconds, and 0 adds no wait. A negative value makes Thread.sleep
            // throw IllegalArgumentException, which is unchecked and not caught in this class.
            Thread.sleep(duration);

            // delay command can not failed, so verdict is success
            ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.SUCCESS;

            result = verdict;
        } catch (InterruptedException interruptedException) {
            // An interrupt becomes a plain ESIMPatchScriptException, which executeCommand turns
            // into FAILED rather than aborting.
            throw new ESIMPatchScriptException("Unable to execute correctly Delay command : " + interruptedException.getMessage(), interruptedException);
        }

        return result;
    }

    /**
     * Command "TransmitApdu"
     * <p>
     * Send APDU-C, get APDU-R, check it with expected one.<br/>
     * Repeated loop counter times, stop at first mismatch.
     *
     * @param scriptCommandTransmitApdu ISEMedia transmit APDU command :  APDU-C + expected APDU-R
     * @return SUCCESS or FAILED
     */
    private ESIMPatchScriptCommandResult executeCommandTransmitApdu(ESIMPatchScriptCommandTransmitApdu scriptCommandTransmitApdu) throws SEMediaException {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommandTransmitApdu(...)");

        // Starting at FAILED means a loop counter of 0 or less sends nothing and fails.
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.FAILED;

        // calling back callback object
        _patchScriptWorkerCallback.scriptWorkerCallbackCommandStarted("TransmitApdu", scriptCommandTransmitApdu.getDescription());

        String apduCommand = scriptCommandTransmitApdu.getApduCommand();
        int loopCounter = scriptCommandTransmitApdu.getLoopCounter();
        String expectedApduResponse = scriptCommandTransmitApdu.getExpectedApduResponse();


        // Every pass must match. With loopCounter 3, the APDU is sent up to 3 times, and SUCCESS
        // needs all three responses to match.
        for (int i = 1; i <= loopCounter; i++) {

            // loop counter
            if (loopCounter > 1)
                _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "loop %d/%d", i, loopCounter));


            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-C : %s", apduCommand));

            // Send APDU command (waiting for APDU response)
            String apduResponse = _patchScriptSmartCard.transmitApdu(apduCommand);

            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-R : %s", apduResponse));

            // Compare expected APDU-R with given APDU-R
            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> Expected APDU-R : %s", expectedApduResponse));

            if (isResponseMatching(apduResponse, expectedApduResponse)) {
                _logPatcher.writeVerbose("APDU-R received matching with expected APDU-R");
                verdict = ESIMPatchScriptCommandResult.SUCCESS;
            } else {
                // The byte count assumes a hex string of two characters per byte, so "ABCD" logs
                // as 2 bytes.
                _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "APDU-R received do not match with expected APDU-R (%d bytes => %s)", expectedApduResponse.length() / 2, expectedApduResponse));
                verdict = ESIMPatchScriptCommandResult.FAILED;
                break;
            }
        }
        return verdict;
    }

    /**
     * get ESIMPatchScriptSequence from ESIMPatchScript
     *
     * @param sequenceName name of sequence
     * @return ESIMPatchScriptSequence, or null if not found
     */
    private ESIMPatchScriptSequence getScriptSequence(String sequenceName) {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] getScriptSequence(...)");

        ESIMPatchScriptSequence scriptSequence = null;

        List<ESIMPatchScriptSequence> patchScriptSequenceList = _patchScript.getPatchScriptSequenceList();
        for (ESIMPatchScriptSequence patchScriptSequence : patchScriptSequenceList) {
            // compareTo == 0 means exact, case-sensitive equality. With duplicate names, the first
            // sequence in the list is used, and no match returns null.
            if (patchScriptSequence.getSequenceName().compareTo(sequenceName) == 0) {
                scriptSequence = patchScriptSequence;
                break;
            }
        }
        return scriptSequence;
    }

    /**
     * matching response
     * @param response real response obtained
     * @param expectedResponse expected response.
     * @return true : response matched, else false
     */
    private boolean isResponseMatching(String response, String expectedResponse) {
        return _patchScriptCommandResponseMatcher.isMatching(response, expectedResponse);
    }
}
