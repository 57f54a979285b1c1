/*
 * Runs a loaded patch script against a connection, reporting progress to a callback and a log
 * sink. startScript checks its arguments and stores them in the shared fields, then calls
 * executeScript2. executeScript2 sets the run limit, runs the init block through
 * executeScriptInitPart2 and, if that block's switch command picks a name, hands it to
 * executeScriptSequence2. Sequences are looked up by name and run command by command through
 * executeCommand2, which dispatches on the command's runtime type; each sequence's outcome gives
 * the next name until none is given or a sequence reaches the limit. Switch commands open a
 * connection or send an APDU and take the next name from the first matching expected response. The
 * fields hold one run's state, so overlapping calls on one instance would overwrite each other.
 */
package app.patch.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import app.patch.core.PatchLogSink;
import app.patch.core.transport.BasicConnection;
import app.patch.core.transport.ConnectionBase;
import app.patch.script.error.Callback;
import app.patch.script.error.CommitResult;
import app.patch.script.error.MatchResult;
import app.patch.script.error.OperationStatus;
import app.patch.script.error.SequenceSwitch;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ScriptWorker {
    /**
     * These four fields are set by startScript after its null checks and reset to null in its
     * finally block. The methods below dereference them without checks, so they need a run in
     * progress.
     */
    public PatchDescriptor script = null;
    public PatchLogSink logger = null;
    public Callback callback = null;
    public ConnectionBase media = null;
    /**
     * Per-sequence run limit checked in executeScriptSequence2; executeScript2 overwrites it at
     * the start of each run, either from settings.retries or with 3.
     */
    public int maxExecutionSequence = 3;
    /**
     * Names of sequences in the order they ran, with "<init>" first when the init block had
     * commands; a name appears once per run of it. startScript clears it at the start but not at
     * the end, so the list stays readable after a run.
     */
    public List<String> executedSequences = new ArrayList<>();
    /**
     * Decides whether a received response fits an expected pattern; used by the open and transmit
     * steps, both as plain commands and as switch commands.
     */
    public PatternMatcher responseMatcher = new PatternMatcher();

    /**
     * Runs sequences one after another starting from p_sequenceCh, each picked by the outcome of
     * the previous one, until a sequence names no follow-up. A null start name does nothing. It
     * throws when a name has no sequence or when a sequence would run more than
     * maxExecutionSequence times in this call.
     */
    public final void executeScriptSequence2(String p_sequenceCh) throws ESIMPatchScriptException {
        logger.log(2, "[ESIMPatchScriptWorker] executeScriptSequencePart()");
        if (p_sequenceCh != null) {
            // Run count per sequence name, local to this call. Example with limit 3 and a sequence
            // A whose success follow-up is A: the counts go 1, 2, 3, then the fourth lookup finds
            // 3 and the loop breaks to the exception below.
            HashMap<String, Integer> sequencePart = new HashMap();
            String sequenceName = p_sequenceCh;
            logger.log(3, String.format("Starting with sequence '%s'", new Object[]{sequenceName}));
            while (true) {
                int i = 0;
                // A name not yet run counts as zero.
                if (sequencePart.containsKey(sequenceName)) {
                    i = ((Integer) sequencePart.get(sequenceName)).intValue();
                }
                // The lookup comes before the limit check, so an unknown name throws the not-found
                // exception even after other sequences have run.
                Module sequence = getScriptSequence2(sequenceName);
                String next = null;
                if (sequence != null) {
                    // With a limit of 0 or less, the first sequence already breaks out and nothing
                    // runs.
                    if (i >= this.maxExecutionSequence) {
                        break;
                    }
                    // Recorded before its commands run, so a sequence that throws part way still
                    // appears in executedSequences.
                    this.executedSequences.add(sequenceName);
                    logger.log(2, "[ESIMPatchScriptWorker] executeScriptSequence()");
                    logger.log(4, String.format("[SCRIPT] ---  Sequence '%s' ----", new Object[]{sequence.name}));
                    this.callback.onSequenceStarted(sequence.name);
                    List<Identifiable> commands = sequence.items;
                    OperationStatus status = OperationStatus.UNKNOWN;
                    CommitResult current = CommitResult.UNKNOWN;
                    // Commands run in list order and stop at the first verdict other than SUCCESS,
                    // so later commands are skipped and current holds the verdict that picks the
                    // follow-up.
                    for (Identifiable command : commands) {
                        current = executeCommand2(command);
                        if (current != CommitResult.SUCCESS) {
                            break;
                        }
                    }
                    String used = null;
                    // Only SUCCESS and FAILED pick a follow-up: SUCCESS takes getVersion() and
                    // FAILED takes getDescription(). An empty command list leaves current at
                    // UNKNOWN, as does an unrecognised command. Then next stays null, UNKNOWN is
                    // reported and the script ends normally.
                    switch (current) {
                        case SUCCESS:
                            logger.log(3, "Using 'OnSuccess' sequence name");
                            used = "onSuccess";
                            next = sequence.getVersion();
                            status = OperationStatus.SUCCESS;
                            break;
                        case FAILED:
                            logger.log(3, "using 'OnError' sequence name");
                            used = "onError";
                            next = sequence.getDescription();
                            status = OperationStatus.FAILED;
                            break;
                        default:
                            logger.log(5, "Incorrect result command");
                            break;
                    }
                    if (next != null) {
                        logger.log(3, String.format("[SCRIPT] next sequence ('%s' used) => '%s'", new Object[]{used, next}));
                    } else {
                        logger.log(3, "[SCRIPT] No next sequence defined");
                    }
                    // Reached only when no command threw; a rethrown exception skips this callback
                    // and the count update and leaves the method.
                    this.callback.onSequenceTerminated(sequence.name, status);
                    i++;
                    // Keyed by sequence.name, which equals sequenceName because getScriptSequence2
                    // matches names exactly.
                    sequencePart.put(sequence.name, Integer.valueOf(i));
                    logger.log(2, "Dump sequence usage :");
                    // The per-sequence dump is written only for fewer than 15 distinct names,
                    // which bounds the log output of each pass.
                    if (sequencePart.size() < 15) {
                        for (String seq : sequencePart.keySet()) {
                            logger.log(2, String.format(Locale.ENGLISH, "sequence <%s> runned %d time(s)", new Object[]{seq, sequencePart.get(seq)}));
                        }
                    } else {
                        logger.log(2, new StringBuilder("too many sequence (").append(sequencePart.size()).append(") => dump aborted").toString());
                    }
                    // The follow-up name feeds the next loop pass; a null ends the method
                    // normally.
                    sequenceName = next;
                    if (sequenceName == null) {
                        logger.log(3, "Script execution terminated (No next sequence)");
                        return;
                    }
                } else {
                    throw new ESIMPatchScriptException("Unable to found sequence '" + sequenceName + "'");
                }
            }
            // Reached only through the break above, when the sequence named by sequenceName has
            // used up its runs.
            throw new ESIMPatchScriptException("Sequence '" + sequenceName + "' executed too many time");
        }
    }

    /**
     * Runs the init block (script.error) and then its switch command (source), returning the
     * sequence name the switch picked or null. The init commands stop at the first verdict other
     * than SUCCESS.
     */
    public final String executeScriptInitPart2() throws ESIMPatchScriptException {
        logger.log(2, "[ESIMPatchScriptWorker] executeScriptInitPart()");
        String next = null;
        CommitResult current = CommitResult.UNKNOWN;
        ScriptBlock initPart = this.script.error;
        this.callback.onInitSequenceStarted();
        SequenceSwitch sequenceResult = SequenceSwitch.UNKNOWN;
        logger.log(4, "[SCRIPT] running <init> sequence ... ");
        try {
            List<Identifiable> initCommands = initPart.items;
            // A null command list and an empty one both leave current at UNKNOWN, so the switch
            // command still runs; only a non-null list logs a count, and only a non-empty one adds
            // "<init>".
            if (initCommands != null) {
                logger.log(3, "Count init <command>  =" + initCommands.size());
                if (initCommands.size() > 0) {
                    this.executedSequences.add("<init>");
                    Iterator it = initCommands.iterator();
                    while (it.hasNext()) {
                        current = executeCommand2((Identifiable) it.next());
                        if (current != CommitResult.SUCCESS) {
                            break;
                        }
                    }
                }
            } else {
                logger.log(3, "No init <command> present");
            }
            // Only a FAILED verdict skips the switch command; SUCCESS and UNKNOWN (no commands, or
            // an unrecognised command that stopped the loop) both let it run.
            if (current != CommitResult.FAILED) {
                logger.log(3, "Running switch-command ...");
                next = executeSwitchCommand2(initPart.source);
            }
            // next is null either when the switch was skipped or when no response matched.
            sequenceResult = next != null ? SequenceSwitch.SWITCH_TO_SEQUENCE : SequenceSwitch.NOT_SWITCH_TO_SEQUENCE;
        } catch (PatchLoadException e) {
            logger.log(5, "[ESIMPatchScriptWorker] executeScriptInitPart() => ESIMPatchScriptWorkerException : " + e.getMessage());
            sequenceResult = SequenceSwitch.NOT_SWITCH_TO_SEQUENCE;
        }
        this.callback.onInitSequenceTerminated(sequenceResult);
        return next;
    }

    /**
     * Checks that media is connected, sets the run limit, runs init and then the chosen sequences.
     * The finally block closes the connection whenever media.closed is true, even after an
     * exception, and a BasicConnection raised while closing is only logged, so it does not replace
     * the exception that ended the run.
     */
    public final void executeScript2() throws ESIMPatchScriptException {
        logger.log(2, "[ESIMPatchScriptWorker] executeScript()");
        // Checked before the try, so a media that is not connected throws without the cleanup in
        // finally.
        if (!this.media.connected) {
            throw new ESIMPatchScriptException("Reader not initialized !");
        }
        String sequenceName;
        try {
            logger.log(3, "Reading script context ...");
            if (this.script.settings != null) {
                ScriptContext context = this.script.settings;
                // Script settings replace the default limit of 3; a script without settings gets
                // the default back.
                this.maxExecutionSequence = context.retries;
                logger.log(3, "maxExecutionSequence=" + this.maxExecutionSequence);
            } else {
                this.maxExecutionSequence = 3;
                logger.log(3, "no script context used");
            }
            logger.log(4, "[SCRIPT] Starting execution ...");
            // A null name from init means no switch match, a skipped switch or a failed switch
            // command; in each case no sequence runs and the script still ends normally.
            sequenceName = executeScriptInitPart2();
            if (sequenceName != null) {
                executeScriptSequence2(sequenceName);
            } else {
                logger.log(5, "No sequence called during <init> sequence.");
            }
        } finally {
            logger.log(3, "Do reader cleanup ...");
            try {
                if (this.media.closed) {
                    logger.log(3, "Reader is connected => closing automatically connection ...");
                    this.media.closeConnection();
                }
            } catch (BasicConnection e) {
                logger.log(5, "Unable to close properly Reader : " + e.getMessage());
            }
        }
        // Reached only when nothing above threw.
        logger.log(4, "execution of script terminated normally...");
    }

    /**
     * Runs the switch command by its runtime type: ScriptSection opens a connection and
     * ScriptGroup transmits an APDU. Any other type, or null, runs nothing and returns null.
     */
    public final String executeSwitchCommand2(ScriptNode p_switchSequence) throws BasicConnection, PatchLoadException {
        logger.log(2, "[ESIMPatchScriptWorker] executeSwitchCommand()");
        String nextSequence = null;
        // Set as soon as the switch command type is recognised, even if running it then fails
        boolean commandFound = false;
        try {
            if (p_switchSequence instanceof ScriptSection) {
                commandFound = true;
                nextSequence = executeSwitchCommandOpen2((ScriptSection) p_switchSequence);
            }
            if (p_switchSequence instanceof ScriptGroup) {
                commandFound = true;
                nextSequence = executeSwitchCommandTransmitApdu2((ScriptGroup) p_switchSequence);
            }
            if (nextSequence == null) {
                logger.log(5, "No matching response. Script stopped during init step.");
            }
        } finally {
            // The finally reports the switch verdict even when a handler throws: a recognised type
            // gives MATCH only for a non-null name and NOT_MATCH otherwise, while an unrecognised
            // type gives ERROR.
            if (commandFound) {
                this.callback.onSwitchSequenceTerminated(nextSequence != null ? MatchResult.MATCH : MatchResult.NOT_MATCH);
            } else {
                this.callback.onSwitchSequenceTerminated(MatchResult.ERROR);
            }
        }
        return nextSequence;
    }

    /**
     * Opens a connection to the AID held in name and returns the value of the first action whose
     * name pattern matches the response, or null when none match; the order of the actions
     * therefore sets their priority.
     */
    public final String executeSwitchCommandOpen2(ScriptSection p_switchSequence) throws PatchLoadException {
        logger.log(2, "[ESIMPatchScriptWorker] executeSwitchCommandOpen()");
        String response;
        // Any exception from closing or opening, BasicConnection included, is turned into a
        // PatchLoadException, which executeScriptInitPart2 catches; the original exception is kept
        // only as its logged message.
        try {
            // An existing connection is closed first when media.closed is true;
            // onSwitchSequenceStarted comes after this, so it is not reported if that close
            // throws.
            if (this.media.closed) {
                logger.log(3, "[SCRIPT] >>> Closing opened connection (before opening another)");
                this.media.closeConnection();
            }
            this.callback.onSwitchSequenceStarted("Switch open", p_switchSequence.type);
            String aid = p_switchSequence.name;
            logger.log(3, String.format("[SCRIPT] >>> Opening connection with '%s' AID ", new Object[]{aid}));
            response = this.media.openConnection3(aid);
        } catch (Exception e) {
            logger.log(5, "[SCRIPT] >>> Exception when opening connection : " + e.getMessage());
            throw new PatchLoadException("Exception detected when executing SwitchCommandOpen");
        }
        // A null response is treated as a load error rather than a non-match, so the caller gets
        // an exception instead of null.
        if (response == null) {
            throw new PatchLoadException("Invalid response when executing SwitchCommandOpen");
        }
        logger.log(3, String.format("[SCRIPT] >>> Connection response : %s", new Object[]{response}));
        logger.log(2, String.format("openConnection() return '%s'", new Object[]{response}));
        List<Attribute> expectedResponses = p_switchSequence.actions;
        logger.log(2, String.format(Locale.ENGLISH, "Checking with %d responses registered : ", new Object[]{Integer.valueOf(expectedResponses.size())}));
        for (Attribute expectedResponse : expectedResponses) {
            logger.log(2, String.format(Locale.ENGLISH, "Checking with '%s' response ... ", new Object[]{expectedResponse.name}));
            if (this.responseMatcher.isMatching3(response, expectedResponse.name)) {
                logger.log(3, String.format(Locale.ENGLISH, "matching response => switch to sequence '%s'", new Object[]{expectedResponse.value}));
                return expectedResponse.value;
            }
        }
        return null;
    }

    /**
     * Sends the APDU held in type and returns the value of the first action whose name pattern
     * matches the response, or null. Unlike the open switch, a BasicConnection from transmitApdu3
     * is not wrapped into PatchLoadException here.
     */
    public final String executeSwitchCommandTransmitApdu2(ScriptGroup p_switchSequence) throws BasicConnection, PatchLoadException {
        logger.log(2, "[ESIMPatchScriptWorker] executeSwitchCommandTransmitApdu()");
        this.callback.onSwitchSequenceStarted("Switch transmitApdu", p_switchSequence.name);
        String command = p_switchSequence.type;
        logger.log(3, String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-C : %s", new Object[]{command}));
        String response = this.media.transmitApdu3(command);
        if (response != null) {
            logger.log(3, String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-R : %s", new Object[]{response}));
            List<Attribute> expectedResponses = p_switchSequence.actions;
            for (Attribute expectedResponse : expectedResponses) {
                if (this.responseMatcher.isMatching3(response, expectedResponse.name)) {
                    return expectedResponse.value;
                }
            }
            logger.log(5, "No matching response for <switch-transmit> command");
            return null;
        }
        // Reached only on a null response.
        throw new PatchLoadException("Invalid response when executing SwitchCommandTransmitApdu");
    }

    /**
     * Dispatches one command on its runtime type and returns its verdict. The instanceof checks
     * run in the order shown and the first match wins. An unrecognised type returns UNKNOWN to the
     * caller but is reported to the callback as FAILED.
     */
    public final CommitResult executeCommand2(Identifiable p_command) throws ESIMPatchScriptException {
        logger.log(2, "[ESIMPatchScriptWorker] executeCommand(...)");
        logger.log(3, "[SCRIPT] ---  Command ----");
        logger.log(3, "[SCRIPT] Description: " + p_command.getKey());
        CommitResult result = CommitResult.UNKNOWN;
        // Set as soon as the command type is recognised, even if running it then fails
        boolean commandFound = false;
        try {
            if (p_command instanceof KeyedPayload) {
                logger.log(3, "[SCRIPT] Delay command ... ");
                commandFound = true;
                result = executeCommandDelay2((KeyedPayload) p_command);
            } else if (p_command instanceof NamedValue) {
                logger.log(3, "[SCRIPT] Open command ... ");
                commandFound = true;
                result = executeCommandOpen2((NamedValue) p_command);
            } else if (p_command instanceof NamedKeyValue) {
                logger.log(3, "[SCRIPT] Close command ... ");
                commandFound = true;
                result = executeCommandClose2((NamedKeyValue) p_command);
            } else if (p_command instanceof CommandEntry) {
                logger.log(3, "[SCRIPT] TransmitApdu command ... ");
                commandFound = true;
                result = executeCommandTransmitApdu2((CommandEntry) p_command);
            }
            if (commandFound) {
                logger.log(3, "[SCRIPT] Verdict : " + result);
            } else {
                logger.log(5, "[SCRIPT] command not executed");
            }
        } catch (ESIMPatchScriptException e) {
            logger.log(6, "[ESIMPatchScriptWorker] executeCommand(...) => ESIMPatchScriptException : " + e.getMessage());
            // BasicConnection is passed up unchanged and aborts the whole script. Any other
            // ESIMPatchScriptException from a command becomes a FAILED verdict, so the sequence can branch
            // to its error follow-up.
            if (e instanceof BasicConnection) {
                throw e;
            }
            result = CommitResult.FAILED;
        } finally {
            if (commandFound) {
                this.callback.onCommandTerminated(result);
            } else {
                this.callback.onCommandTerminated(CommitResult.FAILED);
            }
        }
        return result;
    }

    /**
     * Sleeps for index milliseconds and returns SUCCESS; it never returns FAILED, since an
     * interruption is thrown instead.
     */
    public final CommitResult executeCommandDelay2(KeyedPayload p_command) throws ESIMPatchScriptException {
        logger.log(2, "[ESIMPatchScriptWorker] executeCommandDelay(...)");
        CommitResult result = CommitResult.FAILED;
        try {
            this.callback.onCommandStarted("Delay", p_command.key);
            int delay = p_command.index;
            logger.log(3, "Do a delay of '" + delay + "' ms");
            // A negative delay makes Thread.sleep throw IllegalArgumentException. That is not a
            // ESIMPatchScriptException, so it escapes executeCommand2 without a FAILED verdict. An
            // interruption becomes a ESIMPatchScriptException and therefore FAILED.
            Thread.sleep(delay);
            result = CommitResult.SUCCESS;
            return result;
        } catch (InterruptedException e) {
            throw new ESIMPatchScriptException("Unable to execute correctly Delay command : " + e.getMessage(), e);
        }
    }

    /**
     * Opens a connection to the AID in value and returns SUCCESS only when the response matches
     * the pattern in type, otherwise FAILED. An existing connection is closed first when
     * media.closed is true. Exceptions from closing or opening are not caught here, so
     * executeCommand2 decides whether they become FAILED or end the script.
     */
    public final CommitResult executeCommandOpen2(NamedValue p_command) throws BasicConnection {
        logger.log(2, "[ESIMPatchScriptWorker] executeCommandOpen(...)");
        CommitResult result = CommitResult.FAILED;
        if (this.media.closed) {
            logger.log(3, "[SCRIPT] >>> Closing opened connection (before opening another)");
            this.media.closeConnection();
        }
        this.callback.onCommandStarted("Open", p_command.name);
        String aid = p_command.value;
        logger.log(3, String.format("[SCRIPT] >>> Opening connection with '%s' AID ", new Object[]{aid}));
        String response = this.media.openConnection3(aid);
        logger.log(3, String.format("[SCRIPT] >>> Connection response : %s", new Object[]{response}));
        String expected = p_command.type;
        logger.log(3, String.format(Locale.ENGLISH, "[SCRIPT] >>> Expected response : %s", new Object[]{expected}));
        if (this.responseMatcher.isMatching3(response, expected)) {
            logger.log(2, "Response received matching with expected response");
            result = CommitResult.SUCCESS;
        } else {
            logger.log(2, "Response received do not match with expected response");
        }
        return result;
    }

    /**
     * Closes the connection without checking media.closed and returns SUCCESS whenever
     * closeConnection returns; a BasicConnection from it reaches executeCommand2, which rethrows
     * it.
     */
    public final CommitResult executeCommandClose2(NamedKeyValue p_command) throws BasicConnection {
        logger.log(2, "[ESIMPatchScriptWorker] executeCommandClose(...)");
        CommitResult result = CommitResult.UNKNOWN;
        logger.log(3, "[SCRIPT] >>> Closing connection");
        this.callback.onCommandStarted("Close", p_command.name);
        this.media.closeConnection();
        result = CommitResult.SUCCESS;
        logger.log(3, "[SCRIPT] >>> connection closed");
        return result;
    }

    /**
     * Sends the APDU in value up to priority times and requires every response to match the
     * pattern in type. Example with priority 3: matches on sends 1 and 2 and a mismatch on send 3
     * give FAILED, while three matches give SUCCESS. A priority of 0 or less sends nothing and
     * returns the initial FAILED.
     */
    public final CommitResult executeCommandTransmitApdu2(CommandEntry p_command) throws BasicConnection {
        logger.log(2, "[ESIMPatchScriptWorker] executeCommandTransmitApdu(...)");
        CommitResult result = CommitResult.FAILED;
        this.callback.onCommandStarted("TransmitApdu", p_command.name);
        String command = p_command.value;
        int maxCount = p_command.priority;
        String expectedResponse = p_command.type;
        for (int s = 1; s <= maxCount; s++) {
            // The loop counter is logged only when there is more than one send.
            if (maxCount > 1) {
                logger.log(2, String.format(Locale.ENGLISH, "loop %d/%d", new Object[]{Integer.valueOf(s), Integer.valueOf(maxCount)}));
            }
            logger.log(3, String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-C : %s", new Object[]{command}));
            String response = this.media.transmitApdu3(command);
            logger.log(3, String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-R : %s", new Object[]{response}));
            logger.log(3, String.format(Locale.ENGLISH, "[SCRIPT] >>> Expected APDU-R : %s", new Object[]{expectedResponse}));
            if (this.responseMatcher.isMatching3(response, expectedResponse)) {
                logger.log(2, "APDU-R received matching with expected APDU-R");
                result = CommitResult.SUCCESS;
            } else {
                // The byte count is half the character length, so an expected value of 4
                // characters logs as 2 bytes.
                logger.log(2, String.format(Locale.ENGLISH, "APDU-R received do not match with expected APDU-R (%d bytes => %s)", new Object[]{Integer.valueOf(expectedResponse.length() / 2), expectedResponse}));
                result = CommitResult.FAILED;
                // The first mismatch ends the loop, so no further APDUs are sent.
                break;
            }
        }
        return result;
    }

    /**
     * Linear search of getUpdateTypes() for the first module whose name equals p_seqName exactly,
     * case included. Returns null when none does, which executeScriptSequence2 turns into an
     * exception.
     */
    private Module getScriptSequence2(String p_seqName) throws ESIMPatchScriptException {
        logger.log(2, "[ESIMPatchScriptWorker] getScriptSequence(...)");
        Module scriptSequence = null;
        Iterator it = this.script.getUpdateTypes().iterator();
        while (it.hasNext()) {
            Module seq = (Module) it.next();
            if (seq.name.compareTo(p_seqName) == 0) {
                scriptSequence = seq;
                break;
            }
        }
        return scriptSequence;
    }

    /**
     * Validates the four components, stores them in the fields and runs the script. A
     * PatchLoadException is rethrown as it is; any other ESIMPatchScriptException is wrapped in a
     * new PatchLoadException with the original as its cause.
     */
    public void startScript(PatchDescriptor p_script, ConnectionBase p_media, PatchLogSink p_logger, Callback p_callback) throws PatchLoadException {

        // Checking parameters
        if (p_logger == null) {
            throw new PatchLoadException("ILogPatcher component is null");
        }
        // logger is stored before the other checks so the start can be logged; if a later check
        // throws, this logger stays set while script, callback and media keep their previous
        // values.
        logger = p_logger;
        logger.log(3, "[ESIMPatchScriptWorker] executeScript(...)");
        if (p_script == null) {
            throw new PatchLoadException("ESIMPatchScript component is null");
        }
        if (p_callback == null) {
            throw new PatchLoadException("IESIMPatchScriptWorkerCallback component is null");
        }
        if (p_media == null) {
            throw new PatchLoadException("ISEMedia component is null");
        }
        script = p_script;
        logger = p_logger;
        callback = p_callback;
        media = p_media;
        // Cleared for each run so the list describes only this run.
        executedSequences.clear();
        try {
            // onExecutionStarted and onExecutionTerminated pair up: once the start callback is
            // reached, the finally calls the end callback, also on failure.
            callback.onExecutionStarted();
            executeScript2();
        } catch (PatchLoadException e) {
            logger.log(5, "ESIMXMLPatchScriptWorkerException detected during execution of script: " + e.getMessage());
            throw e;
        } catch (ESIMPatchScriptException e2) {
            logger.log(5, "ESIMXMLPatchScriptException detected during execution of script: " + e2.getMessage());
            throw new PatchLoadException("ESIMXMLPatchScriptException detected during execution of script", e2);
        } finally {
            callback.onExecutionTerminated();
            // The fields are nulled after the end callback; executedSequences and
            // maxExecutionSequence are left as the run set them.
            script = null;
            callback = null;
            media = null;
            logger = null;
        }
    }
}
