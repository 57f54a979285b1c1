/*
 * Drives an update session on a secure element through a single OsuEngine shared per process,
 * talking to the element over an OsuChannel. queryUai sends a fixed query and parses the
 * tag-length-value reply into a UaiInfo, which checkUpdateStatus, isUpdateReady, isUpToDate,
 * canResume and restoreAmdh then read. triggerStep sends the hex command records that asnHelper
 * supplies for a step and always tries performReset afterwards. Two static values are shared by
 * every path: needsReset decides whether performReset sends anything on newer ATRs, and
 * lastResponse keeps the head, tail and status of the latest failed command. uaiResponse must be
 * filled by queryUai, and asnHelper set, before the status and step methods are called.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Timer;

/**
 * The mode field selects behaviour through the predicates below, and OmapiHelper.atrVersion (48 or
 * more versus less) splits almost every method into two paths.
 */
public final class OsuEngine {
    public static final byte[] selectCommand;
    public static final byte[] successStatus;
    private static final byte[] retryStatus;
    public static final byte[] claErrorStatus;
    private static final byte[] genericErrorStatus;
    private static final byte[] resetStatus;
    private static final byte[] noMemStatus;
    /**
     * Ten bytes: up to eight command bytes followed by the two status bytes of the most recent
     * failure; each failure overwrites it and nothing here clears it.
     */
    private static byte[] lastResponse;
    /**
     * Starts true so the first performReset on a newer ATR really sends its reset; it is set again
     * by triggerStep, handleStepError and the retry in performUaiTrigger, and cleared only after a
     * reset succeeds.
     */
    private static boolean needsReset;
    private static OsuEngine instance;

    /**
     * -1 means unset, matching isUnset; checkUpdateStatus and isUpToDate compare the card's
     * versions against it.
     */
    public int installedVersion = -1;
    public int activeId = -1;
    public UaiInfo uaiResponse = null;
    /**
     * Read only through the predicates: 2 or 3 is resume mode, 1 or 3 is offset mode, 4 is
     * re-query mode, so mode 3 is both resume and offset and the default 6 is none of them.
     */
    public int mode = 6;
    public int index = -1;
    public boolean flagged = false;
    protected String label = null;
    public AsnHelper asnHelper = null;
    public final OsuChannel channel;
    private final Context context;
    public final KeyHelper settings;
    /**
     * Overwritten on every getInstance call, so the latest caller decides whether triggerOsu wraps
     * its command.
     */
    public boolean wrapApdus;

    static {
        selectCommand = new byte[]{0, -92, 4, 0, 0};
        successStatus = new byte[]{-112, 0};
        retryStatus = new byte[]{-97, -1};
        claErrorStatus = new byte[]{110, 0};
        genericErrorStatus = new byte[]{111, 0};
        resetStatus = new byte[]{111, 0};
        noMemStatus = new byte[]{106, -124};
        lastResponse = null;
        needsReset = true;
        instance = null;
    }

    private OsuEngine(OsuChannel osuChannel, Context context, KeyHelper keyHelper, boolean wrap) {
        this.channel = osuChannel;
        this.context = context;
        this.settings = keyHelper;
        this.wrapApdus = wrap;
    }

    /**
     * The instance is built only on the first call where all three objects are non-null; later
     * calls ignore their channel, context and helper and only replace the wrap flag, and the
     * result stays null until such a call happens.
     */
    protected static OsuEngine getInstance(OsuChannel osuChannel, Context context, KeyHelper keyHelper, boolean wrap) {
        if (instance == null && osuChannel != null && context != null && keyHelper != null) {
            instance = new OsuEngine(osuChannel, context, keyHelper, wrap);
        }
        OsuEngine osuEngine = instance;
        if (osuEngine != null) {
            osuEngine.wrapApdus = wrap;
        }
        return osuEngine;
    }

