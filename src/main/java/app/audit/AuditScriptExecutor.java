/*
 * Runs a parsed audit script against a card connection and reports whether every command got its
 * expected answer. execute checks its inputs and stores the logger and connection in the public
 * fields. It then hands each command to executeOpen or executeTransmit, which log the exchange and
 * compare the card's reply with the expected text through isMatching. Those three methods read the
 * fields, so execute, or a direct assignment, must set them first. A transmit relies on the
 * connection an earlier open left connected, and execute closes that connection again on its way
 * out.
 */
package app.audit;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.patch.core.PatchLogSink;
import app.patch.core.transport.BasicConnection;
import app.patch.core.transport.ConnectionBase;

public class AuditScriptExecutor {

    public PatchLogSink logger;
    public ConnectionBase semedia;

    public AuditScriptExecutor() {
        logger=null;
        semedia=null;
    }

    /**
     * Returns the result of the last command run. The loop stops at the first false, so true means
     * each command matched, and a null or empty command list gives false. A null logger,
     * connection or script, an uninitialized connection, or an unsupported command type throws
     * AuditException. The finally block closes a still-connected connection on every exit,
     * including the early return and a throw.
     */
    public boolean execute(final AuditScript audit, 
        ConnectionBase semedia,
        final PatchLogSink logger) throws AuditException
    {
        // Stays false when the script holds no command
        boolean bResult=false;

        if (null==logger) {
            throw new AuditException("ILogPatcher component is null");
        }
        this.logger = logger;
        this.logger.log(3,"executeAuditScript(...)");

        if (null==semedia) {
            throw new AuditException("ISEMedia component is null");
        }
        this.semedia=semedia;

        if (null==audit) {
            throw new AuditException("IAuditScript component is null");
        }
        // initialized is checked once, up front; connected is a separate flag that the open step
        // changes while the script runs.
        if (!this.semedia.initialized) {
            throw new AuditException("SEMedia not initialized !");
        }
        try {
            logger.log(4,"Start Audit script execution");
            // Returning here still runs the finally block, so a connection the caller passed in
            // already connected is closed.
            if (null == audit.commands) {
                return bResult;
            }
            for (final AuditCommand command : audit.commands) {
                boolean bCommandResult=true;
                // Check command instance
                if (command instanceof OpenCommand) {
                    bCommandResult=executeOpen((OpenCommand) command);
                }
                else if (command instanceof TransmitCommand) {
                    bCommandResult=executeTransmit((TransmitCommand) command);
                }
                else {
                    // An unknown command type aborts the run at that point; commands already
                    // executed keep their effect on the card, and the connection is still closed
                    // by finally.
                    throw new AuditException("Audit script command not supported");
                }
                bResult=bCommandResult;
                if (!bCommandResult) {
                    logger.log(4,"Audit script command return False");
                    break;
                }
            }
        }
        catch (final AuditException ae) {
            // Failures from the command steps are logged at level 5 and rethrown as the same
            // exception object.
            final String sMsg = "AuditScriptException during script execution : " + ae.getMessage();
            logger.log(5,sMsg);
            throw ae;
        }
        finally {
            logger.log(3, "Do reader cleanup ...");
            try {
                if (this.semedia.connected) {
                    logger.log(3,"Reader is connected => closing automatically connection ...");
                    this.semedia.closeConnection();
                }
            }
            catch (final BasicConnection ise) {
                // A BasicConnection failure while closing is only logged, so it replaces neither
                // the returned result nor an exception already in flight.
                logger.log(5,"Error when closing SEMedia connexion");
            }
        }
        return bResult;
    }


    /**
     * Executes an "open" command: selects the AID and checks the response.
     * 
     * @param command The open command
     * @return true if the response matches the expected one
     * @throws AuditException
     */
    public final boolean executeOpen(final OpenCommand command) throws AuditException {
        // Any connection left by an earlier command is closed before openConnection3 is called. A
        // close failure becomes an AuditException that carries only the message, not the cause.
        logger.log(3,"Execute Audit script command <Open> ...");
        //
        // Execute Open Audit Script command
        //
        try {
            // Close the connection if still open
            //
            if (semedia.connected)
                semedia.closeConnection();
        }
        catch (final BasicConnection e) {
            throw new AuditException("Unable to close SEMedia connection : " + e.getMessage());
        }

        // The cast means an OpenCommand that is not an OpenCommandImpl throws ClassCastException
        // rather than AuditException.
        final String sAID = ((OpenCommandImpl)command).aid;
        String sMsg = null;
        try {
            sMsg = String.format(Locale.ENGLISH, "[AuditScript] >>> AID : %s", sAID);
            logger.log(3,sMsg);

            final String sAIDR = this.semedia.openConnection3(sAID);

            sMsg = String.format(Locale.ENGLISH, "[AuditScript] >>> AID Response : %s", sAIDR);
            logger.log(3,sMsg);

            // A null reply, a null expected value and a mismatch all fall through to the final
            // false; only a match returns true.
            if (null != sAIDR) {
                final String sAIDC = ((OpenCommandImpl)command).receive;

                sMsg = String.format(Locale.ENGLISH, "[AuditScript] >>> Expected AID Response : %s", sAIDC);
                logger.log(3,sMsg);

                if (null != sAIDC) {
                    if (isMatching(sAIDR, sAIDC)) {
                        sMsg = "[AuditScript] >>> AID response received matching with expected AID response";
                        logger.log(3,sMsg);
                        return true;
                    }
                    // The byte count is the expected text's length halved, two hex characters per
                    // byte, so an expected "6F10" logs as 2 bytes.
                    sMsg = String.format(Locale.ENGLISH, "[AuditScript] >>> AID response received do not match with expected AID response (%d bytes => %s)", sAIDC.length()/2, sAIDC);
                    logger.log(3,sMsg);
                }
            } // if (null != sAIDR)
        }
        catch (final BasicConnection e) {
            throw new AuditException("Unable to open SEMedia connection for AID " + sAID + " : " + e.getMessage());
        }
        return false;
    }

