/*
 * Loads a signed update package into a shared OsuEngine, prepares the secure-element channel, and
 * sends the package signature to the card. loadPackage parses the DER file through
 * AsnHelper.instance and fills the helper's tables. From the control entries it then sets
 * engine.mode, engine.installedVersion and engine.activeId, and records the path in engine.label.
 * prepareSetup checks the channel, reads the ATR through OmapiHelper.parseAtr, may send an access
 * command and starts the debug log. sendSignature depends on both steps: it needs engine.label
 * from a successful load and branches on OmapiHelper.atrVersion; close releases the channel and
 * resets the engine and shared flags.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class OsuCore {
    /**
     * Expected two-byte status word; OsuEngine.checkStatus compares the select and access
     * responses with it, and any other result aborts setup.
     */
    private static final byte[] SW_SUCCESS = {(byte) 0x90, 0x00};


    public OsuChannel channel = null;
    public KeyHelper keyHelper = null;
    /**
     * Passed to OsuEngine.getInstance; prepareSetup clears it when the ATR version is 0x30 or
     * higher, so later getInstance calls see false.
     */
    public boolean authRequired = false;
    public Context context = null;
    public OtaUpdateJob connection = null;
    public String logPath = null;
    /**
     * Assigned once in the static block below, so the string is built and logged when the class
     * loads.
     */
    public static final String version;
    /**
     * Static, so every OsuCore instance shares one engine; loadPackage and prepareSetup both
     * reassign it from OsuEngine.getInstance, and sendSignature and close read whichever was
     * stored last.
     */
    public static OsuEngine engine = null;
    public final Object lock = new Object();
    public static final boolean debugEnabled = true;

    static {
        String versionString = String.format("Version: NXP_AR_%02X_%05X_%02d.%02X.%02X", 0, 518144, 16, 7, 0);
        Log.i("OSU-OsuEngine", "OSU Engine : " + versionString);
        version = versionString;
    }

    protected OsuCore() {
        // The task receives this core; the constructor keeps no reference to the task.
        new CoreNotifyTask(this);
    }

    /**
     * Returns SUCCESS, FILE_NOT_FOUND or INVALID_FILE. Parsed parts go into the shared
     * AsnHelper.instance, so fields filled before a failing step stay set; only a fully valid
     * package sets engine.label, which sendSignature requires.
     */
    protected final OsuStatus loadPackage(String path) {
        OsuStatus status = OsuStatus.OSU_STATUS_SUCCESS;

        engine = OsuEngine.getInstance(channel, context, keyHelper, authRequired);
        engine.stepTable = AsnHelper.instance;

        // Without the helper nothing can be parsed, so the call fails before the file is touched.
        if (engine.stepTable == null) {
            return OsuStatus.OSU_STATUS_FAILED;
        }

        int ret;
        if (path == null) {
            ret = OsuStatus.OSU_STATUS_FILE_NOT_FOUND.code;
        } else {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    ret = OsuStatus.OSU_STATUS_FILE_NOT_FOUND.code;
                } else {
                    // The outer sequence's first element must itself be a sequence whose first
                    // element is the IA5 tag; any other shape throws, and the catch below turns
                    // that into INVALID_FILE.
                    Asn1Sequence sequence = Asn1Sequence.getInstance(Asn1Bytes.fromFile(file), false);
                    Asn1Sequence sequence1 = (Asn1Sequence) sequence.getObjectAt(0);
                    Asn1Ia5String tag = (Asn1Ia5String) sequence1.getObjectAt(0);
                    String tagString = tag.getStringValue();

                    Log.d("OSU-AsnHelper", "TAG From DER is " + tagString);

                    // Only an "EDP" tag is accepted; every other tag yields INVALID_FILE.
                    if (tagString.equals("EDP")) {
                        AsnHelper helper = engine.stepTable;
                        // Starts pessimistic: ret becomes SUCCESS only when every part down to the
                        // control entries is present, so any missing part leaves INVALID_FILE.
                        ret = OsuStatus.OSU_STATUS_INVALID_FILE.code;
                        helper.aspectTable = new ExtendedDeliveryPackage(file);
                        if (helper.aspectTable == null) {
                            Log.e("OSU-AsnHelper", "readExtendedDeliveryPackage Failed");
                        } else {
                            Log.d("OSU-AsnHelper", "readExtendedDeliveryPackage Success");
                            helper.stateTable = helper.aspectTable.deliveryPackageData;
                            if (helper.stateTable == null) {
                                Log.e("OSU-AsnHelper", "read ExtendedDeliveryPackageData Failed");
                            } else {
                                Log.d("OSU-AsnHelper", "read ExtendedDeliveryPackageData Success");
                                helper.customerControlImage = helper.aspectTable.deliveryPackageData.customerControlImage;
                                if (helper.customerControlImage == null) {
                                    Log.e("OSU-AsnHelper", "readCustomerControlImage Failed");
                                } else {
                                    Log.d("OSU-AsnHelper", "read CCI Success");
                                    helper.jcopControlImage = helper.aspectTable.getContent().jcopControlImage;
                                    if (helper.jcopControlImage == null) {
                                        Log.e("OSU-AsnHelper", "readJCOPControlImage Failed");
                                    } else {
                                        Log.d("OSU-AsnHelper", "read JCI Success");
                                        helper.updateScripts = helper.aspectTable.getContent().updateScripts;
                                        if (helper.updateScripts == null) {
                                            Log.e("OSU-AsnHelper", "readUpdateScripts Failed");
                                        } else {
                                            Log.d("OSU-AsnHelper", "read Update Scripts Success");
                                            helper.entries = helper.jcopControlImage.body.controlData.getEntries();
                                            if (helper.entries != null) {
                                                ret = OsuStatus.OSU_STATUS_SUCCESS.code;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e("OSU-AsnHelper", "Tag did not match expected value. Expected JCI, but was " + tagString + ".");
                        ret = OsuStatus.OSU_STATUS_INVALID_FILE.code;
                    }
                }
            } catch (InvalidSignatureException e) {
                Log.e("OSU-AsnHelper", "Exception in JSBL : " + e.getMessage());
                ret = OsuStatus.OSU_STATUS_INVALID_FILE.code;
            } catch (Exception e2) {
                Log.e("OSU-AsnHelper", e2.getMessage());
                ret = OsuStatus.OSU_STATUS_INVALID_FILE.code;
            }
        }

        // Converts the integer code back to a status; a missing file stays distinct, and every
        // other non-success becomes INVALID_FILE.
        if (ret == OsuStatus.OSU_STATUS_FILE_NOT_FOUND.code) return OsuStatus.OSU_STATUS_FILE_NOT_FOUND;
        if (ret != OsuStatus.OSU_STATUS_SUCCESS.code) return OsuStatus.OSU_STATUS_INVALID_FILE;

        // Number of control entries, or -1 when none were read.
        engine.index = engine.stepTable.entries == null ? -1 : engine.stepTable.entries.size();

        // Each branch below picks a value from 1 to 7, which is then decremented, so engine.mode
        // ends in 0..6. If stateTable is null, the start value 6 is kept without the decrement.
        // Example: entries carrying OS ids 17 and 90 give 4, stored as 3; an empty entry list
        // gives 7, stored as 6.
        int mode = 6;
        if (engine.stepTable.stateTable != null) {
            DeliveryPackage pkg = engine.stepTable.stateTable.deliveryPackageObject;
            UpdateControlData data = pkg.controlImage.deliveryPackageObject.controlImage;
            data.copyEntries();
            if (data.copyEntries().size() > 0) {
                boolean hasEmptyDerRsnList = false;
                boolean hasEmptyDerFsnList = false;

                for (EncodedUpdateControlEntry entry : data.copyEntries()) {
                    // Every OS id of every entry is checked, and the flags only ever turn on, so
                    // one match anywhere in the list is enough.
                    for (Integer id : entry.osIds) {
                        byte osId = id.byteValue();
                        int fsn = entry.fsns.get(0);

                        if (osId == 17) {
                            hasEmptyDerRsnList = true;
                        }

                        // An entry whose first FSN equals both its first CSN and its first RSN
                        // sets the same flag as OS id 17.
                        if (fsn == entry.csns.get(0) && fsn == entry.rsns.get(0)) {
                            hasEmptyDerRsnList = true;
                        }

                        if (osId == 90) {
                            hasEmptyDerFsnList = true;
                        }
                    }
                }

                // The RSN flag takes precedence, giving 4 together with the FSN flag and 2 alone.
                // The FSN flag alone gives 3, and the scripts are inspected only when neither flag
                // is set.
                if (hasEmptyDerRsnList) {
                    mode = hasEmptyDerFsnList ? 4 : 2;
                } else if (hasEmptyDerFsnList) {
                    mode = 3;
                } else {
                    List<UpdateScript> scripts = pkg.payload.scripts;
                    if (scripts.size() > 0) {
                        boolean isLastScriptCommand = false;
                        boolean isNonLastScript = false;
                        int i = 0;

                        while (true) {
                            if (scripts.size() <= i) {
                                break;
                            }

                            UpdateScript script = scripts.get(i);
                            // Only the first APDU of each script is examined, and a script whose
                            // first APDU has fewer than four bytes sets neither flag.
                            byte[] apduBytes = HexUtil2.fromHex(script.apdus.get(0));
                            if (apduBytes.length >= 4) {
                                // A first APDU that starts with these four bytes and has 0xC1 or
                                // 0xFF as its fifth byte counts as a match; any other first APDU
                                // of at least four bytes counts as a non-match.
                                if (apduBytes[0] == (byte) 0x80
                                        && apduBytes[1] == (byte) 0xD6
                                        && apduBytes[2] == 1
                                        && apduBytes[3] == 2
                                        && apduBytes.length > 4
                                        && (apduBytes[4] == (byte) 0xC1 || apduBytes[4] == (byte) 0xFF)) {
                                    isLastScriptCommand = true;
                                } else {
                                    isNonLastScript = true;
                                }
                            }
                            i++;
                        }

                        // Only matching scripts give 5 and a mix of matching and other scripts
                        // gives 6. No matching script gives 1, as does an empty script list.
                        if (isLastScriptCommand) {
                            mode = isNonLastScript ? 6 : 5;
                        } else {
                            mode = 1;
                        }
                    } else {
                        mode = 1;
                    }
                }
            } else {
                mode = 7;
            }
            mode--;
        }
        engine.mode = mode;

        // Largest first FSN over all entries; entries whose first FSNs are 3 and 5 give 5. It
        // stays -1 when there are no entries.
        int installedVersion = -1;
        if (engine.stepTable.entries != null) {
            Iterator<UpdateControlEntry> iterator = engine.stepTable.entries.iterator();
            while (true) {
                if (!iterator.hasNext()) break;
                List<Integer> list = iterator.next().fsns;
                if (list.get(0) > installedVersion) {
                    installedVersion = list.get(0);
                }
            }
        }
        engine.installedVersion = installedVersion;

        // Lowest RSN over all entries
        int activeId = -1;
        if (engine.stepTable.entries != null) {
            for (UpdateControlEntry entry : engine.stepTable.entries) {
                List<Integer> rsnVersions = entry.rsns;
                // OsuEngine.isUnset decides when the -1 start value is replaced; after that the
                // smaller first RSN wins, so RSNs 4 and 2 give 2.
                if (rsnVersions.get(0) < activeId || OsuEngine.isUnset(activeId)) {
                    activeId = rsnVersions.get(0);
                }
            }
        }
        engine.activeId = activeId;

        // If either value is still unset, no usable entry was found: the engine state is cleared
        // and this call does not set engine.label.
        if (OsuEngine.isUnset(activeId) || OsuEngine.isUnset(engine.installedVersion)) {
            engine.clearState();
            Log.e("OSU-OsuEngine", "Invalid Update");
            status = OsuStatus.OSU_STATUS_INVALID_FILE;
        } else {
            String rsnString = String.format("0x%X", engine.activeId);
            String fsnString = String.format("0x%X", engine.installedVersion);
            Log.d("OSU-OsuEngine", "DERRSN :" + rsnString + " DERFSN : " + fsnString);
            // The stored path marks a successful load; sendSignature checks it and prepareSetup
            // passes it to DebugLog.open.
            engine.label = path;
        }

        return status;
    }

    /**
     * Returns true only when the command is built and engine.sendChecked accepts it. A wrong
     * state, a missing helper, a missing digest or signature, a bad signature length or any
     * exception all give false.
     */
    public final boolean sendSignature() {
        if (channel == null || engine == null || engine.label == null) {
            Log.e("OSU-OSUCore", "Wrong State");
            return false;
        }

        AsnHelper helper = AsnHelper.instance;
        if (helper == null) {
            return false;
        }

        try {
            byte[] digest = null;
            byte[] signatureBytes = null;

            // ATR version 0x30 and above hashes the DER encoding of the package data and pads r
            // and s with toFixedLength at 24. Older versions use the precomputed hash bytes and
            // toDefaultLength.
            if (OmapiHelper.atrVersion >= 0x30) {
                digest = HexUtil2.hash(helper.stateTable.toAsn1Object().getEncoded());
                if (helper.aspectTable.signature != null) {
                    try {
                        EcdsaSigValue sig = EcdsaSigValue.parse(KeyHelper.encode(helper.aspectTable.signature));
                        signatureBytes = ExtendedDeliveryPackage.toFixedLength(sig.r, 24).concat(ExtendedDeliveryPackage.toFixedLength(sig.s, 24)).toByteArray();
                    } catch (Exception e) {
                        // A signature that cannot be parsed becomes InvalidSignatureException,
                        // which the outer catch turns into false.
                        throw new InvalidSignatureException();
                    }
                }
            } else {
                digest = helper.stateTable.getHashBytes();
                if (helper.aspectTable.signature != null) {
                    try {
                        EcdsaSigValue sig = EcdsaSigValue.parse(KeyHelper.encode(helper.aspectTable.signature));
                        signatureBytes = ExtendedDeliveryPackage.toDefaultLength(sig.r).concat(ExtendedDeliveryPackage.toDefaultLength(sig.s)).toByteArray();
                    } catch (Exception e) {
                        throw new InvalidSignatureException();
                    }
                }
            }

            if (digest == null || signatureBytes == null) {
                Log.e("OSU-OMAPI-HELPER", "Invalid Hash or Signature");
            } else {
                // For newer ATRs the field length is the signature's own length, so the
                // equal-length branch below is taken whenever that length fits a signed byte.
                // Older ATRs always expect 64 bytes.
                int signatureFieldLength = OmapiHelper.atrVersion >= 0x30
                        ? (byte) signatureBytes.length
                        : 64;

                // Header, length, tag 0x80 with digest, tag 0x81 with signature, trailing 0x00
                int tlvLength = digest.length + signatureFieldLength + 4;
                // The buffer holds two header bytes, one length byte, two tag-length pairs, the
                // digest, the signature and a trailing zero. Example: a 32-byte digest with a
                // 64-byte signature gives tlvLength 100 and 104 bytes in all.
                int bufferLength = digest.length + signatureFieldLength + 8;
                // Lengths above 127 need the two-byte BER form 0x81 nn, which costs one more
                // buffer byte. Example: a 64-byte digest plus a 64-byte signature gives tlvLength
                // 132, written as 0x81 0x84.
                if (tlvLength > 0x7F) {
                    bufferLength++;
                }

                byte[] payload = new byte[bufferLength];
                System.arraycopy(OmapiHelper.signatureHeader, 0, payload, 0, 2);
                int offset = 2;

                if (tlvLength > 0x7F) {
                    payload[offset++] = (byte) 0x81;
                }

                payload[offset++] = (byte) tlvLength;
                payload[offset++] = (byte) 0x80;
                payload[offset++] = (byte) digest.length;
                System.arraycopy(digest, 0, payload, offset, digest.length);
                offset += digest.length;

                payload[offset++] = (byte) 0x81;
                payload[offset++] = (byte) signatureFieldLength;

                byte[] finalApdu = null;
                // A signature of exactly the expected length is copied unchanged, followed by the
                // trailing zero.
                if (signatureBytes.length == signatureFieldLength) {
                    Log.d("OSU-OMAPI-HELPER", "Using Same Signature as JSBL");
                    System.arraycopy(signatureBytes, 0, payload, offset, signatureFieldLength);
                    payload[offset + signatureFieldLength] = 0x00;
                    finalApdu = OmapiHelper.wrapApdu(payload);
                } else if (signatureBytes.length != signatureFieldLength + 1) {
                    Log.e("OSU-OMAPI-HELPER", "Invalid Signature Length in JSBL");
                } else {
                    Log.d("OSU-OMAPI-HELPER", "Remove Delimiter from Signature received from JSBL");
                    // Drops the byte at index 32 between the two 32-byte halves, so 65 input bytes
                    // become the 64-byte field.
                    System.arraycopy(signatureBytes, 0, payload, offset, 32);
                    System.arraycopy(signatureBytes, 33, payload, offset + 32, 32);
                    payload[offset + 64] = 0x00;
                    finalApdu = OmapiHelper.wrapApdu(payload);
                }

                if (finalApdu != null) {
                    return engine.sendChecked(finalApdu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true when the channel was selected, any needed access command succeeded and the
     * engine was created. sendSignature branches on OmapiHelper.atrVersion, which is read from the
     * ATR here.
     */
    public final boolean prepareSetup() {
        if (debugEnabled) {
            Log.d("OSU-OSUCore", "prepareOsuSetup Entry");
        }

        // All three are required up front because getInstance and the log setup use them.
        if (channel == null || keyHelper == null || context == null) {
            Log.e("OSU-OSUCore", "Wrong State");
            return false;
        }

        try {
            OsuInitGuard.ensureInitialized();
            Log.d("OSU-IAROperation", "Authentication Not Required.");

            if (channel == null) {
                Log.e("OSU-OSUCore", "Wrong State");
                Log.e("OSU-OSUCore", "Not able to Open Channel");
                return false;
            }

            // The select response must carry the success status word; otherwise setup stops before
            // any APDU is sent.
            if (!OsuEngine.checkStatus(channel.getSelectResponse(), SW_SUCCESS)) {
                Log.e("OSU-OSUCore", "Not able to Open Session");
                Log.e("OSU-OSUCore", "Not able to Open Channel");
                return false;
            }

            OmapiHelper.parseAtr(channel.getAtr());

            // The access channel is only opened for newer ATR versions or when authentication is required
            if (OmapiHelper.atrVersion >= 0x30 || authRequired) {
                byte[] accessResponse;
                // Newer ATRs get the reset command and clear authRequired. Older ones get the init
                // command, which is reached only when authRequired is set.
                if (OmapiHelper.atrVersion >= 0x30) {
                    accessResponse = channel.transmitApdu(OmapiHelper.resetCommand);
                    authRequired = false;
                } else {
                    accessResponse = channel.transmitApdu(OmapiHelper.initCommand);
                }

                if (debugEnabled) {
                    // Debug-only logging of the raw access response.
                    Asn1Bytes response = Asn1Bytes.fromByteArray(accessResponse);
                    Log.d("OSU-OSUCore", "Openbasic channel Response " + response.toString());
                }

                if (accessResponse == null || !OsuEngine.checkStatus(accessResponse, SW_SUCCESS)) {
                    Log.e("OSU-OSUCore", "Not able to Open Access Channel");
                    Log.e("OSU-OSUCore", "Not able to Open Channel");
                    return false;
                }
            }

            // The static engine is reassigned from getInstance with the possibly cleared
            // authRequired.
            engine = OsuEngine.getInstance(channel, context, keyHelper, authRequired);
            // The log file is opened once per process: DebugLog.writer is static, so later setups
            // reuse the existing writer and path.
            if (DebugLog.writer == null && context != null) {
                try {
                    String packageName = context.getPackageName();
                    String dataDir = context
                            .getPackageManager()
                            .getPackageInfo(packageName, 0)
                            .applicationInfo
                            .dataDir;

                    if (dataDir == null) {
                        Log.e("OSU-Logger", "Not able to determine PKG data directory");
                    } else {
                        // Each new file is named from its creation time as OSU_<timestamp>.txt in
                        // the app's data directory.
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-YY_hh_mm_ss_SSS");
                        DebugLog.path = dataDir
                                + "/OSU_"
                                + format.format(new Date())
                                + ".txt";

                        File file = new File(DebugLog.path);
                        DebugLog.writer = new PrintWriter(file);
                    }
                } catch (Exception e) {
                    // A failed log setup clears the path but does not fail the setup itself.
                    DebugLog.path = null;
                    e.printStackTrace();
                }
            }

            logPath = DebugLog.path;
            // engine.label is the path stored by a successful loadPackage, or whatever the engine
            // already holds if no package was loaded.
            DebugLog.open(engine.label, false);
        } catch (Exception e) {
            // Any exception, including one from ensureInitialized or a transmit, makes setup
            // return false.
            Log.e("OSU-OSUCore", e.getMessage());
            return false;
        }

        if (debugEnabled) {
            Log.d("OSU-OSUCore", "prepareOsuSetup Success");
        }
        return true;
    }

    /**
     * engine is used without a null check, so it must already be set by an earlier loadPackage or
     * prepareSetup. After closing, OsuApduChannel.closed is reset and ensureInitialized runs
     * again.
     */
    public final void close() {
        if (channel != null) {
            channel.close();
        }
        engine.clearState();
        OsuApduChannel.closed = false;
        OsuInitGuard.ensureInitialized();
    }
}