    // Keeps the head and tail of the failed command together with its status word.
    private static final void recordFailure(byte[] command, byte[] response) {
        // Layout example: a 12-byte command keeps bytes 0-3 and 8-11 in slots 0-7; a 5-byte
        // command fills slots 0-4 and leaves 5-7 zero; slots 8-9 always get the response's last
        // two bytes. An empty command or a response under two bytes only logs, keeping the
        // previous lastResponse.
        int length = command.length;
        if (length != 0 && response != null) {
            int responseLength = response.length;
            if (responseLength >= 2) {
                lastResponse = new byte[10];
                if (length > 8) {
                    System.arraycopy(command, 0, lastResponse, 0, 4);
                    System.arraycopy(command, length - 4, lastResponse, 4, 4);
                } else {
                    System.arraycopy(command, 0, lastResponse, 0, length);
                }
                System.arraycopy(response, responseLength - 2, lastResponse, 8, 2);
                return;
            }
        }
        Log.e("OSU-OsuEngine", "Invalid command response buffer");
    }

    /**
     * isUpdateReady treats these status values as not ready.
     */
    public static boolean isAbortedState(short s) {
        return s == 16 || s == 32 || s == 48;
    }

    /**
     * These status values make checkUpdateStatus pick resumeVersion and make isUpdateReady report
     * not ready.
     */
    public static boolean isResumableState(short s) {
        return s == 3 || s == 4 || s == 64 || s == 80 || s == 96;
    }

    public static boolean isUnset(int i) {
        return i == -1;
    }

    /**
     * Only the last two bytes of the response are compared, so a reply carrying data in front of
     * its status still matches; a null or one-byte response logs and counts as no match.
     */
    public static boolean checkStatus(byte[] response, byte[] status) {
        if (response != null && response.length >= 2 && status != null) {
            if (status[1] == response[response.length - 1] && status[0] == response[response.length - 2]) {
                return true;
            }
            return false;
        }
        Log.e("OSU-OsuEngine", "Invalid Response to Check");
        return false;
    }

    /**
     * Needs uaiResponse and asnHelper to be set; any exception, including one from a null, is
     * swallowed and the result keeps whatever info was set last, starting from the unknown
     * description.
     */
    public final OsuStatusResult checkUpdateStatus(UaiInfo uaiInfo) {
        OsuStatusResult osuStatusResult = new OsuStatusResult();
        osuStatusResult.info = OsuStatus.OSU_STATUS_UNKNOWN.description;
        try {
            if (!isUpdateReady()) {
                // The action index defaults to the card's currentVersion and switches to
                // resumeVersion only in resume mode when the card reports state 90 with a
                // resumable status.
                int actionIndex = uaiInfo.currentVersion;
                if (isResumeMode()) {
                    UaiInfo current = this.uaiResponse;
                    if (current.state == 90 && current.hasStatus && isResumableState(current.status)) {
                        actionIndex = uaiInfo.resumeVersion;
                    }
                }
                // A positive action index from asnHelper means the package has a matching action
                // for the card's state, reported as an incomplete update; zero or negative is
                // reported as an invalid file.
                osuStatusResult.info = this.asnHelper.getActionIndex(this.uaiResponse.state, actionIndex, uaiInfo.version) > 0 ? "Incomplete Update" : "Invalid DER File";
                return osuStatusResult;
            }
            // "Update Required" is provisional: when the card's version equals installedVersion it
            // is overwritten below, e.g. version 7 with installedVersion 7 ends as "Up To Date"
            // even if an action exists.
            if (this.asnHelper.getActionIndex(1, uaiInfo.currentVersion, uaiInfo.version) > 0) {
                osuStatusResult.info = "Update Required";
            }
            if (uaiInfo.version == this.installedVersion) {
                osuStatusResult.info = "Up To Date";
                return osuStatusResult;
            }
        } catch (Exception e) {
            // the result keeps the last info set
        }
        return osuStatusResult;
    }

