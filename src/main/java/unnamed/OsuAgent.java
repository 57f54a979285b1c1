/*
 * Drives operating-system updates of a secure element. getOsuStatus opens a channel, reads the ATR
 * and the UAI response, and reports whether the last update finished. runOsuExecute loads a
 * package and hands the update to a background OsuUpdateThread. Both paths share the static busy
 * flag, which refuses a second query or update while one is running, and both wait for NfcState to
 * report NFC ready.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;

public final class OsuAgent extends OsuCore {
    /**
     * Shared by every instance. It is set before work starts and cleared in a finally block or
     * when a start fails.
     */
    private static boolean busy;
    public static OsuAgent instance = new OsuAgent();

    /**
     * A static synchronized method already holds the OsuAgent.class monitor, so the inner block
     * re-enters the same lock.
     */
    public static synchronized void setBusy(boolean value) {
        synchronized (OsuAgent.class) {
            busy = value;
        }
    }

    /**
     * derPath may be null, in which case only the ATR and UAI are read and the result is "Up To
     * Date" or "Incomplete Update". With a path, the package signature is also checked and the
     * result comes from checkUpdateStatus.
     */
    public final OsuStatusResult getOsuStatus(String derPath) {
        if (debugEnabled) {
            Log.d("OSU-SecOsuAgent", "SecGetOsuStatus Entry");
        }
        OsuStatusResult out = new OsuStatusResult();
        out.value = OsuStatus.OSU_STATUS_FAILED.message;
        // This return comes before the try, so the flag owned by the running call is left set.
        synchronized (OsuAgent.class) {
            if (busy) {
                Log.e("OSU-SecOsuAgent", "OSU is Busy");
                out.value = "Busy";
                return out;
            }
            setBusy(true);
        }
        int verifySignature = 0;
        try {
            // Returns from inside the try still run the finally block, which closes the channel
            // and clears busy.
            setBusy(true);
            if (!NfcState.isReady(context)) {
                Log.e("OSU-SecOsuAgent", "NFC INIT is in progress");
                out.value = "Busy";
                return out;
            }
            if (derPath != null) {
                if (loadPackage(derPath) != OsuStatus.OSU_STATUS_SUCCESS) {
                    out.value = "Invalid DER File";
                    return out;
                }
                verifySignature = 1;
            }
            if (!prepareSetup()) {
                out.value = OsuStatus.OSU_STATUS_UNKNOWN.message;
                if (debugEnabled) {
                    Log.d("OSU-SecOsuAgent", "SecGetOsuStatus Exit");
                }
                return out;
            }
            out = new OsuStatusResult();
            String unknownMessage = OsuStatus.OSU_STATUS_UNKNOWN.message;
            out.value = unknownMessage;
            OsuChannel ch = this.channel;
            if (ch == null) {
                Log.e("OSU-OSUCore", "Channel Not initilized");
                throw new IOException("Channel Not initilized");
            }
            OmapiHelper.parseAtr(ch.getAtr());
            // An ATR version byte below 48 selects an engine reset before the trigger and a
            // UAI-version verdict further down.
            if (OmapiHelper.atrVersion < 48) {
                engine.safeReset();
            }
            OsuStatus ret = engine.performUaiTrigger();
            if (ret != OsuStatus.OSU_STATUS_SUCCESS) {
                Log.e("OSU-OSUCore", "performGPUAITrigger failed");
                out.value = unknownMessage;
                return out;
            }
            UaiResponse uai = engine.fetchUai();
            if (uai == null) {
                Log.e("OSU-OSUCore", "Not able to Query UAI");
                throw new IOException("Not able to Query UAI");
            }
            if (OmapiHelper.atrVersion < 48) {
                // On such an element a UAI version of 0x5a means "Up To Date" and any other value
                // means "Incomplete Update". Newer elements decide by the ATR byte 20 flag
                // instead.
                if (uai.version == 0x5a) {
                    out.value = "Up To Date";
                } else {
                    out.value = "Incomplete Update";
                }
            } else {
                if (OmapiHelper.unsupportedAtr) {
                    out.value = "Up To Date";
                } else {
                    out.value = "Incomplete Update";
                }
            }
            if (verifySignature != 0) {
                // When the ATR asks for an integrity check and sendSignature fails, the DER is
                // reported invalid and the UAI is not stored in the engine.
                if (OmapiHelper.isIntegrityCheckRequired() && !super.sendSignature()) {
                    out.value = "Invalid DER File";
                } else {
                    engine.uaiResponse = uai;
                    engine.flagged = engine.isResumeSupported(uai);
                    if (OsuCore.debugEnabled) {
                        Log.d("OSU-OSUCore", "is JCOP in eUICC Domain : " + engine.flagged);
                    }
                    out = engine.checkUpdateStatus(uai);
                }
            }
        } catch (Exception e) {
            // Any failure, including the IOExceptions above, leaves as an OsuUpdateException with
            // a fixed message.
            throw new OsuUpdateException("Unable to get last osu update status");
        } finally {
            close();
            setBusy(false);
        }
        return out;
    }

    public final synchronized int secOsuExecute(String path, OsuUpdateJob job) {
        synchronized (this) {
            return runOsuExecute(path, job);
        }
    }

    public final synchronized int runOsuExecute(String path, OsuUpdateJob job) {
        synchronized (this) {
            if (debugEnabled) {
                Log.d("OSU-SecOsuAgent", "SecOsuExecute Entry Version ".concat(String.valueOf(version)));
            }
            // Returns BUSY without touching the flag, since another call owns it.
            synchronized (OsuAgent.class) {
                if (busy) {
                    Log.e("OSU-SecOsuAgent", "OSU is Busy");
                    return OsuStatus.OSU_STATUS_BUSY.code;
                }
                if (job == null) {
                    Log.e("OSU-SecOsuAgent", "OSU callback NULL not allowed");
                    return OsuStatus.OSU_STATUS_FAILED.code;
                }
                setBusy(true);
            }
            if (!NfcState.isReady(context)) {
                Log.e("OSU-SecOsuAgent", "NFC INIT is in progress");
                setBusy(false);
                return OsuStatus.OSU_STATUS_BUSY.code;
            }
            // The job is stored before the package is read, so it is in place when the update
            // thread starts.
            this.connection = job;
            OsuStatus out = loadPackage(path);
            // On success, busy stays set after this method returns. On a load failure it is
            // cleared here and the load status code is returned.
            if (out == OsuStatus.OSU_STATUS_SUCCESS) {
                OsuInitGuard.ensureInitialized();
                new OsuUpdateThread(this).start();
            } else {
                Log.e("OSU-SecOsuAgent", "Reading DER FAILED");
                setBusy(false);
            }
            if (debugEnabled) {
                Log.d("OSU-SecOsuAgent", "SecOsuExecute Exit");
            }
            return out.code;
        }
    }
}
