/*
 * Runs one OS update of a secure element on a worker thread, retrying it up to three times, and
 * reports the outcome to the agent's listener. run() prepares the agent, reads the card's ATR
 * version to pick between two command paths, fires a UAI trigger, and then loops over attempts.
 * Each attempt drives the shared OsuCore.engine through DER validation, an optional backup,
 * CCI/JCI preparation, the update steps and a final consistency check. Only a plain FAILED result
 * leads to another attempt. Cleanup, the NFC and update-in-progress flags, the busy flag and the
 * shutdown notification are always settled in finally blocks, whatever the result.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Thread that performs a single update for the given agent; everything happens in run(), and the
 * thread shares its state with the agent and with the static OsuCore.engine, OmapiHelper and
 * KeyHelper.
 */
final class OsuUpdateThread extends Thread {
    /**
     * Agent that supplies the channel, preparation, integrity check and cleanup, and that receives
     * the result through its listener and shutdownLock.
     */
    final OsuAgent agent;

    public OsuUpdateThread(OsuAgent agent) {
        this.agent = agent;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        OsuStatus status = OsuStatus.OSU_STATUS_FAILED;
        try {
            // If prepare fails, the method returns here, but the outer finally still runs cleanup,
            // the listener callback and setBusy(false) with status FAILED.
            if (!this.agent.prepare()) {
                Log.e("OSU-SecOsuAgent", "prepare OSU Failed");
                return;
            }
            OsuChannel channel = this.agent.channel;
            // Without a channel or an engine nothing is sent to the card; status stays FAILED and
            // is reported as such.
            if (channel == null || OsuCore.engine == null) {
                Log.e("OSU-OSUCore", "Wrong State");
            } else {
                // result follows the most recent step; finalStatus, when set, replaces it as the
                // reported status.
                OsuStatus result = status;
                // Overrides the reported status when the update is cut short (invalid update, shutdown)
                OsuStatus finalStatus = null;
                try {
                    // Any break out of this labeled block skips the retry loop, so the non-success
                    // result reached so far is the one reported.
                    update:
                    {
                        // Parsing the ATR sets OmapiHelper.atrVersion, which selects the branch
                        // for each version-dependent step below.
                        OmapiHelper.parseAtr(channel.getAtr());
                        // At ATR version 48 or above commands are sent unwrapped and no reset is
                        // done first; below it, a safe reset must succeed before the UAI trigger.
                        if (OmapiHelper.atrVersion >= 48) {
                            OsuCore.engine.wrapApdus = false;
                        } else {
                            result = OsuCore.engine.safeReset();
                            if (result != OsuStatus.OSU_STATUS_SUCCESS) {
                                break update;
                            }
                        }
                        result = OsuCore.engine.performUaiTrigger();
                        if (result != OsuStatus.OSU_STATUS_SUCCESS) {
                            Log.e("OSU-OSUCore", "performGPUAITrigger failed");
                            break update;
                        }
                        // Integrity is verified only when OmapiHelper requires it; a failed check
                        // sets INVALID_UPDATE, which overrides result, and skips every attempt.
                        if (OmapiHelper.isIntegrityCheckRequired() && !this.agent.verifyIntegrity()) {
                            finalStatus = OsuStatus.OSU_STATUS_INVALID_UPDATE;
                            break update;
                        }
                        // Attempts are numbered 1 to 3. For example, three FAILED attempts run the
                        // preparation after attempts 1 and 2, then attempt becomes 4 and the loop
                        // ends with result FAILED.
                        int attempt = 1;
                        while (attempt <= 3) {
                            OsuEngine engine = OsuCore.engine;
                            // The freshly fetched UAI is stored on the engine, because the later
                            // checks and step lookups read engine.uaiResponse, not this local.
                            engine.uaiResponse = engine.fetchUai();
                            UaiInfo uaiInfo = engine.uaiResponse;
                            if (uaiInfo == null) {
                                Log.e("OSU-OsuEngine", "Failed to get UAI info");
                                result = OsuStatus.OSU_STATUS_GET_DATA_FAILED;
                                // This break leaves the retry loop at once, so GET_DATA_FAILED is
                                // reported with no retry and without the status lines being
                                // logged.
                                break;
                            }
                            // engine.flagged is read again during the backup to decide which
                            // commands can be skipped.
                            engine.flagged = engine.isJcopInEuiccDomain(uaiInfo);
                            Log.d("OSU-OsuEngine", "is JCOP in eUICC Domain : " + engine.flagged);
                            result = OsuStatus.OSU_STATUS_SUCCESS;
                            // Each break out of this block ends the attempt with the result set
                            // just before it; the block always exits with result set.
                            process:
                            {
                                Log.d("OSU-OsuEngine", "OsuEngine start DERRSN : "
                                        + String.format("0x%X", Integer.valueOf(engine.derRsn)) + " DERFSN : "
                                        + String.format("0x%X", Integer.valueOf(engine.derFsn)) + " JRSN : "
                                        + String.format("0x%X", Integer.valueOf(engine.uaiResponse.jrsn)) + " JCSN : "
                                        + String.format("0x%X", Integer.valueOf(engine.uaiResponse.jcsn)) + " JFSN : "
                                        + String.format("0x%X", Integer.valueOf(engine.uaiResponse.jfsn)));
                                // The engine must already hold both DER serial numbers (not -1), a
                                // UAI response, and must not be in engine state 6; otherwise the
                                // attempt fails with FAILED and so gets retried.
                                if (engine.derFsn == -1 || engine.derRsn == -1
                                        || engine.uaiResponse == null || engine.engineState == 6) {
                                    Log.e("OSU-OsuEngine", "OSU-Engine has not filled the Enough IInformation");
                                    result = OsuStatus.OSU_STATUS_FAILED;
                                    break process;
                                }
                                Object derState = engine.checkDer(engine.uaiResponse).result;
                                // An "Up To Date" DER is accepted only when the index is shifted;
                                // an "Invalid DER File" result is never accepted.
                                if ("Invalid DER File".equals(derState)
                                        || "Up To Date".equals(derState) && !engine.isIndexShifted()) {
                                    Log.e("OSU-OsuEngine", "Invalid DER for Current OS or Already Updated");
                                    result = OsuStatus.OSU_STATUS_FAILED;
                                    break process;
                                }
                                Log.d("OSU-OsuEngine", "processUpdate Entry");
                                // Only an explicit FAILED from enabling NFC stops here; the
                                // finally below turns NFC off on every path, including those that
                                // never enabled it.
                                if (engine.setNfcEnabled(true) == OsuStatus.OSU_STATUS_FAILED) {
                                    result = OsuStatus.OSU_STATUS_FAILED;
                                    break process;
                                }
                                // From here on the update-in-progress flag stays set until the
                                // outer finally clears it.
                                KeyHelper.setUpdateInProgress(true);
                                // In setup mode an osuState that isFailureStatus accepts goes
                                // straight to restoreAmdh, whose status ends the attempt. States
                                // 0, 1, 16, 32 and 48 trigger a backup before the steps; any other
                                // state continues to the steps without one.
                                if (engine.isSetupMode()) {
                                    UaiInfo setupInfo = engine.uaiResponse;
                                    short osuState = setupInfo.osuState;
                                    if (OsuEngine.isFailureStatus(osuState)) {
                                        result = engine.restoreAmdh();
                                        break process;
                                    }
                                    if (osuState != 0 && osuState != 1 && osuState != 16 && osuState != 32
                                            && osuState != 48) {
                                        Log.d("OSU-OsuEngine", "Continue with OSU steps");
                                    } else {
                                        // The backup uses the image records at the action index
                                        // found for the current osuType, jrsn and jcsn; a negative
                                        // index means the DER has no matching entry.
                                        int backupIndex = engine.stepTable.getActionIndex(setupInfo.osuType,
                                                setupInfo.jrsn, setupInfo.jcsn);
                                        if (backupIndex < 0) {
                                            result = OsuStatus.OSU_STATUS_FAILED;
                                            break process;
                                        }
                                        // A reset must succeed before the backup commands are
                                        // sent; its failing status becomes the result.
                                        OsuStatus resetStatus = engine.safeReset();
                                        if (resetStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                            result = resetStatus;
                                            break process;
                                        }
                                        boolean jcopInDomain = engine.flagged;
                                        Log.d("OSU-OsuEngine", "Triggering AmdH Backup at Index : " + backupIndex);
                                        // Starting at SUCCESS means that an empty record list, or
                                        // one whose commands are all skipped, counts as a
                                        // successful backup.
                                        OsuStatus backupStatus = OsuStatus.OSU_STATUS_SUCCESS;
                                        try {
                                            List<String> curImgPatch = engine.stepTable.getImageRecords(backupIndex);
                                            DebugLog.log("eUICC Backup", true);
                                            UaiInfo backupInfo = engine.uaiResponse;
                                            boolean isReplayRequired = backupInfo.replayRequired;
                                            // When the card reports that a replay is required and
                                            // its osuState is pending, the interrupted backup is
                                            // replayed: selected commands from the first three
                                            // records, then the save command. Otherwise every
                                            // record is sent in order.
                                            if (isReplayRequired && OsuEngine.isPendingStatus(backupInfo.osuState)) {
                                                Log.d("OSU-OsuEngine", " AmdH Backup Interrupted ");
                                                // Position of the save command in the image, -1 if it has none
                                                int saveApduIndex = 0;
                                                Iterator<String> it = engine.stepTable.imageTable
                                                        .getEntry(backupIndex).apdus.iterator();
                                                while (true) {
                                                    if (!it.hasNext()) {
                                                        saveApduIndex = -1;
                                                        break;
                                                    }
                                                    if (it.next().startsWith("80EA02")) {
                                                        break;
                                                    }
                                                    saveApduIndex++;
                                                }
                                                List<String> replay = engine.stepTable.getImageRecords(backupIndex);
                                                boolean replayFailed = false;
                                                // Only the first three records are looked at. Among
                                                // them, only a command with instruction byte -22 and
                                                // P1 18, or with instruction byte -92 and P1 4, is
                                                // resent; the first failure stops the replay and
                                                // keeps its status.
                                                for (int index = 0; index < 3; index++) {
                                                    byte[] apduBytes = HexUtil2.fromHex(replay.get(index));
                                                    byte ins = apduBytes[1];
                                                    if (ins == -22 ? apduBytes[2] == 18
                                                            : ins == -92 && apduBytes[2] == 4) {
                                                        backupStatus = engine.sendCommand(apduBytes);
                                                        if (backupStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                                            replayFailed = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // The save command is sent only if none of the
                                                // replayed commands failed.
                                                if (!replayFailed) {
                                                    backupStatus = engine.sendCommand(
                                                            HexUtil2.fromHex(replay.get(saveApduIndex)));
                                                }
                                            } else {
                                                for (String apdu : curImgPatch) {
                                                    byte[] apduBytes = HexUtil2.fromHex(apdu);
                                                    // Every command is sent when a replay is required or
                                                    // JCOP is not in the eUICC domain. Otherwise a
                                                    // command with instruction 234 and P1 18, and the
                                                    // engine's selectApdu, are skipped and all other
                                                    // commands are sent.
                                                    if (engine.uaiResponse.replayRequired || !jcopInDomain
                                                            || ((apduBytes[1] & 0xff) != 234 || (apduBytes[2] & 0xff) != 18)
                                                            && !Arrays.equals(apduBytes, OsuEngine.selectApdu)) {
                                                        Log.d("OSU-OsuEngine", "Sending : " + Asn1Bytes.toHexString(apduBytes));
                                                        byte[] resData = engine.channel.processResponse(apduBytes);
                                                        if (resData != null) {
                                                            Log.d("OSU-OsuEngine", "Response : " + Asn1Bytes.toHexString(resData));
                                                        }
                                                        DebugLog.logResponse(resData);
                                                        // A response with status bytes {105, 0} means the
                                                        // save was already done, so the backup ends as a
                                                        // success without sending the remaining records.
                                                        if (OsuEngine.checkStatus(resData, new byte[]{105, 0})) {
                                                            Log.d("OSU-OsuEngine", "Save already Done skipping save");
                                                            backupStatus = OsuStatus.OSU_STATUS_SUCCESS;
                                                            break;
                                                        }
                                                        // Any other response that does not end in {-112, 0},
                                                        // including a null one, fails the backup and stops
                                                        // the sending.
                                                        if (!OsuEngine.checkStatus(resData, new byte[]{-112, 0})) {
                                                            backupStatus = OsuStatus.OSU_STATUS_FAILED;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // An exception anywhere in the backup, including a bad
                                            // hex string or a short command array, ends the backup
                                            // as UNKNOWN instead of escaping the attempt.
                                            e.printStackTrace();
                                            backupStatus = OsuStatus.OSU_STATUS_UNKNOWN;
                                        } finally {
                                            try {
                                                // The engine is reset after every backup attempt,
                                                // whether it succeeded, failed or threw; an
                                                // IOException from the reset is ignored.
                                                engine.reset();
                                            } catch (IOException e2) {
                                                // a failed reset does not change the backup result
                                            }
                                        }
                                        if (backupStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                            result = backupStatus;
                                            break process;
                                        }
                                        // After the backup the UAI is fetched again, so the step
                                        // lookup below sees the card state that the backup left.
                                        OsuStatus refreshStatus = engine.refreshUai();
                                        if (refreshStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                            result = refreshStatus;
                                            break process;
                                        }
                                    }
                                }
                                // When an update is needed, the CCI and then the JCI data are sent
                                // before the steps; every failure and exception in this
                                // preparation ends up in prepStatus instead of propagating.
                                if (engine.isUpdateNeeded()) {
                                    OsuStatus prepStatus = OsuStatus.OSU_STATUS_SUCCESS;
                                    try {
                                        // Below ATR version 48 the engine is reset and the fixed
                                        // trigger command is sent first, wrapped when
                                        // engine.wrapApdus is set; CCI runs only if both
                                        // succeeded.
                                        if (OmapiHelper.atrVersion < 48) {
                                            prepStatus = engine.reset();
                                            if (prepStatus == OsuStatus.OSU_STATUS_SUCCESS) {
                                                byte[] triggerUAI = {79, 112, -128, 19, 4, 74, 85, 65, 73};
                                                if (engine.wrapApdus) {
                                                    triggerUAI = OmapiHelper.wrapApdu(triggerUAI);
                                                }
                                                DebugLog.log("INIT", true);
                                                prepStatus = engine.sendCommand(triggerUAI);
                                                if (prepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                                    Log.e("OSU-OsuEngine", "Trigger UAI Failed");
                                                }
                                            }
                                        }
                                        if (prepStatus == OsuStatus.OSU_STATUS_SUCCESS) {
                                            try {
                                                Log.d("OSU-OsuEngine", "performing CCI.. ");
                                                boolean wrapApdu = OmapiHelper.atrVersion >= 48;
                                                List<String> conditionalCommand;
                                                try {
                                                    // The CCI data is ASN.1-encoded and split by
                                                    // Apdu.fragment into hex commands; a script the
                                                    // encoder rejects is rethrown as
                                                    // InvalidSignatureException and reported as UNKNOWN
                                                    // by the catch below.
                                                    byte[] encoded = engine.stepTable.cciData.toAsn1().getEncoded();
                                                    HexUtil2.requireNonNull(encoded);
                                                    conditionalCommand = Apdu.fragment(encoded, (byte) -86, 640, wrapApdu);
                                                } catch (UnsupportedScriptException e3) {
                                                    throw new InvalidSignatureException(e3.getMessage(), e3);
                                                }
                                                prepStatus = OsuStatus.OSU_STATUS_SUCCESS;
                                                // Fragments are sent in order through sendAndRecord,
                                                // and the first one that fails stops the rest.
                                                for (String apdu : conditionalCommand) {
                                                    byte[] apduBytes = HexUtil2.fromHex(apdu);
                                                    if (engine.wrapApdus) {
                                                        apduBytes = OmapiHelper.wrapApdu(apduBytes);
                                                    }
                                                    OsuStatus sendStatus = engine.sendAndRecord(apduBytes);
                                                    if (sendStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                                        Log.e("OSU-OsuEngine", "CCI APDU Failed");
                                                        byte[] apduResponse = sendStatus.data;
                                                        // The failing status word goes to handleStatusWord.
                                                        // The result is NO_MEM when that handler returns
                                                        // NO_MEM or the response matches classNotSupported;
                                                        // otherwise, including a null response, it is
                                                        // PRECONDITION_FAILED.
                                                        OsuStatus handled = engine.handleStatusWord(apduResponse, true);
                                                        prepStatus = OsuStatus.OSU_STATUS_NO_MEM;
                                                        if (handled != prepStatus && (apduResponse == null
                                                                || !OsuEngine.checkStatus(apduResponse, OsuEngine.classNotSupported))) {
                                                            prepStatus = OsuStatus.OSU_STATUS_PRECONDITION_FAILED;
                                                        }
                                                        break;
                                                    }
                                                }
                                            } catch (Exception e4) {
                                                e4.printStackTrace();
                                                prepStatus = OsuStatus.OSU_STATUS_UNKNOWN;
                                            }
                                            // JCI runs only after every CCI fragment succeeded; it
                                            // follows the same send and error mapping, with its
                                            // own tag and fragment arguments.
                                            if (prepStatus == OsuStatus.OSU_STATUS_SUCCESS) {
                                                try {
                                                    Log.d("OSU-OsuEngine", "performing JCI.. ");
                                                    boolean wrapApdu2 = OmapiHelper.atrVersion >= 48;
                                                    List<String> conditionalCommand2;
                                                    try {
                                                        conditionalCommand2 = Apdu.fragment(
                                                                engine.stepTable.jciData.toAsn1().getEncoded(),
                                                                (byte) -69, 255, wrapApdu2);
                                                    } catch (UnsupportedScriptException e5) {
                                                        throw new InvalidSignatureException(e5.getMessage(), e5);
                                                    }
                                                    prepStatus = OsuStatus.OSU_STATUS_SUCCESS;
                                                    for (String apdu : conditionalCommand2) {
                                                        byte[] apduBytes = HexUtil2.fromHex(apdu);
                                                        if (engine.wrapApdus) {
                                                            apduBytes = OmapiHelper.wrapApdu(apduBytes);
                                                        }
                                                        OsuStatus sendStatus = engine.sendAndRecord(apduBytes);
                                                        if (sendStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                                            Log.e("OSU-OsuEngine", "JCI APDU Failed");
                                                            byte[] apduResponse2 = sendStatus.data;
                                                            OsuStatus handled = engine.handleStatusWord(apduResponse2, true);
                                                            prepStatus = OsuStatus.OSU_STATUS_NO_MEM;
                                                            if (handled != prepStatus && (apduResponse2 == null
                                                                    || !OsuEngine.checkStatus(apduResponse2, OsuEngine.classNotSupported))) {
                                                                prepStatus = OsuStatus.OSU_STATUS_PRECONDITION_FAILED;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } catch (Exception e6) {
                                                    e6.printStackTrace();
                                                    prepStatus = OsuStatus.OSU_STATUS_UNKNOWN;
                                                }
                                            }
                                        }
                                    } catch (Exception e7) {
                                        e7.printStackTrace();
                                        prepStatus = OsuStatus.OSU_STATUS_UNKNOWN;
                                    }
                                    // Any failure of the trigger, CCI or JCI becomes the result of
                                    // the attempt; only a plain FAILED can lead to a retry.
                                    if (prepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                        result = prepStatus;
                                        break process;
                                    }
                                    // Below ATR version 48 the prepared update also needs the OSU
                                    // trigger and a safe reset before the UAI is fetched again.
                                    if (OmapiHelper.atrVersion < 48) {
                                        prepStatus = engine.sendOsuTrigger();
                                        if (prepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                            result = prepStatus;
                                            break process;
                                        }
                                        prepStatus = engine.safeReset();
                                        if (prepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                            result = prepStatus;
                                            break process;
                                        }
                                    }
                                    // The UAI is fetched again after preparation, so the action
                                    // index below reflects the prepared card.
                                    prepStatus = engine.refreshUai();
                                    if (prepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                        result = prepStatus;
                                        break process;
                                    }
                                }
                                UaiInfo stepInfo = engine.uaiResponse;
                                // The first step to run is looked up from the current osuType,
                                // jrsn and jcsn. A negative index fails the attempt unless the
                                // index is shifted; in that case, and for index 0, the step loop
                                // is skipped.
                                int actionIndex = engine.stepTable.getActionIndex(stepInfo.osuType, stepInfo.jrsn,
                                        stepInfo.jcsn);
                                if (actionIndex < 0 && !engine.isIndexShifted()) {
                                    Log.d("OSU-OsuEngine", "Not able to get Action Index from DER");
                                    result = OsuStatus.OSU_STATUS_GETSTEP_FAILED;
                                    break process;
                                }
                                boolean lastStep = false;
                                // Steps run while the index is positive. The step whose index
                                // equals engine.index is run and then ends the loop; for example,
                                // with engine.index 3 and a lookup of 3, exactly one step runs.
                                while (actionIndex > 0 && !lastStep) {
                                    lastStep = actionIndex == engine.index;
                                    OsuStatus stepStatus = engine.triggerStep(actionIndex);
                                    if (stepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                        result = stepStatus;
                                        break process;
                                    }
                                    // The UAI is fetched again after each step, except at ATR
                                    // version 48 or above in restore mode.
                                    if (!(OmapiHelper.atrVersion >= 48 && engine.isRestoreMode())) {
                                        stepStatus = engine.refreshUai();
                                        if (stepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                            result = stepStatus;
                                            break process;
                                        }
                                    }
                                    if (OmapiHelper.atrVersion < 48) {
                                        Log.d("OSU-OsuEngine", "handleTriggerOSU Entry");
                                        // Below ATR version 48, if the card reports osuType 90,
                                        // the index is not shifted and the DER has an entry for
                                        // type 1 at the current jrsn and jcsn, the engine is
                                        // reinitialised and the OSU trigger, safe reset and UAI
                                        // refresh are run in that order, each only if the one
                                        // before succeeded.
                                        if (engine.uaiResponse.osuType == 90 && !engine.isIndexShifted()
                                                && engine.stepTable.getActionIndex(1, engine.uaiResponse.jrsn,
                                                engine.uaiResponse.jcsn) >= 0) {
                                            engine.initEngine();
                                            stepStatus = engine.sendOsuTrigger();
                                            if (stepStatus == OsuStatus.OSU_STATUS_SUCCESS) {
                                                stepStatus = engine.safeReset();
                                                if (stepStatus == OsuStatus.OSU_STATUS_SUCCESS) {
                                                    stepStatus = engine.refreshUai();
                                                }
                                            }
                                        }
                                        if (stepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                            result = stepStatus;
                                            break process;
                                        }
                                    } else {
                                        OsuStatus patchStatus = OsuStatus.OSU_STATUS_SUCCESS;
                                        // At ATR version 48 or above in restore mode, the work
                                        // between patches depends on the step's image: either the
                                        // channel is reopened with the reset command, or the
                                        // engine is reinitialised.
                                        if (engine.isRestoreMode() && OmapiHelper.atrVersion >= 48) {
                                            Log.d("OSU-OsuEngine", "handle GP MultiPatch Update");
                                            UaiInfo patchInfo = engine.uaiResponse;
                                            // This lookup only logs that the last patch was
                                            // reached; it does not change the flow.
                                            if (engine.stepTable.getActionIndex(patchInfo.osuType, patchInfo.jrsn,
                                                    patchInfo.jcsn) < 0) {
                                                Log.d("OSU-OsuEngine", "Done with Last Patch");
                                            }
                                            try {
                                                boolean resetRequired = engine.stepTable.isImageResetRequired(actionIndex);
                                                // PatchSession.advance() runs before the channel is
                                                // reopened or the engine reinitialised, whichever
                                                // the image needs.
                                                PatchSession.advance();
                                                if (resetRequired) {
                                                    Log.d("OSU-OsuEngine", "re-open channel for next patch");
                                                    OsuChannel osuChannel = engine.channel;
                                                    osuChannel.close();
                                                    // After close, the reset command is sent only when
                                                    // the channel still has a select response; a missing
                                                    // response or a status other than successStatus
                                                    // marks the patch FAILED.
                                                    byte[] res = osuChannel.getSelectResponse() != null
                                                            ? osuChannel.transmitApdu(OmapiHelper.resetCommand) : null;
                                                    if (res == null || !OsuEngine.checkStatus(res, OsuEngine.successStatus)) {
                                                        Log.e("OSU-OsuEngine", "Not able to Open Channel");
                                                        patchStatus = OsuStatus.OSU_STATUS_FAILED;
                                                    }
                                                } else {
                                                    engine.initEngine();
                                                }
                                            } catch (Exception e8) {
                                                e8.printStackTrace();
                                                patchStatus = OsuStatus.OSU_STATUS_UNKNOWN;
                                            }
                                        }
                                        if (patchStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                            result = patchStatus;
                                            break process;
                                        }
                                    }
                                    UaiInfo nextInfo = engine.uaiResponse;
                                    // The next step comes from the UAI updated by this step; a
                                    // lookup of 0 or less ends the loop.
                                    actionIndex = engine.stepTable.getActionIndex(nextInfo.osuType, nextInfo.jrsn,
                                            nextInfo.jcsn);
                                    // In setup mode with a shifted index and osuType 90, a
                                    // positive lookup is moved one entry forward; for example, a
                                    // lookup of 2 runs step 3 next.
                                    if (engine.isSetupMode() && engine.isIndexShifted()
                                            && engine.uaiResponse.osuType == 90 && actionIndex > 0) {
                                        actionIndex++;
                                    }
                                }
                                // If the steps leave a setup-mode card in a failure state,
                                // restoreAmdh must succeed before the update can be finished.
                                if (engine.isSetupMode() && OsuEngine.isFailureStatus(engine.uaiResponse.osuState)) {
                                    OsuStatus restoreStatus = engine.restoreAmdh();
                                    if (restoreStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                        result = restoreStatus;
                                        break process;
                                    }
                                }
                                Log.d("OSU-OsuEngine", "OsuEngine Performing finishUpdate");
                                OsuStatus finishStatus = OsuStatus.OSU_STATUS_FAILED;
                                try {
                                    Log.d("OSU-OsuEngine", "verifyStatus Entry");
                                    // Finishing fetches the UAI again, except at ATR version 48 or
                                    // above in restore mode, and counts as success only when a UAI
                                    // is available and the engine state is consistent.
                                    boolean uaiAvailable = true;
                                    if (OmapiHelper.atrVersion < 48 || !engine.isRestoreMode()) {
                                        engine.uaiResponse = engine.fetchUai();
                                        if (engine.uaiResponse == null) {
                                            Log.e("OSU-OsuEngine", "Not able to Query UAI");
                                            uaiAvailable = false;
                                        }
                                    }
                                    if (uaiAvailable && engine.isStateConsistent()) {
                                        finishStatus = OsuStatus.OSU_STATUS_SUCCESS;
                                    }
                                } catch (Exception e9) {
                                    e9.printStackTrace();
                                    finishStatus = OsuStatus.OSU_STATUS_UNKNOWN;
                                }
                                if (finishStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                    Log.e("OSU-OsuEngine", "OSU Engine Failed to FinishOSUpdate");
                                }
                                // Consistency is checked again here, so an inconsistent state
                                // turns any finish status, even UNKNOWN, into FAILED, which makes
                                // the attempt eligible for a retry.
                                if (!engine.isStateConsistent()) {
                                    Log.e("OSU-OsuEngine", "OSU Engine Failed to Update OSU !!!");
                                    finishStatus = OsuStatus.OSU_STATUS_FAILED;
                                }
                                result = finishStatus;
                            }
                            DebugLog.log("********************************************************", false);
                            DebugLog.log("Status : " + result.message, true);
                            // SUCCESS and every specific failure code end the attempts; only a
                            // plain FAILED goes on to another one.
                            if (result != OsuStatus.OSU_STATUS_FAILED) {
                                break;
                            }
                            // Prepare the next attempt, the last one needs no preparation
                            if (attempt != 3) {
                                // Below ATR version 48 a safe reset prepares the retry, and only a
                                // SHUTTING_DOWN result from it stops the loop, as the reported
                                // status; other reset failures still allow the next attempt. At
                                // version 48 or above the UAI trigger must succeed, or its status
                                // ends the loop as the result.
                                if (OmapiHelper.atrVersion < 48) {
                                    OsuStatus resetStatus = OsuCore.engine.safeReset();
                                    if (resetStatus == OsuStatus.OSU_STATUS_SHUTTING_DOWN) {
                                        finalStatus = resetStatus;
                                        break;
                                    }
                                } else {
                                    result = OsuCore.engine.performUaiTrigger();
                                    if (result != OsuStatus.OSU_STATUS_SUCCESS) {
                                        Log.e("OSU-OSUCore", "performGPUAITrigger failed");
                                        break;
                                    }
                                }
                            }
                            attempt++;
                        }
                    }
                } finally {
                    // These steps run however the attempts ended, including by an exception: the
                    // update flag is cleared, NFC is disabled and the debug log is flushed.
                    KeyHelper.setUpdateInProgress(false);
                    Objects.toString(result);
                    Log.d("OSU-OSUCore", "OS Update completed with status : ".concat(String.valueOf(result)));
                    OsuCore.engine.setNfcEnabled(false);
                    int nfcState = NfcState.state;
                    DebugLog.flush();
                }
                // An override from the integrity check or the shutdown wins; otherwise the loop's
                // result is reported, and only a success marks OsuApduChannel.updateCompleted.
                if (finalStatus != null) {
                    status = finalStatus;
                } else {
                    if (result == OsuStatus.OSU_STATUS_SUCCESS) {
                        OsuApduChannel.updateCompleted = true;
                    }
                    status = result;
                }
            }
            if (status == OsuStatus.OSU_STATUS_SUCCESS) {
                if (OsuAgent.debugEnabled) {
                    Log.d("OSU-SecOsuAgent", "OS Update SuccessFully Completed");
                }
            } else {
                Log.e("OSU-SecOsuAgent", "OS Update Failed");
            }
        } catch (Exception e) {
            // Exceptions thrown outside the inner handlers are printed, and the status reached so
            // far is kept for the callback.
            e.printStackTrace();
        } finally {
            // Agent cleanup is skipped only when the update stopped with SHUTTING_DOWN, which the
            // retry reset is the only source of.
            if (status != OsuStatus.OSU_STATUS_SHUTTING_DOWN) {
                this.agent.cleanup();
            }
            // The listener is checked and called while holding the agent's monitor, and gets the
            // status code together with the agent's callbackData.
            synchronized (this.agent) {
                if (this.agent.listener != null) {
                    this.agent.listener.onOsuResult(status.code, this.agent.callbackData);
                }
            }
            // The busy flag is cleared after the callback and before the shutdown notification.
            OsuAgent.setBusy(false);
            if (status == OsuStatus.OSU_STATUS_SHUTTING_DOWN) {
                if (OsuAgent.debugEnabled) {
                    Log.d("OSU-SecOsuAgent", "ShutDown Complete");
                }
                // For a shutdown, one thread waiting on shutdownLock is woken; notify must be
                // called while holding that lock.
                synchronized (this.agent.shutdownLock) {
                    this.agent.shutdownLock.notify();
                }
            }
        }
    }
}