    /**
     * Executes a "transmit" command: sends the APDU and checks the response.
     * 
     * @param command The transmit command
     * @return true if the response matches the expected one
     */
    public final boolean executeTransmit(final TransmitCommand command) throws AuditException {
        //
        logger.log(4,"Execute Audit script command <Transmit> ...");

        // Check connection
        if (!semedia.connected) {
            // This throws rather than returning false, so a script needs an open before its first
            // transmit unless the connection was already connected when passed in.
            throw new AuditException("Unable to execute <Transmit> command because SEMedia is not connected");
        }
        String sMsg = null;
        try {
            final String sAPDUC = ((TransmitCommandImpl)command).send;
            sMsg = String.format(Locale.ENGLISH, "[AuditScript] >>> APDU-C : %s", sAPDUC);
            logger.log(3,sMsg);

            final String sAPDUR = semedia.transmitApdu3(sAPDUC);

            sMsg = String.format(Locale.ENGLISH, "[AuditScript] >>> APDU-R : %s", sAPDUR);
            logger.log(3,sMsg);

            // As in executeOpen, null on either side or a mismatch ends in false.
            if (null != sAPDUR) {
                final String sAPDURC = ((TransmitCommandImpl)command).receive;

                sMsg = String.format(Locale.ENGLISH, "[AuditScript] >>> Expected APDU-R : %s", sAPDURC);
                logger.log(3,sMsg);

                if (null != sAPDURC) {
                    if (isMatching(sAPDUR, sAPDURC)) {
                        logger.log(3,"[AuditScript] >>> APDU-R received matching with expected APDU-R");
                        return true;
                    }
                    sMsg = String.format(Locale.ENGLISH, "[AuditScript] >>> APDU-R received do not match with expected APDU-R (%d bytes => %s)", sAPDURC.length()/2, sAPDURC);
                    logger.log(3,sMsg);
                }
            } // if (null != sAPDUR)
        }
        catch (final BasicConnection e) {
            // Unlike the open step, the BasicConnection cause is kept on the AuditException here.
            throw new AuditException("Unable to execute <Transmit> command : " + e.getMessage(), e);
        }
        return false;
    }


    /**
     * Both strings lose their spaces and are lowercased, so equal text matches whatever its case
     * or spacing. Otherwise the expected text becomes a regex: '?' is one word character, '*' any
     * run of them, and '{n}' repeats one word character n times. Example: expected "61 ??" becomes
     * 61\w\w and matches "6110"; "6f*9000" matches "6f0a9000". Null on either side returns false
     * before anything is logged.
     */
    public final boolean isMatching(final String sString, final String where) {
        boolean bResult=false;

        if ((sString == null) || (where == null)) {
            return bResult;
        }

        final String sString2cmp = sString.replace(" ",
                "").toLowerCase().trim();
        final String where2cmp = where.replace(" ", "").toLowerCase().trim();

        // Check for direct equals using ingnore case comparaison
        if (sString2cmp.compareToIgnoreCase(where2cmp) == 0) {
            bResult = true; // OK match
        }
        else {
            // Prepare for regexp matching
            String sRegExpr = where2cmp;
            // Adjacent wildcard pairs '**', '?*' and '*?' are each collapsed to a single '*'
            // before expansion.
            sRegExpr = sRegExpr.replace("**", "*"); // Replace "**" by "*"
            sRegExpr = sRegExpr.replace("?*", "*"); // Replace "?*" by "*"
            sRegExpr = sRegExpr.replace("*?", "*"); // Replace "*?" by "*"

            // '{' is rewritten before '*' and '?', so the \w{ it inserts is left alone by the
            // later replacements. Other regex characters in the expected text pass through
            // unescaped, and text that is not a valid regex makes Pattern.compile throw the
            // unchecked PatternSyntaxException.
            sRegExpr = sRegExpr.replace("{", "\\w{"); // Replace "{" by "\w{"
            sRegExpr = sRegExpr.replace("*", "\\w*"); // Replace "*" by "\w*"
            sRegExpr = sRegExpr.replace("?", "\\w"); // Replace "?" by "\w"

            // matches() already requires the whole string to match, so the added '^' does not
            // change the outcome.
            sRegExpr = "^" + sRegExpr;
            final Pattern p = Pattern.compile(sRegExpr); // compile regexp
            final Matcher m = p.matcher(sString2cmp);
            bResult = m.matches();
        }
        final String sMsg = String.format(
                "isMatching('%s','%s') => %s",sString,
                        where,
                        (bResult ? "Yes" : "No"));
        logger.log(2,sMsg);
        return bResult;
    }

}