    /**
     * On newer ATRs the reset command is sent only while needsReset is set; a failure records the
     * exchange and leaves the flag set so the next call tries again. On older ATRs a fixed command
     * is sent, its response ignored, and the result is always success.
     */
    public final OsuStatus performReset() {
        if (OmapiHelper.atrVersion >= 48) {
            if (needsReset) {
                Log.d("OSU-OsuEngine", "Performing GP-APDU based reset ");
                byte[] command = OmapiHelper.resAidPrefix;
                byte[] response = this.channel.processResponse(command);
                if (!checkStatus(response, successStatus)) {
                    recordFailure(command, response);
                    return OsuStatus.OSU_STATUS_FAILED;
                }
                try {
                    // Waits 10 ms after a successful reset before clearing the flag; an interrupt
                    // is only logged and the flag is still cleared.
                    Thread.sleep(10L);
                } catch (Exception e) {
                    e.toString();
                    Log.d("OSU-OsuEngine", "sleep interrupted " + e.toString());
                }
                needsReset = false;
            } else {
                Log.d("OSU-OsuEngine", "Skipping reset After this Step ......... ");
            }
        } else {
            Log.d("OSU-OsuEngine", "Performing reset ");
            ((OsuApduChannel) this.channel).processResponse(new byte[]{-128, -33, -17, 0, 0});
        }
        return OsuStatus.OSU_STATUS_SUCCESS;
    }

