package com.welrotec.handsetdev.se.auditscript;

import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.core.semedia.ISEMedia;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AuditScriptExecutor is a component dedicated to execute an audit script through an interface with the SE (using ISEMedia).
 * This component allow to execute several Audit script commands (Open and Transmit are supported).
 * This component must be able to return execution result.
 */
public class AuditScriptExecutor implements IAuditScriptExecutor {
    /**
     * Both fields are set on each call and shared by the private helpers, so one instance must not
     * run two scripts at once.
     */
    private ILogPatcher _logPatcher = null;
    private ISEMedia _seMedia = null;

    /**
     * Execute audit script
     * <p><b>Note :</b> SEMedia passed in parameter must have been initialized before </p>
     *
     * @param script   Audit script to execute
     * @param seMedia  Terminal object to use to access to the SE
     * @param logPatcher ILogPatcher component to write logs
     * @return True when Audit script has been successfully executed
     */
    public boolean executeAuditScript(IAuditScript script, ISEMedia seMedia, ILogPatcher logPatcher) throws AuditScriptException {

        // execution returned result
        boolean executionDoneSuccessfully = false;

        // The log patcher is checked first because every later step, including the finally block,
        // writes through it.
        if (logPatcher == null) {
            throw new AuditScriptException("ILogPatcher component is null");
        }
        _logPatcher = logPatcher;


        _logPatcher.writeDebug("executeAuditScript(...)");

        if (seMedia == null) {
            throw new AuditScriptException("ISEMedia component is null");
        }
        _seMedia = seMedia;

        // These checks happen before the try, so a failure here leaves the connection untouched
        // and skips the cleanup.
        if (script == null) {
            throw new AuditScriptException("IAuditScript component is null");
        }


        /* Check that SEMedia component is well initialized */
        if (!seMedia.isInitialized()) {
            throw new AuditScriptException("SEMedia not initialized !");
        }

        // Stays false when the command list is empty, so an empty script reports failure.
        boolean resultScriptCommandExecution = false;

        try {
            _logPatcher.writeInfo("Start Audit script execution");

            // Execute each Audit script command
            List<IAuditScriptCommand> auditScriptCommandList = script.getAuditScriptCommandList();
            if (auditScriptCommandList == null) {
                return resultScriptCommandExecution;
            }
            // Commands run in list order; the first one returning false stops the run, and its
            // false is the overall result.
            for (IAuditScriptCommand command : auditScriptCommandList) {
                if (command instanceof IAuditScriptCommandOpen) {
                    resultScriptCommandExecution = executeAuditScriptCommandOpen((IAuditScriptCommandOpen) command);
                } else if (command instanceof IAuditScriptCommandTransmit) {
                    resultScriptCommandExecution = executeAuditScriptCommandTransmit((IAuditScriptCommandTransmit) command);
                } else {
                    // Any other command type aborts the run; the finally block still closes the
                    // connection.
                    throw new AuditScriptException("Audit script command not supported");
                }

                // Leave loop if not result execution <=> False is returned !
                if (!resultScriptCommandExecution) {
                    _logPatcher.writeInfo("Audit script command return False");
                    break;
                }
            }

        } catch (AuditScriptException ex) {
            // Only AuditScriptException is logged here; other exceptions propagate unlogged,
            // though the finally block still runs.
            _logPatcher.writeWarning("AuditScriptException during script execution : " + ex.getMessage());
            throw ex;

        } finally {
            /* Finally :
             * Do cleanup actions (usually it could involve the switch off of the reader)
             * and close the SEMedia connexion if not already done
             */
            _logPatcher.writeDebug("Do reader cleanup ...");
            // A SEMediaException on close is only logged, so it does not replace the script result
            // or an exception already being thrown.
            try {

                // close automatically connexion
                if (_seMedia.isConnected()) {
                    _logPatcher.writeDebug("Reader is connected => closing automatically connection ...");
                    _seMedia.closeConnection();
                }
            } catch (SEMediaException e) {
                _logPatcher.writeWarning("Error when closing SEMedia connexion");
            }
        }

        executionDoneSuccessfully = resultScriptCommandExecution;

        return executionDoneSuccessfully;
    }


    /**
     * Execute script command <Transmit>
     *
     * @param auditScriptCommand Audit script command to execute
     * @return True when Transmit command has been performed and response during transmit is matching
     */
    private boolean executeAuditScriptCommandTransmit(IAuditScriptCommandTransmit auditScriptCommand) throws AuditScriptException {
        _logPatcher.writeInfo("Execute Audit script command <Transmit> ...");


        boolean executeDoneSuccessfully = false;
        /* Check that a connection exists before transmitting */
        if (!_seMedia.isConnected()) {
            // Transmit needs a connection opened by a preceding Open command; without one the run
            // aborts instead of returning false.
            throw new AuditScriptException("Unable to execute <Transmit> command because SEMedia is not connected");
        }

        try {
            // send APDU to the SE
            String apduCommand = auditScriptCommand.getApduToSend();
            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[AuditScript] >>> APDU-C : %s", apduCommand));
            String apduResponse = _seMedia.transmitApdu(apduCommand);
            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[AuditScript] >>> APDU-R : %s", apduResponse));

            // A null response or a null expected response both yield false, which stops the
            // script.
            if (apduResponse != null) {
                String expectedApduResponse = auditScriptCommand.getExpectedApduResponse();
                _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[AuditScript] >>> Expected APDU-R : %s", expectedApduResponse));
                if (expectedApduResponse != null) {
                    if (isResponseMatching(apduResponse, expectedApduResponse)) {
                        _logPatcher.writeDebug("[AuditScript] >>> APDU-R received matching with expected APDU-R");
                        executeDoneSuccessfully = true;

                    } else {
                        // The byte count assumes two hex characters per byte, e.g. "9000" is
                        // logged as 2 bytes.
                        _logPatcher.writeDebug(String.format(Locale.ENGLISH,
                                "[AuditScript] >>> APDU-R received do not match with expected APDU-R (%d bytes => %s)",
                                expectedApduResponse.length() / 2, expectedApduResponse));
                    }
                }
            }


        } catch (SEMediaException ex) {
            // The SEMedia error is kept as the cause.
            throw new AuditScriptException("Unable to execute <Transmit> command : " + ex.getMessage(), ex);


        }

        return executeDoneSuccessfully;
    }

