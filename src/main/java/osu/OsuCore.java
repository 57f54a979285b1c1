/*
 * Runs an update of a card over an APDU channel from a DER delivery package. loadOsuFile decodes
 * the package and copies its CCI, JCI and update scripts into the inner worker. parseUpdateInfo
 * then turns the JCI's update control records into static OsuEngine state: update type, AMD-H
 * mode, script indices and the highest FSN and its RSN. queryUai reads the card's TLV status into
 * an UpdateInfo. runUpdate and getStatus combine that with optional signature checks before
 * handing the worker to OsuEngine, and the worker's steps send APDUs back through the static
 * wrappers. The channel, setup helper and context fields must be set, and prepareSetup and
 * loadOsuFile must succeed, before running an update; reset tears all of this down.
 */
package osu;

import android.content.Context;
import android.util.Log;

import app.apdu.CommandException;
import app.apdu.CryptoException;
import app.apdu.EcdsaSignature;
import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.constrain.CustomerControlImage;
import app.asn1.constrain.EncodedUpdateControlRecord;
import app.asn1.constrain.ExtendedDeliveryPackage;
import app.asn1.constrain.JcopControlImage;
import app.asn1.constrain.UpdateControlRecord;
import app.asn1.constrain.UpdateScript;
import app.asn1.constrain.UpdateScripts;
import app.asn1.types.Asn1Parser;
import app.asn1.types.Asn1Sequence;
import app.asn1.types.Ia5StringValue;
import app.asn1.types.IntegerValue;
import app.osu.OsuException;
import app.osu.OsuStatus;
import app.osu.OsuStatusInfo;
import app.ota.OtaJobCallback;
import lombok.SneakyThrows;
import modem.ModemController;
import osu.apdu.ApduChannel;
import osu.apdu.ApduHelper;
import osu.apdu.ApduSender;
import osu.util.NfcConfig;
import osu.util.NfcState;
import osu.util.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

/**
 * All the Actual OSU is implemented in this class
 * DER Reading Methods
 * APDU Trigger Methods
 * DER/File/Status Validations
 */
public class OsuCore {
    private static final String TAG = "OSU-OSUCore";

    public static final String logTag = OsuEngine.getVersion();

    /**
     * Set to true in the static block below, so every debugLogging branch in this class runs.
     */
    public static final boolean debugLogging;

    /**
     * ISO 7816 SELECT by AID header with P1 = 04 and an empty body. isAmdhPending sends it alone,
     * and isSuccessResponse compares whole responses against it.
     */
    public static final byte[] selectByAidApdu = new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
    /**
     * isStatusWord compares this pair against the last two bytes of a response, so a reply counts
     * as success only when it ends in 90 00.
     */
    public static final byte[] successStatusBytes = new byte[]{(byte) 0x90, 0x00};
    /**
     * When a CCI or JCI line is rejected with this status word, the worker reports
     * OSU_STATUS_NO_MEM instead of the plain failure.
     */
    public static final byte[] claNotSupportedBytes = new byte[]{(byte) 0x6E, (byte) 0x00};
    /**
     * Mapped to OSU_STATUS_NO_MEM only when it answers the very first APDU of step 1 in
     * triggerStep.
     */
    public static final byte[] unknownErrorBytes = new byte[]{(byte) 0x6F, (byte) 0x00};

    static {
        // Runs once when the class loads, before any instance exists to log or flush through
        // NfcConfig.
        NfcConfig.init();
        debugLogging = true;
    }

    /**
     * Written only by ShutDownTimerTask while holding timerLock, so readers waiting on that lock
     * are woken when it flips.
     */
    public boolean shutdownRequested;
    public ApduSender channel = null;
    public ModemController setupHelper = null;
    /**
     * When true, the INIT command and every CCI and JCI line pass through ApduHelper.wrapApdu
     * before sending. Update script APDUs in triggerStep and restoreAmdh are sent unwrapped either
     * way.
     */
    public boolean secureMode = false;
    public Context context = null;
    public OtaJobCallback eventSink = null;

    public String lastResponse = null;
    /**
     * Checked before and after each card exchange, so a flag raised during a transmit turns the
     * next check into OSU_STATUS_SHUTTING_DOWN. This class only reads it.
     */
    public boolean shuttingDown = false;

    /**
     * Holds everything parsed from the loaded package; reset replaces it with an empty worker, so
     * a file must be loaded again after a reset.
     */
    public OSUWorker worker = null;

    /**
     * Monitor that guards shutdownRequested and is used to notify threads waiting for it.
     */
    public Object timerLock = new Object();