    /**
     * Does nothing and reports success unless DebugLog.nfcControl is on. Disabling records success
     * in the "OSUJar" preferences under isNfcDisabled, and enabling is tried only when that flag
     * says an earlier call of this method turned NFC off, so it never turns on NFC that was off
     * for other reasons.
     */
    public final OsuStatus notifyNFC(boolean disable) {
        if (DebugLog.nfcControl) {
            Context context = this.context;
            boolean done = false;
            SharedPreferences sharedPreferences = context.getSharedPreferences("OSUJar", 0);
            boolean wasDisabled = sharedPreferences.getBoolean("isNfcDisabled", false);
            NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(context);
            if (defaultAdapter != null) {
                boolean isEnabled = defaultAdapter.isEnabled();
                if (!isEnabled) {
                    isEnabled = defaultAdapter.isEnabled();
                }
                boolean enableResult = true;
                failed:
                {
                    if (!disable) {
                        if (!wasDisabled) {
                            return OsuStatus.OSU_STATUS_SUCCESS;
                        }
                        boolean debug = NfcState.debug;
                        if (debug) {
                            Log.d("OSU-NfcHandler", "Enable NFC");
                        }
                        int i = 0;
                        // At most three enable calls are made, 500 ms apart: i counts 0, 1, 2 and
                        // the check at i = 3 stops the loop. The loop also ends as soon as the
                        // adapter reports enabled or enable returns true; if the adapter was
                        // already on, enableResult stays true and the flag is cleared.
                        while (!defaultAdapter.isEnabled()) {
                            int next = i + 1;
                            if (i >= 3) {
                                break;
                            }
                            enableResult = defaultAdapter.enable();
                            if (enableResult) {
                                break;
                            }
                            if (debug) {
                                Log.d("OSU-NfcHandler", "attemptDeadServiceRecovery");
                            }
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                                if (NfcState.debug) {
                                    e.toString();
                                    Log.d("OSU-NfcHandler", "Exception is " + e.toString());
                                }
                            }
                            i = next;
                        }
                        if (enableResult) {
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putBoolean("isNfcDisabled", false);
                            edit.commit();
                            return OsuStatus.OSU_STATUS_SUCCESS;
                        }
                        // done takes the false enableResult, so the check below returns failure
                        // for the enable path.
                        done = enableResult;
                    } else {
                        // An adapter that is already off is left alone and the preference is not
                        // written.
                        if (!isEnabled) {
                            return OsuStatus.OSU_STATUS_SUCCESS;
                        }
                        // NfcState.state is set to 3 before the receiver is registered and disable
                        // is requested, so a later state of 1 can only come from a change seen
                        // after this point.
                        synchronized (NfcState.lock) {
                            boolean debug = NfcState.debug;
                            if (debug) {
                                Log.d("OSU-NfcHandler", "Disable NFC");
                            }
                            NfcState.state = 3;
                            IntentFilter intentFilter = new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED");
                            context.registerReceiver(NfcState.receiver, intentFilter);
                            if (!defaultAdapter.disable()) {
                                if (debug) {
                                    Log.d("OSU-NfcHandler", "Not Able to Disable NFC");
                                }
                                // A refused disable leaves the labelled block and reaches the
                                // shared "Failed to disable NFC" return.
                                context.unregisterReceiver(NfcState.receiver);
                                break failed;
                            }
                            NfcState.timer = new Timer();
                            NfcDisableTask nfcDisableTask = new NfcDisableTask();
                            NfcState.timer.schedule(nfcDisableTask, 4000L);
                        }
                        Object lock = NfcState.lock;
                        synchronized (lock) {
                            // When the state is not yet 1, the thread waits on the lock until
                            // NfcState.changed is set, then clears changed for the next use; an
                            // interrupt is logged and the wait continues.
                            if (NfcState.state != 1) {
                                while (!NfcState.changed) {
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                        Log.w("OSU-NfcHandler", "Disabling NFC Failed : " + e.getMessage());
                                    }
                                }
                                NfcState.changed = false;
                            }
                            // Success is judged only by the final state being 1, so a change to
                            // any other state counts as failure.
                            if (NfcState.state != 1) {
                                Log.w("OSU-NfcHandler", "Not able to disable NFC in 4000 ms");
                            } else {
                                done = true;
                            }
                            // The timer is cancelled on both outcomes so NfcDisableTask cannot run
                            // after the wait has ended.
                            Timer timer = NfcState.timer;
                            if (timer != null) {
                                timer.cancel();
                            }
                        }
                        if (done) {
                            if (NfcState.debug) {
                                Log.d("OSU-NfcHandler", "NFC Disabled");
                            }
                            SharedPreferences.Editor edit2 = sharedPreferences.edit();
                            edit2.putBoolean("isNfcDisabled", true);
                            edit2.commit();
                        } else {
                            Log.e("OSU-NfcHandler", "Not able to disable NFC");
                        }
                        context.unregisterReceiver(NfcState.receiver);
                    }
                    if (done) {
                        return OsuStatus.OSU_STATUS_SUCCESS;
                    }
                    // Only a failed enable returns here; a failed disable falls through to the
                    // shared failure return after the block.
                    if (!disable) {
                        Log.d("OSU-OsuEngine", "Failed to enable NFC");
                        return OsuStatus.OSU_STATUS_FAILED;
                    }
                }
                Log.d("OSU-OsuEngine", "Failed to disable NFC");
                return OsuStatus.OSU_STATUS_FAILED;
            }
            // A device without an adapter is logged and still reported as success.
            Log.e("OSU-NfcHandler", "NfcAdapter is null");
        }
        return OsuStatus.OSU_STATUS_SUCCESS;
    }

    /**
     * Only runs on newer ATRs. The first reply decides: success returns at once, the retry status
     * forces a reset and resends the trigger once, and any other status fails. Every failure
     * records the last exchange; an exception gives OSU_STATUS_UNKNOWN.
     */
    public final OsuStatus performUaiTrigger() {
        if (OmapiHelper.atrVersion < 48) {
            return OsuStatus.OSU_STATUS_SUCCESS;
        }
        OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
        try {
            Log.d("OSU-OsuEngine", "perform GP UAI Trigger");
            byte[] command = OmapiHelper.uaiAidPrefix;
            byte[] response = this.channel.processResponse(command);
            if (checkStatus(response, successStatus)) {
                osuStatus = OsuStatus.OSU_STATUS_SUCCESS;
            } else if (checkStatus(response, retryStatus)) {
                // Forcing the flag makes performReset send its command even if an earlier reset
                // had cleared it.
                needsReset = true;
                if (performReset() == OsuStatus.OSU_STATUS_SUCCESS) {
                    Log.d("OSU-OsuEngine", "Retry GP-UAI Trigger");
                    response = this.channel.processResponse(command);
                    if (checkStatus(response, successStatus)) {
                        osuStatus = OsuStatus.OSU_STATUS_SUCCESS;
                    }
                }
            }
            if (osuStatus == OsuStatus.OSU_STATUS_FAILED) {
                recordFailure(command, response);
            }
            return osuStatus;
        } catch (Exception e) {
            e.printStackTrace();
            return OsuStatus.OSU_STATUS_UNKNOWN;
        }
    }

    /**
     * uaiResponse is replaced even when the query fails, so a failed call leaves it null for the
     * methods that read it.
     */
    public final OsuStatus queryUai() {
        OsuStatus osuStatus = OsuStatus.OSU_STATUS_GET_DATA_FAILED;
        try {
            UaiInfo uaiInfo = queryUaiInfo();
            this.uaiResponse = uaiInfo;
            if (uaiInfo == null) {
                Log.e("OSU-OsuEngine", "Not able to Query UAI");
                return osuStatus;
            }
        } catch (Exception e) {
            // only an IOException raised undeclared by the channel is handled here
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
            Log.e("OSU-OsuEngine", "Exception while UAI Query or Reset");
            return OsuStatus.OSU_STATUS_UNKNOWN;
        }
        return OsuStatus.OSU_STATUS_SUCCESS;
    }

    /**
     * An IOException from the reset counts as success; other exceptions propagate.
     */
    public final OsuStatus reset() {
        Log.d("OSU-OsuEngine", "reset Entry");
        try {
            return performReset();
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            return OsuStatus.OSU_STATUS_SUCCESS;
        }
    }

    /**
     * The raw response is stored in the returned status value's data field, which triggerStep
     * reads straight after the call to classify a failure.
     */
    public final OsuStatus sendCommand(byte[] command) {
        OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
        byte[] response = this.channel.processResponse(command);
        DebugLog.dump(response);
        if (checkStatus(response, successStatus)) {
            osuStatus = OsuStatus.OSU_STATUS_SUCCESS;
        } else {
            recordFailure(command, response);
        }
        osuStatus.data = response;
        return osuStatus;
    }

    /**
     * Same exchange as sendChecked, with the boolean turned into a status.
     */
    public final OsuStatus sendApdu(byte[] command) {
        if (sendChecked(command)) {
            return OsuStatus.OSU_STATUS_SUCCESS;
        }
        return OsuStatus.OSU_STATUS_FAILED;
    }

    /**
     * Maps a failed step reply to a status on newer ATRs: the out-of-memory status gives
     * OSU_STATUS_NO_MEM and the reset status gives FAILED, and both set needsReset; any other
     * reply gives FAILED and leaves the flag. With resetNow the reset runs here, but the returned
     * status is the same whether or not it succeeds.
     */
    public final OsuStatus handleStepError(byte[] response, boolean resetNow) {
        if (OmapiHelper.atrVersion < 48) {
            return OsuStatus.OSU_STATUS_SUCCESS;
        }
        OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
        if (response != null && checkStatus(response, noMemStatus)) {
            needsReset = true;
            osuStatus = OsuStatus.OSU_STATUS_NO_MEM;
        } else if (response != null && checkStatus(response, resetStatus)) {
            needsReset = true;
        }
        if (resetNow && needsReset) {
            try {
                if (performReset() != OsuStatus.OSU_STATUS_SUCCESS) {
                    Log.e("OSU-OsuEngine", "Failed to perform reset");
                    return osuStatus;
                }
            } catch (Exception e) {
                if (!(e instanceof IOException)) {
                    throw e;
                }
                e.printStackTrace();
            }
        }
        return osuStatus;
    }

    /**
     * Needs uaiResponse and asnHelper. The step is the action index for the card's state,
     * resumeVersion and version, so index 0 is accepted here while checkUpdateStatus needs a
     * positive one; in offset mode it moves up by one, e.g. index 2 in mode 3 triggers step 3.
     */
    public final OsuStatus restoreAmdh() {
        UaiInfo uaiInfo = this.uaiResponse;
        int stepIndex = this.asnHelper.getActionIndex(uaiInfo.state, uaiInfo.resumeVersion, uaiInfo.version);
        if (stepIndex < 0) {
            return OsuStatus.OSU_STATUS_FAILED;
        }
        Log.d("OSU-OsuEngine", "Triggering AmdH Restore at Index " + stepIndex);
        if (isOffsetMode()) {
            stepIndex++;
        }
        // The reset, the step and the re-query must run in this order; the re-query refreshes
        // uaiResponse after the step, and the first non-success status is returned.
        OsuStatus resetStatus = reset();
        if (resetStatus != OsuStatus.OSU_STATUS_SUCCESS) {
            return resetStatus;
        }
        OsuStatus stepStatus = triggerStep(stepIndex);
        if (stepStatus != OsuStatus.OSU_STATUS_SUCCESS) {
            return stepStatus;
        }
        OsuStatus queryStatus = queryUai();
        if (queryStatus != OsuStatus.OSU_STATUS_SUCCESS) {
            Log.e("OSU-OsuEngine", "Not able to Query UAI");
        }
        return queryStatus;
    }

    /**
     * Resets first so the trigger command goes out on a reset element; the fixed command is
     * wrapped by OmapiHelper.wrapApdu only when wrapApdus is set, and any exception becomes
     * OSU_STATUS_UNKNOWN.
     */
    public final OsuStatus triggerOsu() {
        try {
            OsuStatus resetStatus = performReset();
            if (resetStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                return resetStatus;
            }
            byte[] command = {79, 112, -128, 19, 4, -34, -83, -66, -17};
            OsuStatus osuStatus = sendApdu(this.wrapApdus ? OmapiHelper.wrapApdu(command) : command);
            if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                Log.d("OSU-OsuEngine", "Trigger OSU Failed");
                return osuStatus;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return OsuStatus.OSU_STATUS_UNKNOWN;
        }
        return OsuStatus.OSU_STATUS_SUCCESS;
    }

    /**
     * Sends the step's records in order and stops at the first failure. Every path tries
     * performReset before leaving, so needsReset, taken from asnHelper on newer ATRs, decides
     * whether that final reset sends anything. An empty record list counts as a completed step.
     */
    public final OsuStatus triggerStep(int i) {
        OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
        Log.d("OSU-OsuEngine", "Triggering Step " + i);
        OsuStatus result = null;
        boolean completed = false;
        try {
            if (OmapiHelper.atrVersion >= 48) {
                needsReset = this.asnHelper.isImageResetRequired(i);
            }
            List<String> imageRecords = this.asnHelper.getImageRecords(i);
            DebugLog.print("STEP : " + i, true);
            boolean first = true;
            boolean failed = false;
            for (String record : imageRecords) {
                osuStatus = sendCommand(Utils.getBytesFromHexString(record));
                if (osuStatus == OsuStatus.OSU_STATUS_SUCCESS) {
                    first = false;
                    continue;
                }
                Log.e("OSU-OsuEngine", "Step " + i + " Failed");
                byte[] data = osuStatus.data;
                // The reset is deferred (resetNow false) to the end of this method; a no-memory
                // reply upgrades the plain FAILED from sendCommand.
                if (handleStepError(data, false) == OsuStatus.OSU_STATUS_NO_MEM) {
                    osuStatus = OsuStatus.OSU_STATUS_NO_MEM;
                }
                // a 6F00 on the first command of step 1 is reported as out of memory
                if (i == 1 && first && data != null && checkStatus(data, genericErrorStatus)) {
                    result = OsuStatus.OSU_STATUS_NO_MEM;
                } else {
                    result = osuStatus;
                }
                failed = true;
                break;
            }
            if (!failed) {
                // Only newer ATRs in mode 4 re-query the card after a step; a failed query becomes
                // the step's result.
                if (OmapiHelper.atrVersion < 48 || !isRequeryMode()) {
                    completed = true;
                } else {
                    osuStatus = queryUai();
                    if (osuStatus == OsuStatus.OSU_STATUS_SUCCESS) {
                        completed = true;
                    } else {
                        result = osuStatus;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = OsuStatus.OSU_STATUS_UNKNOWN;
        } catch (Throwable e) {
            try {
                performReset();
            } catch (Exception e1) {
                if (!(e1 instanceof IOException)) {
                    throw e1;
                }
                e1.printStackTrace();
            }
            throw e;
        }
        // After a completed step the reset's own status is returned, so a failed reset turns a
        // good step into FAILED; an IOException from it returns the step's status.
        if (completed) {
            try {
                return performReset();
            } catch (Exception e) {
                if (!(e instanceof IOException)) {
                    throw e;
                }
                e.printStackTrace();
                return osuStatus;
            }
        }
        // On failure the reset is still tried but its outcome never changes the returned result.
        try {
            performReset();
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null on any failure. On newer ATRs a non-success reply triggers one recovery: close
     * the channel, reopen and check the select response, re-parse the ATR (which can change
     * atrVersion for later calls), send OmapiHelper.resetCommand, then repeat the query once.
     */
    public final UaiInfo queryUaiInfo() {
        short offset = 7;
        byte[] command = {-128, -54, 0, -2, 2, -33, 67};
        byte[] response = this.channel.processResponse(command);
        if (response == null) {
            Log.e("OSU-OsuEngine", "Failed to get UAIquery response");
            return null;
        }
        if (!checkStatus(response, successStatus)) {
            Log.e("OSU-OsuEngine", "UAIquery response code not success ");
            if (OmapiHelper.atrVersion < 48) {
                recordFailure(command, response);
                return null;
            }
            this.channel.close();
            if (!checkStatus(this.channel.getSelectResponse(), successStatus)) {
                Log.e("OSU-OsuEngine", "Not able to Open Session");
                return null;
            }
            OmapiHelper.parseAtr(this.channel.getAtr());
            if (!checkStatus(this.channel.transmitApdu(OmapiHelper.resetCommand), successStatus)) {
                Log.e("OSU-OsuEngine", "Not able to Open-Channel Again");
                return null;
            }
            response = this.channel.processResponse(command);
            if (response == null) {
                Log.e("OSU-OsuEngine", "Failed to get UAIquery response after reselection");
                return null;
            }
            if (!checkStatus(response, successStatus)) {
                recordFailure(command, response);
                return null;
            }
        }
        // Only header bytes 3 to 5 are compared with UaiInfo.responsePrefix; bytes 0 to 2 are not
        // checked.
        for (int i = 3; i < 6; i++) {
            if (UaiInfo.responsePrefix[i] != response[i]) {
                System.out.println("UAI: Invalid response prefix");
                return null;
            }
        }
        UaiInfo uaiInfo = new UaiInfo();
        uaiInfo.hasStatus = false;
        // tag-length-value records follow the 7-byte header, up to the status word
        short valueOffset;
        byte length;
        // Each record is a tag byte, a length byte, then the value, and the next tag starts at
        // value offset plus length: a tag at 7 with length 2 has its value at 9 and 10 and the
        // next tag at 11. Parsing stops before the final two status bytes.
        for (; offset < response.length - 2; offset = (short) (valueOffset + length)) {
            byte tag = response[offset];
            short lengthOffset = (short) (offset + 1);
            valueOffset = (short) (lengthOffset + 1);
            length = response[lengthOffset];
            switch (tag) {
                case -128:
                    uaiInfo.tag80 = response[valueOffset];
                    break;
                case -127:
                    // Big-endian pair: high byte shifted left 8 plus the masked low byte, cast to
                    // char so the result is unsigned, e.g. bytes 1, 2 give 258 and bytes -1, 0
                    // give -256, which the cast turns into 65280.
                    uaiInfo.version = (char) ((response[valueOffset + 1] & 255) + (response[valueOffset] << 8));
                    break;
                case -126:
                    uaiInfo.currentVersion = (char) ((response[valueOffset + 1] & 255) + (response[valueOffset] << 8));
                    break;
                case -125:
                    uaiInfo.baseVersion = (char) ((response[valueOffset + 1] & 255) + (response[valueOffset] << 8));
                    break;
                case -124:
                    uaiInfo.resumeVersion = (char) ((response[valueOffset + 1] & 255) + (response[valueOffset] << 8));
                    break;
                case -123:
                    uaiInfo.state = (char) ((response[valueOffset + 1] & 255) + (response[valueOffset] << 8));
                    break;
                case -122:
                    System.arraycopy(response, valueOffset, uaiInfo.tag86, 0, length);
                    break;
                case -121:
                    uaiInfo.tag87 = response[valueOffset];
                    break;
                case -120:
                    System.arraycopy(response, valueOffset, uaiInfo.tag88, 0, length);
                    break;
                case -119:
                    System.arraycopy(response, valueOffset, uaiInfo.tag89, 0, length);
                    break;
                case -118:
                    uaiInfo.tag8A = response[valueOffset];
                    break;
                case -117:
                    // Stored as a short, so a high byte with its top bit set yields a negative
                    // value, unlike the char-cast fields.
                    uaiInfo.tag8B = (short) ((response[valueOffset + 1] & 255) + (response[valueOffset] << 8));
                    break;
                case -116:
                    System.arraycopy(response, valueOffset, uaiInfo.tag8C, 0, length);
                    break;
                case -115:
                    uaiInfo.tag8D = (char) ((response[valueOffset + 1] & 255) + (response[valueOffset] << 8));
                    break;
                case -114:
                    uaiInfo.tag8E = (char) ((response[valueOffset + 1] & 255) + (response[valueOffset] << 8));
                    break;
                case -112:
                    uaiInfo.status = response[valueOffset];
                    // hasStatus, false until this tag is seen, lets isUpdateReady, isUpToDate and
                    // canResume tell a missing status from a status of 0.
                    uaiInfo.hasStatus = true;
                    break;
                default:
                    // Any unknown tag discards the whole reply instead of skipping that record.
                    System.out.println("Unknown tag in query response");
                    return null;
            }
        }
        return uaiInfo;
    }

    /**
     * Restores the per-session fields to their initial values; label, asnHelper, wrapApdus,
     * needsReset and lastResponse are left as they are.
     */
    public final void clear() {
        this.installedVersion = -1;
        this.activeId = -1;
        this.uaiResponse = null;
        this.mode = 6;
        this.flagged = false;
        this.index = -1;
    }

    /**
     * Only in resume mode with state 90. With a status, any set bit other than bit 0 allows
     * resume: 1 gives false, 2 or 3 gives true. Without a status, selectCommand is sent and a
     * failed select is what reports true.
     */
    public final boolean canResume(UaiInfo uaiInfo) {
        if (isResumeMode() && uaiInfo.state == 90) {
            if (uaiInfo.hasStatus) {
                Log.d("OSU-OsuEngine", "AMD-H Host resume supported");
                return (uaiInfo.status & ~1) != 0;
            }
            Log.d("OSU-OsuEngine", "AMD-H Auto-resume supported");
            if (!sendChecked(selectCommand)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isResumeMode() {
        return this.mode == 2 || this.mode == 3;
    }

    /**
     * Needs uaiResponse. On newer ATRs it is ready only when OmapiHelper.unsupportedAtr is set,
     * the state is 1 and current, base and target versions are equal. On older ATRs state 90 with
     * no status is ready, and aborted or resumable statuses are not, e.g. status 3 gives false.
     */
    public final boolean isUpdateReady() {
        if (OmapiHelper.atrVersion >= 48) {
            return OmapiHelper.unsupportedAtr && this.uaiResponse.state == 1 && this.uaiResponse.currentVersion == this.uaiResponse.baseVersion && this.uaiResponse.baseVersion == this.uaiResponse.version;
        }
        if (this.uaiResponse.state != 90) {
            return false;
        }
        if (!this.uaiResponse.hasStatus) {
            return true;
        }
        if (isAbortedState(this.uaiResponse.status)) {
            return false;
        }
        return !isResumableState(this.uaiResponse.status);
    }

    public final boolean isRequeryMode() {
        return this.mode == 4;
    }

    public final boolean isOffsetMode() {
        return this.mode == 1 || this.mode == 3;
    }

    /**
     * On newer ATRs, equal current, target, base and installed versions skip the state check;
     * otherwise state 90 is also required. In both cases a status with any bit beyond bit 0 makes
     * the result false.
     */
    public final boolean isUpToDate() {
        boolean upToDate = true;
        check:
        {
            if (OmapiHelper.atrVersion >= 48) {
                int current = this.uaiResponse.currentVersion;
                if (current == this.uaiResponse.version && current == this.uaiResponse.baseVersion && current == this.installedVersion) {
                    break check;
                }
            }
            int current = this.uaiResponse.currentVersion;
            if (this.uaiResponse.state != 90 || current != this.uaiResponse.version || current != this.uaiResponse.baseVersion || current != this.installedVersion) {
                upToDate = false;
            }
        }
        if (this.uaiResponse.hasStatus && (this.uaiResponse.status & ~1) != 0) {
            return false;
        }
        return upToDate;
    }

    /**
     * Shared by sendApdu and canResume: a non-success reply is recorded in lastResponse before
     * false is returned.
     */
    protected final boolean sendChecked(byte[] command) {
        byte[] response = this.channel.processResponse(command);
        DebugLog.dump(response);
        boolean success = checkStatus(response, successStatus);
        if (!success) {
            recordFailure(command, response);
        }
        return success;
    }

    public final void initialize() {
        OmapiInitGuard.init();
    }
}