    /**
     * Execute script command <Open>
     *
     * @param auditScriptCommand Audit script command to execute
     * @return True when Open command has been performed and AID response during opening is matching
     */
    private boolean executeAuditScriptCommandOpen(IAuditScriptCommandOpen auditScriptCommand) throws AuditScriptException {
        _logPatcher.writeDebug("Execute Audit script command <Open> ...");

        boolean executeDoneSuccessfully = false;


        /* Check if a connection already exists before closing */

        try {
            // close automatically connexion
            if (_seMedia.isConnected()) {
                // Each Open first closes any current connection, so later commands talk only to
                // the newly opened AID.
                _seMedia.closeConnection();
            }
        } catch (SEMediaException ex) {
            throw new AuditScriptException("Unable to close SEMedia connection : " + ex.getMessage());
        }


        String AID = auditScriptCommand.getAID();
        try {

            // open a connection to the SE with the AID
            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[AuditScript] >>> AID : %s", AID));
            String connectionResponse = _seMedia.openConnection(AID);
            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[AuditScript] >>> AID Response : %s", connectionResponse));

            // As for Transmit, a null response or a null expected response yields false.
            if (connectionResponse != null) {
                String expectedResponse = auditScriptCommand.getExpectedResponse();
                _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[AuditScript] >>> Expected AID Response : %s", expectedResponse));
                if (expectedResponse != null) {
                    if (isResponseMatching(connectionResponse, expectedResponse)) {
                        _logPatcher.writeDebug("[AuditScript] >>> AID response received matching with expected AID response");
                        executeDoneSuccessfully = true;

                    } else {
                        _logPatcher.writeDebug(String.format(Locale.ENGLISH,
                                "[AuditScript] >>> AID response received do not match with expected AID response (%d bytes => %s)",
                                expectedResponse.length() / 2, expectedResponse));
                    }
                }
            }



        } catch (SEMediaException ex) {
            // The message carries the AID so the failing command can be identified.
            throw new AuditScriptException("Unable to open SEMedia connection for AID " + AID + " : " + ex.getMessage());
        }


        return executeDoneSuccessfully;
    }


    /**
     * Check if response is matching for an expected response.
     * A "bit more" than simple compare between the two strings is performed by replacing :
     * <ul>
     *     <li>{n} : exactly n word characters,
     *     <li>* : any number of word characters,
     *     <li>? : one word character
     * </ul>
     *
     * @param response         Response to check
     * @param expectedResponse Expected matching response
     * @return True when response and expected response are matching
     */
    private boolean isResponseMatching(String response, String expectedResponse) {

        boolean isMatching = false;

        /* Check parameters validity */
        if (response != null && expectedResponse != null) {

            /* Remove all spaces :
             * response should not contain spaces normally ... but we suppose that expectedResponse could have some !
             */
            String responseWithoutSpace = response.replace(" ", "").toLowerCase().trim();
            // Both sides are lower-cased and stripped of spaces, so "90 00" matches "9000" and
            // case never matters.
            String expectedResponseWithoutSpace = expectedResponse.replace(" ", "").toLowerCase().trim();

            if (responseWithoutSpace.compareToIgnoreCase(expectedResponseWithoutSpace) == 0) {
                isMatching = true;
            } else {

                /* Complex checks: {n},*,? are turned into word character regex patterns */
                String pattern = expectedResponseWithoutSpace;
                // Collapse runs that mean the same as a single '*', so they translate to one \w*
                // rather than stacked quantifiers.
                pattern = pattern.replace("**", "*");   // by precaution !
                pattern = pattern.replace("?*", "*");
                pattern = pattern.replace("*?", "*");
                // "{" gets a \w prefix so {n} counts word characters: "90{2}" becomes "90\w{2}"
                // and matches "9000". Other regex characters in the expected string reach Pattern
                // unchanged.
                pattern = pattern.replace("{", "\\w{");
                pattern = pattern.replace("*", "\\w*");
                // \w accepts any letter, digit or underscore, not only hex digits: "6a*" matches
                // "6a82" and also "6azz".
                pattern = pattern.replace("?", "\\w");

                Pattern p = Pattern.compile("^" + pattern);
                Matcher m = p.matcher(responseWithoutSpace);
                // matches() requires the whole response to fit the pattern; a matching prefix
                // alone is not enough.
                isMatching = m.matches();
            }

            // Logs the original strings, before spaces are removed and case is lowered.
            _logPatcher.writeVerbose(String.format("isMatching('%s','%s') => %s",
                    response, expectedResponse, (isMatching ? "Yes" : "No")));
        }

        return isMatching;
    }

}