    /**
     * Timer callback that raises shutdownRequested under timerLock and calls notifyAll so any
     * waiter re-checks the flag.
     */
    class ShutDownTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (timerLock) {
                shutdownRequested = true;
                timerLock.notifyAll();
            }
        }
    }

    public OsuCore() {
        new ShutDownTimerTask();
        worker = new OSUWorker();
    }

    /**
     * Read UpdateInfo from the card using query response
     *
     * @return UpdateInfo object
     */
    public final UpdateInfo queryUai() {
        // Without a channel there is nothing to query; callers treat the null result as a failed
        // query.
        if (this.channel == null) {
            Log.e(TAG, "queryUAIInfo : Wrong state ");
            return null;
        }

        // Fixed query command. The reply is expected to be a prefix, a run of TLV entries and a
        // two-byte status word at the end.
        byte[] response = ((ApduChannel) this.channel).sendCommandAPDU(new byte[]{
                (byte) 0x80, (byte) 0xCA, (byte) 0x00, (byte) 0xFE, (byte) 0x02, (byte) 0xDF, (byte) 0x43});

        // A null reply means the transmit failed, so no UpdateInfo is built.
        if (response == null) {
            Log.e(TAG, "Failed to get UAIquery response");

            return null;
        }

        // Bytes from index 3 up to the prefix length must match UpdateInfo.RESPONSE_PREFIX; the
        // first three bytes are not compared. Any mismatch abandons the parse.
        for (short i = 3; i < (short) UpdateInfo.RESPONSE_PREFIX.length; i++) {
            if (i >= response.length || UpdateInfo.RESPONSE_PREFIX[i] != response[i])   {
                System.out.println("UAI: Invalid response prefix");
                return null;
            }
        }

        UpdateInfo updateInfo = new UpdateInfo();
        // hasAmdState starts false and becomes true only if tag 0x90 appears. isAmdhPending,
        // verifyStatus and isSuccessResponse branch on it.
        updateInfo.hasAmdState = false;

        // TLV entries start after the response prefix
        short current = 7;

        // Stops two bytes before the end so the trailing status word is never read as a tag. Each
        // pass reads a one-byte tag and a one-byte length, stores the value, then jumps past len
        // bytes.
        while (current < response.length - 2) {
            byte tag = response[current++];
            byte len = response[current++];
            switch (tag) {
                case (byte) 0x80:
                    updateInfo.imageId = response[current];
                    break;
                case (byte) 0x81:
                    // Builds a big-endian 16-bit value: the high byte is shifted and the low byte
                    // masked. For example, 0x01 0x2C gives 256 + 44 = 300. The short cast keeps 16
                    // bits, so 0xFF 0xFF gives -1.
                    updateInfo.fsn = (short)((response[current] << 8) + (response[current + 1] & 0xFF));
                    break;
                case (byte) 0x82:
                    updateInfo.maxFsn = (short)((response[current] << 8) + (response[current + 1] & 0xFF));
                    break;
                case (byte) 0x83:
                    updateInfo.amdhFsn = (short)((response[current] << 8) + (response[current + 1] & 0xFF));
                    break;
                case (byte) 0x84:
                    updateInfo.amdhRefCsn = (short)((response[current] << 8) + (response[current + 1] & 0xFF));
                    break;
                case (byte) 0x85:
                    updateInfo.status = (short)((response[current] << 8) + (response[current + 1] & 0xFF));
                    break;
                case (byte) 0x86:
                    // Copies len bytes into the array UpdateInfo already holds. If len exceeds
                    // that array's size, arraycopy throws IndexOutOfBoundsException.
                    System.arraycopy(response, current, updateInfo.stateId, 0, len);
                    break;
                case (byte) 0x87:
                    updateInfo.amdHashId = response[current];
                    break;
                case (byte) 0x88:
                    System.arraycopy(response, current, updateInfo.amdOwnerHash, 0, len);
                    break;
                case (byte) 0x89:
                    System.arraycopy(response, current, updateInfo.amdDigest, 0, len);
                    break;
                case (byte) 0x8A:
                    updateInfo.amdhFlags = response[current];
                    break;
                case (byte) 0x8B:
                    updateInfo.amdhRsn = (short)((response[current] << 8) + (response[current + 1] & 0xFF));
                    break;
                case (byte) 0x8C:
                    System.arraycopy(response, current, updateInfo.amdhDataId, 0, len);
                    break;
                case (byte) 0x8D:
                    updateInfo.csn = (short)((response[current] << 8) + (response[current + 1] & 0xFF));
                    break;
                case (byte) 0x8E:
                    updateInfo.csnCounter = (short)((response[current] << 8) + (response[current + 1] & 0xFF));
                    break;
                case (byte) 0x90:
                    // Presence of this tag is what tells callers the card reports amdState
                    // directly, rather than needing the SELECT probe.
                    updateInfo.amdState = (short) response[current];
                    updateInfo.hasAmdState = true;
                    break;
                default:
                    // Any unrecognised tag aborts the whole parse with null rather than being
                    // skipped, so callers see the same result as a failed query.
                    System.out.println("Unknown tag in query response");
                    return null;
            }
            // Skips the value so the next pass starts at the next tag.
            current += len;
        }
        return updateInfo;
    }

    /**
     * Read CCI from DER file
     */
    public final boolean readCci() {
        // Needs readDeliveryFile to have set deliveryPackage first. Only the reference is copied,
        // and loadOsuFile calls this right after that step.
        if (worker.deliveryPackage != null) {
            worker.cciFile = worker.deliveryPackage.deliveryPackage.cci;
            if (debugLogging){
                Log.d(TAG, "read CCI Success");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Reading JCI from DER File
     *
     * @return boolean of the Status
     */
    public final boolean readJci() {
        // Same precondition as readCci. The JCI copied here is what parseUpdateInfo reads its
        // update control records from.
        if (worker.deliveryPackage != null) {
            worker.jciFile = worker.deliveryPackage.deliveryPackage.content.jci;
            if (debugLogging){
                Log.d(TAG, "read JCI Success");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reading UpdateScripts From DER File
     *
     * @return boolean status of reading Scripts for DER
     */
    public final boolean readUpdateScripts() {
        // Same precondition as readCci. The scripts stored here are looked up by index in
        // readScriptValue, triggerStep and restoreAmdh.
        if (worker.deliveryPackage != null) {
            worker.scripts = worker.deliveryPackage.deliveryPackage.content.scripts;
            if (debugLogging){
                Log.d(TAG, "read Update Scripts Success");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read Update Script index  from DER based on the tag
     *
     * @param tag     script Section
     * @param scripts update script object
     * @return DER section index
     */
    public final short readScriptValue(int tag, UpdateScripts scripts) throws OsuException {
        // A missing script set is an error rather than a -1 result, so parseUpdateInfo fails
        // loudly when scripts were never loaded.
        if (scripts == null) {
            throw new OsuException("Update Script Not available ");
        }
        short scriptIndex = -1;

        // Finds the first APDU in the script whose INS byte (index 1) is 0xEA. Inside it, the
        // first 0xE9 byte marks a tag, then a length, then a two-byte big-endian value. For
        // example, ... E9 02 00 05 yields 5. If no such APDU or tag exists, -1 is returned.
        for (String s : scripts.getScript(tag).apdus) {
            byte[] apdu = HexUtils.fromHex(s);
            if (apdu[1] == (byte) 0xEA) {
                for (int i = 1; i < apdu.length; i++) {
                    if (apdu[i] == (byte) 0xE9) {
                        i++; // point to length
                        i++; // point to value
                        // Only checks that the first value byte exists before reading it and the
                        // byte after.
                        if (i < apdu.length) {
                            scriptIndex = (short) ((apdu[i] << 8) | (apdu[i + 1] & 0xFF));
                        }
                        break;
                    }
                }
                // Only the first 0xEA APDU is examined, even if it holds no 0xE9 tag.
                break;
            }
        }
        return scriptIndex;
    }

    /**
     * Validate UpdateIinfo and DER information
     *
     * @return boolean status of the Update or Not
     */
    public final boolean isAmdhPending(UpdateInfo updateInfo) {
        boolean isAmdhPending = false;
        // Only an AMD-H update (mode set by parseUpdateInfo) on a card reporting status 0x5A can
        // be pending; every other case returns false.
        if (null != updateInfo && OsuEngine.updateMode == AmdhMode.AMDH && updateInfo.status == 0x5A) {
            if (updateInfo.hasAmdState) {
                Log.d(TAG, "AMD-H Host resume supported");
                // The mask clears bit 0, so any other set bit means pending. For example, amdState
                // 1 gives 0 (not pending), while 2 or 3 give a non-zero result (pending).
                if ((updateInfo.amdState & ~1) !=0){
                    isAmdhPending = true;
                }
            } else {
                Log.d(TAG, "AMD-H Auto-resume supported");
                // Cards without amdState are probed with a bare SELECT. A reply other than 90 00
                // is taken as an unfinished AMD-H operation. sendRaw skips the shuttingDown
                // checks.
                isAmdhPending = !sendRaw(selectByAidApdu);
            }
        }
        return isAmdhPending;
    }


    /**
     * Actual  Update Send Interface
     *
     * @return Status of the Update
     */
    @SneakyThrows
    public OsuStatus runUpdate() {
        // FAILED is the default result, so an early return on bad state reports a plain failure.
        OsuStatus updateStatus = OsuStatus.OSU_STATUS_FAILED;
        // loadOsuFile must have succeeded, since it is the only path here that sets the package,
        // JCI and CCI, and the caller must have assigned the channel.
        if (this.channel == null || worker == null || worker.jciFile == null || worker.cciFile == null
                ||  worker.deliveryPackage == null) {
            Log.e(TAG, "Wrong State");
            return updateStatus;
        }
        try {
            lastResponse = null;
            // A shutdown seen during the reset is returned as is, before any card query.
            updateStatus = resetChannel();
            if (updateStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                return updateStatus;
            }
            // Signature verification runs once, before the retry loop; a rejected package returns
            // OSU_STATUS_INVALID_UPDATE without retrying.
            if (ApduHelper.isIntegrityCheckRequired()){
                if (!verifyDelivery()){
                    return OsuStatus.OSU_STATUS_INVALID_UPDATE;
                }
            }
            // Up to three attempts, and only OSU_STATUS_FAILED triggers another. Any other result,
            // including NO_MEM or UNKNOWN, ends the loop. Each attempt queries the card again so
            // the engine sees current state.
            int verificationRetry = 3;
            for (int i = 1; i <= verificationRetry; i++) {
                if (shuttingDown) {
                    return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
                }
                UpdateInfo updateInfo = queryUai();
                if (null == updateInfo) {
                    Log.e(TAG, "Not able to Query UAI");
                    return OsuStatus.OSU_STATUS_FAILED;
                } else {
                    // Published into OsuEngine's static state; isSuccessResponse reads
                    // OsuEngine.updateInfo during the steps that follow.
                    OsuEngine.updateInfo = updateInfo;

                    if (shuttingDown) {
                        return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
                    }
                    OsuEngine.interrupted = isAmdhPending(updateInfo);
                    if (shuttingDown) {
                        return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
                    }
                    if (debugLogging) {
                        Log.d(TAG, "is JCOP in eUICC Domain : " + OsuEngine.interrupted);
                    }
                    // The engine is handed the worker, whose initialize, triggerStep and
                    // restoreAmdh methods send the actual APDUs.
                    updateStatus = OsuEngine.execute(worker);
                    NfcConfig.log("*********************************************************************", false);
                    NfcConfig.log("Status : " + updateStatus.label, true);

                    if (updateStatus != OsuStatus.OSU_STATUS_FAILED) {
                        break;
                    } else if (i != verificationRetry) {
                        OsuStatus resetStatus = resetChannel();
                        if (resetStatus == OsuStatus.OSU_STATUS_SHUTTING_DOWN) {
                            return resetStatus;
                        }
                        Thread.sleep(1000);
                    }
                }
            }
        } finally {
            // Runs on every exit from the try, including early returns, so logged lines are
            // flushed even for a shutdown or failed query.
            NfcConfig.flush();
        }
        // The applied flag is raised only for a full success; reset clears it again.
        if (updateStatus == OsuStatus.OSU_STATUS_SUCCESS) {
            ApduChannel.updateApplied = true;
        }
        return updateStatus;
    }

    /**
     * Simple Status API. Throws IOException when the channel is not initilized
     * or the UAI query fails.
     *
     * @param doAdvance boolean parameter to indicate do you want to validate the update or not
     * @return Status of the Update
     */
    @SneakyThrows
    public OsuStatusInfo getStatus(boolean doAdvance) {
        // The message starts as the UNKNOWN label and is overwritten once the card has answered.
        OsuStatusInfo statusInfo = new OsuStatusInfo();
        int statusCode = OsuStatus.OSU_STATUS_FAILED.code;
        statusInfo.message = OsuStatus.OSU_STATUS_UNKNOWN.label;

        // @SneakyThrows lets this checked IOException leave the method even though it is not
        // declared.
        if (this.channel == null) {
            Log.e(TAG, "Channel Not initilized");
            throw new IOException("Channel Not initilized");
        }
        ApduChannel channel = ((ApduChannel) this.channel);
        // Resets the channel directly, without the shuttingDown checks resetChannel performs.
        channel.reset();
        UpdateInfo updateInfo = queryUai();
        if (null == updateInfo) {
            Log.e(TAG, "Not able to Query UAI");
            throw new IOException("Not able to Query UAI");
        } else {
            statusCode = OsuStatus.OSU_STATUS_SUCCESS.code;
            // Without doAdvance, only the card's own status decides the message: 0x5A means up to
            // date, anything else means incomplete.
            statusInfo.message = (updateInfo.status == 0x5A) ? "Up To Date" : "Incomplete Update";
            // Advance means please validate the delivery file also
            if (doAdvance) {
                // Advanced mode first checks the package signature when ApduHelper requires it,
                // and stops with "Invalid DER File" if the check fails.
                if (ApduHelper.isIntegrityCheckRequired()){
                    if (!verifyDelivery()){
                        statusInfo.message = "Invalid DER File";
                        return statusInfo;
                    }
                }
                // Mirrors the engine setup runUpdate performs before execute, so validateUpdate
                // sees the same card state.
                OsuEngine.updateInfo = updateInfo;
                OsuEngine.interrupted = isAmdhPending(updateInfo);
                if (debugLogging) {
                    Log.d(TAG, "is JCOP in eUICC Domain : " + OsuEngine.interrupted);
                }
                // the validation result is mapped by its position in the status enum
                switch (OsuEngine.validateUpdate().ordinal()) {
                    case 0:
                        if (!statusInfo.message.equals("Incomplete Update")) {
                            statusInfo.message = "Update Required";
                        }
                        break;
                    case 10:
                        statusInfo.message = "Incomplete Update";
                        break;
                    case 5:
                        statusInfo.message = "Up To Date";
                        break;
                    case 4:
                        statusInfo.message = "Invalid DER File";
                        break;
                    default:
                        break;
                }
            }
        }
        return statusInfo;
    }

    /**
     * This API sends the select and response commands of an update script,
     * one APDU at a time, and stops at the first failure.
     *
     * @return Status of the last sent command
     */
    public final OsuStatus sendPackage(UpdateScript script) throws CommandException {
        int reqRspIndex;
        //find response command
        reqRspIndex = script.findCommandIndex(1);
        List<String> apdus = script.apdus;
        byte[] apdu = null;
        OsuStatus updateStatus = OsuStatus.OSU_STATUS_FAILED;
        // Looks only at the first three APDUs and sends those with INS EA and P1 12, or SELECT by
        // AID (A4 04); the others among them are skipped. A script shorter than three lines makes
        // apdus.get throw.
        for (int j = 0; j < 3; j++) {
            apdu = HexUtils.fromHex(apdus.get(j));
            if ((apdu[1] == (byte) 0xEA && apdu[2] == (byte) 0x12) ||
                    (apdu[1] == (byte) 0xA4 && apdu[2] == (byte) 0x04)) {
                // The first failed or shutdown status is returned at once, so the response command
                // is never sent after a failed setup command.
                if ((updateStatus = sendChecked(apdu)) != OsuStatus.OSU_STATUS_SUCCESS) {
                    return updateStatus;
                }
            }
        }
        // The status of this final command is what the caller receives when all earlier sends
        // succeeded.
        apdu = HexUtils.fromHex(apdus.get(reqRspIndex));
        return sendChecked(apdu);
    }

    /**
     * Sends an APDU and attaches the card response to the returned status
     *
     * @param commandToSend APDU
     * @return OsuStatus message
     */
    public final OsuStatus sendApdu(byte[] commandToSend) {
        // Unlike sendChecked, this keeps the card reply in the returned status's payload, which
        // the worker reads to spot specific status words such as 6E 00.
        OsuStatus updateStatus = OsuStatus.OSU_STATUS_FAILED;
        if (shuttingDown) {
            return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
        }
        if (this.channel == null) {
            return updateStatus;
        }
        byte[] response = ((ApduChannel) this.channel).sendCommandAPDU(commandToSend);
        if (shuttingDown) {
            return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
        }
        // Logged before the status check, so failed replies are recorded too.
        NfcConfig.log(response, false);

        //Check Apdu Command was Success or Not
        if (this.isStatusWord(response, OsuCore.successStatusBytes)) {
            updateStatus = OsuStatus.OSU_STATUS_SUCCESS;
        }
        updateStatus.payload = response;
        return updateStatus;
    }

    /**
     * UI main thread Calls this API to load the DER file to OSUWorker
     *
     * @param filePath valid file path
     * @return Status of DER loading
     */
    public OsuStatus loadOsuFile(String filePath) {
        // A null path and a missing file are both reported as FILE_NOT_FOUND; every parse problem
        // below becomes INVALID_FILE.
        if (null == filePath) {
            Log.e(TAG, "File Path cann't be null");
            return OsuStatus.OSU_STATUS_FILE_NOT_FOUND;
        }
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Log.e(TAG, "File Not Found at " + filePath);
                return OsuStatus.OSU_STATUS_FILE_NOT_FOUND;
            }
            // The file's first element must be a root sequence whose first item is an IA5 string
            // and second an integer. A wrong shape raises a cast or index exception, which the
            // generic catch turns into INVALID_FILE.
            Asn1Sequence der = Asn1Sequence.decode(
                    ByteUtils.fromFile(file, true));
            Asn1Sequence rootSeq = (Asn1Sequence) der.elements.get(0);
            Ia5StringValue tag = (Ia5StringValue) rootSeq.elements.get(0);
            String seqTag = tag.value.getString();
            if (debugLogging) {
                Log.d(TAG, "TAG From DER is " + seqTag);
            }
            // Only packages whose root tag reads "EDP" go on to full parsing.
            if (!seqTag.equals("EDP")) {
                throw new OsuException("JCOPControlImageData Tag did not match expected value. " +
                        "Expected JCI, but was " + seqTag + ".");
            }
            IntegerValue version = (IntegerValue) rootSeq.elements.get(1);
            version.value.toInt();
            // Order matters: readDeliveryFile creates the package the three readers copy from, and
            // parseUpdateInfo needs jciFile. The && chain stops at the first false. Because
            // parseUpdateInfo returns false when no record raised derFsn, such a file is also
            // reported invalid.
            if (!(readDeliveryFile(file) &&
                    readCci() &&
                    readJci() &&
                    readUpdateScripts() &&
                    parseUpdateInfo())) {
                Log.e(TAG, "Reading DER File Failed ");
                return OsuStatus.OSU_STATUS_INVALID_FILE;
            }
        } catch (CryptoException e) {
            Log.e(TAG, "Exception in JSBL : " + e.getMessage());
            return OsuStatus.OSU_STATUS_INVALID_FILE;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return OsuStatus.OSU_STATUS_INVALID_FILE;
        }
        // The path is recorded only after a full success. A failure partway keeps whatever the
        // earlier readers already stored in the worker.
        if (worker != null) {
            worker.filePath = filePath;
        }
        return OsuStatus.OSU_STATUS_SUCCESS;
    }

    /**
     * Derives the update type, AMD-H mode, script indices and DER FSN/RSN from the JCI's update
     * control records into OsuEngine's static fields. Returns true only when some non-AMD-H record
     * raised derFsn, and false for an invalid AMD-H layout.
     */
    public final boolean parseUpdateInfo() throws OsuException {
        if (worker == null || worker.jciFile == null) {
            return false;
        }
        // Clears the engine state from any earlier package so the max-FSN search and index slots
        // start fresh.
        OsuEngine.reset();
        boolean forceUpdate = false;
        boolean isOneStep = false;
        /**
         *  1. Check teh Number of OSU ID's To Update
         *  2. if 1 then Enable onStepRealUpdate
         *  3. enable for loop on each OsuID, extract the Required Value from DER and initlize the Core
         */
        List<EncodedUpdateControlRecord> ucrSequence = worker.jciFile.image.osIds.toList();
        // A package with exactly one record is a one-step update; with AMD-H, three records also
        // count, as checked further down.
        if (ucrSequence.size() == 1) {
            if (debugLogging) {
                Log.d(TAG, "Fill OSU Engine as One Step Update");
            }
            isOneStep = true;
        }
        Integer value;
        for (UpdateControlRecord updateControlRecord : ucrSequence) {
            // Only the first OS id of each record decides how it is treated.
            value = updateControlRecord.osIds.get(0);
            // Id 0x11 marks a self update, except in a single-record package, where the one-step
            // logic below decides the type.
            if (value == 0x11 && !(isOneStep)) {
                if (debugLogging) {
                    Log.d(TAG, "Fill OSU Engine as SELF Update Found in DER");
                }
                OsuEngine.updateType = UpdateType.SELF;
            }

            //0x5A is Amdh Data id
            if (value == 0x5A) {
                // set remaining info of UCR
                OsuEngine.updateMode = AmdhMode.AMDH;
                // The first 0x5A record supplies the backup index and the second the restore
                // index. A third would overwrite the restore index.
                if (OsuEngine.isUnset(OsuEngine.amdhIndex)) {
                    OsuEngine.amdhIndex = updateControlRecord.scriptIndex;
                } else {
                    OsuEngine.restoreIndex = updateControlRecord.scriptIndex;
                }
            } else {
                // Keep the FSN and RSN of the record with the highest FSN
                if ((int) updateControlRecord.fsns.get(0) > OsuEngine.derFsn) {
                    OsuEngine.derFsn = ((int) updateControlRecord.fsns.get(0));
                    OsuEngine.derRsn = ((int) updateControlRecord.rsns.get(0));
                    forceUpdate = true;
                }
            }
        }
        if (debugLogging) {
            Log.d(TAG, "DERRSN :" + OsuEngine.derRsn + " DERFSN : " + OsuEngine.derFsn);
        }

        // Packages without any 0x5A record run in normal mode and skip the index checks.
        if (!(OsuEngine.updateMode == AmdhMode.AMDH)) {
            if (debugLogging){
                Log.d(TAG, "Not Amdh Update Assuming as Normal Update");
            }
            OsuEngine.updateMode = AmdhMode.NORMAL;
        } else if (OsuEngine.isUnset(OsuEngine.amdhIndex) || OsuEngine.isUnset(OsuEngine.restoreIndex)) {
            OsuEngine.reset();
            Log.e(TAG, "Invalid AmdH Update");
            return false;
        } else {
            // The values behind the 0xE9 tag in the two AMD-H scripts must equal derRsn and derFsn
            // respectively, or the package is rejected.
            OsuEngine.updateIndex = readScriptValue(OsuEngine.amdhIndex, worker.scripts);
            OsuEngine.stepIndex = readScriptValue(OsuEngine.restoreIndex, worker.scripts);
            if (debugLogging) {
                Log.d(TAG, "AmdhBackUpCSN :" + OsuEngine.updateIndex + " AmdhRestoreCSN : " + OsuEngine.stepIndex);
            }
            if (!((OsuEngine.updateMode == AmdhMode.AMDH &&
                    OsuEngine.updateIndex == OsuEngine.derRsn &&
                    OsuEngine.stepIndex == OsuEngine.derFsn))) {
                return false;
            }
            if (ucrSequence.size() == 3) {
                if (debugLogging) {
                    Log.d(TAG, "Fill OSU Engine as One Step Update with AMdh");
                }
                isOneStep = true;
            }
        }

        // For a one-step update, equal DER FSN and RSN mean a one-step self update; otherwise it
        // is a one-step real update.
        if (isOneStep) {
            if (OsuEngine.derFsn == OsuEngine.derRsn) {
                if (debugLogging) {
                    Log.d(TAG, "Fill OSU Engine as 1 Step Self Update");
                }
                OsuEngine.updateType = UpdateType.ONESTEP_SELF;
            } else {
                if (debugLogging) {
                    Log.d(TAG, "Fill OSU Engine as 1 Step REAL Update");
                }
                OsuEngine.updateType = UpdateType.ONESTEP_REAL;
            }
        }
        // If no branch above chose a type, it is still INVALID, and the update falls back to REAL.
        if (OsuEngine.updateType == UpdateType.INVALID) {
            if (debugLogging) {
                Log.d(TAG, "Fill OSU Engine as REAL Update");
            }
            OsuEngine.updateType = UpdateType.REAL;
        }
        return forceUpdate;
    }

    /**
     * Read OsuFile from the Local Directory
     *
     * @param source File object
     * @return boolean of the Status
     */
    public final boolean readDeliveryFile(File source) throws CryptoException, IOException {
        // The ExtendedDeliveryPackage constructor parses the whole file; its CryptoException or
        // IOException propagates to loadOsuFile, which turns it into INVALID_FILE.
        if (source != null) {
            worker.deliveryPackage = new ExtendedDeliveryPackage(source);
            if (debugLogging){
                Log.d(TAG, "readExtendedDeliveryPackage Success");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validate the Response
     *
     * @param response     apdu response sent by the osu controller
     * @param checkSuccess boolean value depending on which it will validate
     * @return staus of the response validation
     */
    public final boolean isSuccessResponse(byte[] response, boolean checkSuccess) {
        // When the card reported amdState, this always returns false. Otherwise it is true only if
        // checkSuccess is set and the bytes at indices 1 and 2 are EA 12, or the array equals the
        // SELECT header exactly. An array shorter than three bytes throws.
        if (!OsuEngine.updateInfo.hasAmdState) {
            return checkSuccess && (((response[1] & 0xFF) == 0xEA && (response[2] & 0xFF) == 0x12) ||
                    Arrays.equals(response, selectByAidApdu));
        } else {
            return false;
        }
    }

    /**
     * Apdu Response Validation Message
     *
     * @param lastResponse last received apdu
     * @param toLookFor    Validation Value
     */
    public final boolean isStatusWord(byte lastResponse[], byte toLookFor[]) {
        // Null or short replies and a malformed expected pair all return false instead of
        // throwing, so a missing reply reads as failure.
        if (lastResponse == null || lastResponse.length < 2
                || toLookFor == null || toLookFor.length != 2) {
            Log.e(TAG, "Invalid Response to Check");
            return false;
        }
        // Compares only the trailing two bytes. For example, any reply ending ... 90 00 matches
        // successStatusBytes, whatever data comes before.
        return toLookFor[1] == lastResponse[lastResponse.length - 1] && toLookFor[0] == lastResponse[lastResponse.length - 2];
    }

    /**
     * HELPER API , Try to Reset the channel
     *
     * @return status of the channel
     */
    public final OsuStatus resetChannel() {
        // Checks shutdown both before and after the reset, so a shutdown during the reset is not
        // reported as success.
        if (shuttingDown) {
            return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
        }
        if (this.channel == null) {
            return OsuStatus.OSU_STATUS_FAILED;
        }
        ((ApduChannel) this.channel).reset();

        if (shuttingDown) {
            return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
        }

        return OsuStatus.OSU_STATUS_SUCCESS;
    }

    /**
     * Sends the bytes
     *
     * @param command APDU
     * @return true if the response ends with the success status word
     */
    public final boolean sendRaw(byte[] command) {
        // Has no null-channel or shutdown checks; callers must ensure the channel is set. The
        // reply is logged before being checked for 90 00.
        byte[] lastResponse = ((ApduChannel) channel).sendCommandAPDU(command);
        NfcConfig.log(lastResponse, false);
        return isStatusWord(lastResponse, OsuCore.successStatusBytes);
    }

    /**
     * Calls sendRaw and Validate Command Success
     *
     * @param data APDU
     * @return Status of the Command
     */
    public final OsuStatus sendChecked(byte[] data) {
        // Wraps sendRaw with shutdown checks on both sides and reduces the reply to SUCCESS or
        // FAILED, dropping the reply bytes.
        if (shuttingDown) {
            return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
        }
        boolean success = sendRaw(data);
        if (shuttingDown) {
            return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
        }
        if (success) {
            return OsuStatus.OSU_STATUS_SUCCESS;
        }
        return OsuStatus.OSU_STATUS_FAILED;
    }


    /**
     * HELPER method to validate the delivery file signature on the card
     *
     * @return Status of the verification
     */
    public final boolean verifyDelivery() {
        // Needs a loaded package and an open channel, because the check is carried out by the
        // card.
        if (channel == null || worker == null || worker.deliveryPackage == null) {
            Log.e(TAG, "Wrong State");
            return false;
        }
        try {

            // Hashes the package body's encoded tag with SHA-256; the card receives this hash, not
            // the raw package.
            byte[] hash = HexUtils.sha256(worker.deliveryPackage.deliveryPackage.toSequence().getTag().getEncoded());
            ExtendedDeliveryPackage toUse = worker.deliveryPackage;
            byte[] signature = null;
            // An unsigned package passes a null signature on to ApduHelper.buildSignedApdu.
            if (toUse.signature == null) {
                signature = null;
            } else {
                try {
                    // The DER-encoded ECDSA signature is split into r and s, each brought to a
                    // fixed length and concatenated into raw r||s. Any parse failure becomes a
                    // CryptoException, which the outer catch turns into false.
                    EcdsaSignature seq = EcdsaSignature.parse(
                            Asn1Parser.parse(
                                    toUse.signature));
                    signature = toUse.toFixedLength(seq.rValue).concat(toUse.toFixedLength(
                            seq.sValue)).toByteArray();
                } catch (Exception e) {
                    throw new CryptoException("Invalid or no signature present in the delivery file.");
                }
            }
            byte[] apdu = ApduHelper.buildSignedApdu(hash, signature);

            // A null command from the builder counts as failed verification; otherwise the card's
            // 90 00 reply alone decides the result.
            if (apdu != null) {
                if (sendRaw(apdu)) {
                    return true;
                }
            }
        } catch (CryptoException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * OSU core internal methods wrappers
     */
    public static OsuStatus sendPackageFor(OsuCore osuCore, UpdateScript s) throws CommandException {
        // These static wrappers let OSUWorker and other callers reach the instance methods through
        // an explicit OsuCore reference.
        return osuCore.sendPackage(s);
    }

    public static OsuStatus sendCommandFor(OsuCore osuCore, byte[] s) {
        return osuCore.sendChecked(s);
    }

    public static OsuStatus sendApduFor(OsuCore osuCore, byte[] s) {
        return osuCore.sendApdu(s);
    }

    public static boolean isShuttingDown(OsuCore osuCore) {
        return osuCore.shuttingDown;
    }

    public static boolean matchesResponse(OsuCore osuCore, byte[] actual, boolean expected) {
        return osuCore.isSuccessResponse(actual, expected);
    }

    public static boolean matchesStatusWord(OsuCore osuCore, byte[] actual, byte[] expected) {
        return osuCore.isStatusWord(actual, expected);
    }

    public static OsuStatus resetFor(OsuCore osuCore) {
        return osuCore.resetChannel();
    }

    /**
     * Holds the parts of the loaded package and implements the steps the engine drives. As an
     * inner class it reads secureMode, shuttingDown and the channel through OsuCore.this.
     */
    private class OSUWorker implements StepRunner {
        public ExtendedDeliveryPackage deliveryPackage = null;
        public JcopControlImage jciFile = null;
        public CustomerControlImage cciFile = null;
        public UpdateScripts scripts = null;
        public String filePath = null;

        /**
         * Tiggers CCI Apdus
         *
         * @return Status of the Request
         */
        public final OsuStatus runCciApdus() {
            try {
                OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
                // Each CCI line is hex-decoded, wrapped in secure mode and sent in order; the
                // first failure stops the run. A bad hex line or other exception is reported as
                // UNKNOWN.
                for (String s : cciFile.toApduLines()) {
                    byte apdu[] = HexUtils.fromHex(s);
                    if (secureMode) {
                        apdu = ApduHelper.wrapApdu(apdu);
                    }
                    osuStatus = sendApduFor(OsuCore.this, apdu);
                    if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                        Log.e(TAG, "CCI APDU Failed");
                        // The payload is checked only after a failure; a 6E 00 reply becomes
                        // NO_MEM, and any other failure is returned unchanged.
                        if (osuStatus.payload != null &&
                                matchesStatusWord(OsuCore.this, osuStatus.payload, claNotSupportedBytes)) {
                            return OsuStatus.OSU_STATUS_NO_MEM;
                        }
                        return osuStatus;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return OsuStatus.OSU_STATUS_UNKNOWN;
            }
            return OsuStatus.OSU_STATUS_SUCCESS;
        }

        /**
         * Trigger JCI Apdus
         *
         * @return Status of the Request
         */
        public final OsuStatus runJciApdus() {
            try {
                OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;

                // Same sequence as runCciApdus but over the JCI lines, with the same 6E 00 to
                // NO_MEM mapping.
                for (String s : jciFile.toApduLines()) {
                    byte[] apdu = HexUtils.fromHex(s);
                    if (secureMode) {
                        apdu = ApduHelper.wrapApdu(apdu);
                    }
                    osuStatus = sendApduFor(OsuCore.this, apdu);
                    if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                        Log.e(TAG, "JCI APDU Failed");
                        if (osuStatus.payload != null
                                && matchesStatusWord(OsuCore.this, osuStatus.payload, claNotSupportedBytes)) {
                            return OsuStatus.OSU_STATUS_NO_MEM;
                        }
                        return osuStatus;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return OsuStatus.OSU_STATUS_UNKNOWN;
            }
            return OsuStatus.OSU_STATUS_SUCCESS;
        }

        /**
         * Trigger Particular Script Index
         *
         * @param update Script Index
         * @return Status of the Step
         */
        public OsuStatus restoreAmdh(int update) {
            // Logged before the channel reset, so the index shows even if the reset fails.
            if (debugLogging) {
                Log.d(TAG, "Triggering AmdH restore at Index : " + update);
            }
            try {
                OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
                // The channel is reset before the restore script, as with every worker step.
                osuStatus = resetFor(OsuCore.this);
                if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                    return osuStatus;
                }
                UpdateScript script = scripts.getScript(update);
                NfcConfig.log("eUICC Restore", true);
                // for each  step
                for (String line : script.apdus) {
                    byte[] apdu = HexUtils.fromHex(line);
                    osuStatus = sendCommandFor(OsuCore.this, apdu);

                    if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                        if (debugLogging) {
                            Log.d(TAG, "Restore Failed");
                        }

                        return osuStatus;
                    }
                }
                return OsuStatus.OSU_STATUS_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                return OsuStatus.OSU_STATUS_UNKNOWN;
            }
        }

        /**
         * Trigger Particular Script Index
         *
         * @param scriptIndex Script Index
         * @return Status of the Step
         */
        public OsuStatus triggerStep(byte scriptIndex) {
            OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
            // Only steps 1 to 3 are accepted; any other index fails before the channel is touched.
            if (scriptIndex > 3 || scriptIndex < 1) {
                Log.e(TAG, "triggerStep : Invalid Step " + scriptIndex);
                return osuStatus;
            }
            if (debugLogging) {
                Log.d(TAG, "Triggering Step " + scriptIndex);
            }
            try {
                osuStatus = resetFor(OsuCore.this);
                if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                    return osuStatus;
                }
                // find script
                UpdateScript script = scripts.getScript(scriptIndex);
                NfcConfig.log("STEP : " + scriptIndex, true);
                // Counts APDUs that succeeded, so index 0 at a failure means the very first APDU
                // of the step failed.
                int index = 0;
                for (String line : script.apdus) {
                    byte[] apdu = HexUtils.fromHex(line);

                    osuStatus = sendApduFor(OsuCore.this, apdu);
                    if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                        Log.e(TAG, "Step " + scriptIndex + " Failed");
                        // only the first APDU of step 1 may report missing memory
                        if (scriptIndex == 1 && index == 0 &&
                                osuStatus.payload != null && matchesStatusWord(OsuCore.this, osuStatus.payload, unknownErrorBytes)) {
                            osuStatus = resetFor(OsuCore.this);
                            if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                                if (debugLogging) {
                                    Log.d(TAG, "Reset fail " + osuStatus);
                                }
                            }
                            osuStatus = OsuStatus.OSU_STATUS_NO_MEM;
                            break;
                        }
                        return osuStatus;
                    }
                    index++;
                }
                // After a full run this is the last APDU's SUCCESS, or NO_MEM after the break. An
                // empty script returns the reset's SUCCESS.
                return osuStatus;
            } catch (Exception e) {
                e.printStackTrace();
                return OsuStatus.OSU_STATUS_UNKNOWN;
            }
        }

        /**
         * Trigger Initilization Section CCI/JCI
         *
         * @return OsuStatus message
         */
        public OsuStatus initialize() {
            // Runs the setup phase in a fixed order: channel reset, INIT command, all CCI lines,
            // then all JCI lines. Each stage runs only if the previous one succeeded.
            OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
            try {

                osuStatus = resetFor(OsuCore.this);
                if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                    return osuStatus;
                }

                // Fixed command sent first in the setup phase; in secure mode it is wrapped like
                // the CCI and JCI lines.
                byte[] initApdu = new byte[]{
                        (byte) 0x4F, (byte) 0x70, (byte) 0x80, (byte) 0x13, (byte) 0x04, (byte) 0x4A, (byte) 0x55, (byte) 0x41, (byte) 0x49};

                if (secureMode) {
                    initApdu = ApduHelper.wrapApdu(initApdu);
                }
                NfcConfig.log("INIT", true);

                // Sent through sendChecked, so only the 90 00 check decides whether the CCI and
                // JCI lines follow.
                osuStatus = sendCommandFor(OsuCore.this, initApdu);

                if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                    Log.e(TAG, "Trigger UAI Failed");
                    return osuStatus;
                }

                osuStatus = runCciApdus();
                if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                    return osuStatus;
                }
                osuStatus = runJciApdus();
                return osuStatus;

            } catch (Exception e) {
                e.printStackTrace();
                return OsuStatus.OSU_STATUS_UNKNOWN;
            }
        }
    }

    /**
     * Closes the channel and resets the setup helper and engine state
     *
     * @return boolean status of reset
     */
    public boolean reset() {
        // Tears down in order: close the channel, disable the setup helper, turn NFC state off,
        // clear engine state and the applied flag, then drop the loaded package by replacing the
        // worker. It always returns true.
        if (this.channel != null) {
            ((ApduChannel) this.channel).close();
        }
        if (this.setupHelper != null) {
            setupHelper.setEnabled(false);
        }
        NfcState.apply(false, context);
        OsuEngine.reset();
        ApduChannel.updateApplied = false;
        this.worker = new OSUWorker();
        return true;
    }

    /**
     * Prepares the OSU setup by opening the basic channel
     *
     * @return boolean status of the setup
     */
    public boolean prepareSetup() {
        byte[] response;
        if (debugLogging) {
            Log.d(TAG, "prepareOsuSetup Entry");
        }
        // All three fields must be set even though only the channel is used here.
        if (this.channel == null || setupHelper == null || context == null) {
            Log.e(TAG, "Wrong State");
            return false;
        }
        try {
            // A null reply or any exception while opening the basic channel counts as failure, so
            // callers get false rather than an exception.
            response = ((ApduChannel) this.channel).openBasicChannel();
            if (debugLogging) {
                Log.d(TAG, "Openbasic channel Response " + ByteUtils.toHex(response, 0));
            }
            if (null == response) {
                Log.e(TAG, "Not able to Access (Channel open Failed) ");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

        if (debugLogging) {
            Log.d(TAG, "prepareOsuSetup Success");
        }
        return true;
    }

    /**
     * Checks whether the card reports a complete update matching the DER FSN
     *
     * @return Status of the verification
     */
    public boolean verifyStatus() throws OsuException {
        if (debugLogging) {
            Log.d(TAG, "verifyStatus Entry");
        }
        boolean isEuiccEnabled = false;
        // Unlike queryUai's null return, a missing channel here is raised as an OsuException.
        if (this.channel == null) {
            Log.e(TAG, "Wrong state ");
            throw new OsuException("Invalid State.");
        }
        UpdateInfo updateInfo = queryUai();
        if (null == updateInfo) {
            Log.e(TAG, "Not able to Query UAI");
            return false;
        } else {
            OsuEngine.updateInfo = updateInfo;
            // True only when the card status is 0x5A and maxFsn equals fsn, amdhFsn and the
            // package's derFsn. For example, 7, 7, 7 and 7 pass, while a derFsn of 6 fails. derFsn
            // comes from parseUpdateInfo, so a package should be loaded first.
            isEuiccEnabled = updateInfo.status == 0x5A;
            isEuiccEnabled = isEuiccEnabled &&
                    updateInfo.maxFsn == updateInfo.fsn &&
                    updateInfo.maxFsn == updateInfo.amdhFsn
                    && updateInfo.maxFsn == OsuEngine.derFsn;

            // A pending AMD-H state, where any bit besides bit 0 is set, overrides an otherwise
            // matching result.
            if (updateInfo.hasAmdState && (updateInfo.amdState & ~1) != 0) {
                Log.e(TAG, "AMD-H update pending");
                isEuiccEnabled =  false;
            }
        }
        return isEuiccEnabled;
    }
}
