/*
 * Runs a secure-element OS update through one shared singleton. getInstance stores the context,
 * the APDU channel and a modem helper in the shared instance. execute parses a DER update file and
 * hands the update to a background thread, while getStatus queries the last update result on the
 * caller's thread. A static busy flag keeps these operations from overlapping: each one claims it,
 * checks that NFC is idle, and clears it when done. getInstance must run first, and the update's
 * final status reaches the caller only through the OtaJobCallback.
 */
package app.osu;

import android.content.Context;
import android.se.omapi.SEService;
import android.util.Log;

import app.ota.OtaJobCallback;

import modem.ModemController;

import osu.OsuCore;
import osu.apdu.ApduChannel;
import osu.apdu.ApduSender;
import osu.nfc.NfcConfig;
import osu.nfc.NfcState;

public final class OsuAgent extends OsuCore {
    /**
     * Created eagerly, so getInstance only fills in its fields, and every caller shares this one
     * object and its configuration.
     */
    public static OsuAgent instance = new OsuAgent();
    /**
     * True from the moment an update or status query claims the agent until it finishes, so a
     * concurrent request gets BUSY or "Busy".
     */
    public static boolean busy = false;

    /**
     * The return value only says whether the update started: SUCCESS means the DER file parsed and
     * a worker thread now runs performUpdate, and the outcome arrives later through
     * eventSink.onResult.
     */
    public synchronized int execute(String derFile, final OtaJobCallback eventSink) {

        if (debugLogging) {
            Log.d("OSU-SecOsuAgent", "SecOsuExecute Entry Version " + logTag);
        }
        if (busy) {
            Log.e("OSU-SecOsuAgent", "OSU is Busy");
            return OsuStatus.OSU_STATUS_BUSY.code;
        }
        if (null == eventSink) {
            Log.e("OSU-SecOsuAgent", "OSU callback NULL not allowed");
            return OsuStatus.OSU_STATUS_FAILED.code;
        }
        // Busy is claimed before the NFC check, so every later early return must clear it again,
        // as the NFC and DER-failure branches do.
        setBusy(true);
        if (!NfcState.isIdle(context)) {
            Log.e("OSU-SecOsuAgent", "NFC INIT is in progress");
            setBusy(false);
            return OsuStatus.OSU_STATUS_BUSY.code;
        }
        this.eventSink = eventSink;
        OsuStatus osuStatus = loadOsuFile(derFile);
        if (osuStatus == OsuStatus.OSU_STATUS_SUCCESS) {
            ExecuteOsu execute = new ExecuteOsu();
            execute.start();
        } else {
            Log.e("OSU-SecOsuAgent", "Reading DER FAILED");
            // No worker thread was started, so busy is cleared here; on success the thread clears
            // it in performUpdate.
            setBusy(false);
        }
        if (debugLogging) {
            Log.d("OSU-SecOsuAgent", "SecOsuExecute Exit");
        }
        return osuStatus.code;
    }

    public synchronized OsuStatusInfo getStatus(String derFile) throws OsuException {
        if (debugLogging) {
            Log.d("OSU-SecOsuAgent", "SecGetOsuStatus Entry");
        }
        OsuStatusInfo statusInfo = new OsuStatusInfo();
        OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
        statusInfo.message = osuStatus.label;
        int status = osuStatus.code;
        // This return comes before the try, so the finally block does not clear a flag that
        // another operation holds.
        if (busy) {
            Log.e("OSU-SecOsuAgent", "OSU is Busy");
            statusInfo.message = "Busy";
            return statusInfo;
        }

        // Passed to queryStatus and stays false when derFile is null, in which case the status is
        // queried without loading a file.
        boolean isParserRequested = false;
        try {
            setBusy(true);
            if (!NfcState.isIdle(context)) {
                Log.e("OSU-SecOsuAgent", "NFC INIT is in progress");
                statusInfo.message = "Busy";
                return statusInfo;
            }
            osuStatus = OsuStatus.OSU_STATUS_FAILED;
            if (derFile != null) {
                osuStatus = loadOsuFile(derFile);
                isParserRequested = true;
                if (osuStatus != OsuStatus.OSU_STATUS_SUCCESS) {
                    statusInfo.message = "Invalid DER File";
                    return statusInfo;
                }
            }
            if (prepareSetup()) {
                statusInfo = queryStatus(isParserRequested);
            } else {
                statusInfo.message = OsuStatus.OSU_STATUS_UNKNOWN.label;

                if (debugLogging) {
                    Log.d("OSU-SecOsuAgent", "SecGetOsuStatus Exit");
                }
            }
            return statusInfo;
        } catch (Exception e) {
            // Any failure, including one from prepareSetup or queryStatus, comes out as an
            // OsuException with this fixed message.
            throw new OsuException("Unable to get last osu update status");
        } finally {
            // Runs on every path once busy was claimed, including the NFC-busy and invalid-DER
            // returns, so the agent is reset and freed.
            reset();
            setBusy(false);
        }
    }

    /**
     * Worker thread started by execute, so the whole update runs off the caller's thread.
     */
    class ExecuteOsu extends Thread {
        public ExecuteOsu() {}

        @Override
        public void run() {
            doUpdate(OsuAgent.this);
        }
    }

    public static void doUpdate(OsuAgent osuAgent) {
        osuAgent.performUpdate();
    }

    public final void performUpdate() {
        // Starts as FAILED, so a failed prepareSetup or a thrown exception is still reported to
        // the callback as FAILED.
        OsuStatus osuStatus = OsuStatus.OSU_STATUS_FAILED;
        try {
            if (!prepareSetup()) {
                Log.e("OSU-SecOsuAgent", "prepare OSU Failed");
                return;
            }
            osuStatus = runUpdate();
            if (osuStatus == OsuStatus.OSU_STATUS_SUCCESS) {
                if (debugLogging) {
                    Log.d("OSU-SecOsuAgent", "OS Update SuccessFully Completed");
                }
            } else {
                Log.e("OSU-SecOsuAgent", "OS Update Failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A shutting-down update skips reset; in every other case the state is reset before
            // the result is reported.
            if (osuStatus != OsuStatus.OSU_STATUS_SHUTTING_DOWN) {
                reset();
            }

            if (null != OsuAgent.this.eventSink) {
                // The callback runs before busy is cleared, so a call to execute from inside it
                // returns BUSY.
                OsuAgent.this.eventSink.onResult(osuStatus.code, lastResponse);
            }
            setBusy(false);
            if (osuStatus == OsuStatus.OSU_STATUS_SHUTTING_DOWN) {
                if (debugLogging) {
                    Log.d("OSU-SecOsuAgent", "ShutDown Complete");
                }
                // Wakes a thread waiting on timerLock once an update that ended with SHUTTING_DOWN
                // has reported its result.
                synchronized (timerLock) {
                    timerLock.notify();
                }
            }
        }
    }

    /**
     * Static synchronized, so this locks the class object, not the instance that execute locks.
     */
    public static synchronized void setBusy(boolean status) {
        busy = status;
    }

    public static OsuAgent getInstance(Context context, OsuConfig config) throws OsuException {
        Log.i("OSU-SecOsuAgent", "OSU JAR Version " + logTag);

        if (null == context) {
            throw new OsuException("Application Context can't be null");
        }
        if (!NfcState.hasPermission(context)) {
            Log.e("OSU-SecOsuAgent", "Permission Denied");
            throw new OsuException("Permission Denied to Access OSU-Jar");
        }

        // Once a channel is set, later calls return the existing instance and ignore the new
        // config.
        if (null != instance && null != instance.channel) {
            Log.w("OSU-SecOsuAgent", "Access and Terminal Already defined cann't redefine Access");
            return instance;
        }

        if (instance != null) {
            ApduSender channel;
            if (null != config && null != config.access) {
                // The supplied access object is used directly as the channel and must be an
                // ApduSender, or the cast throws ClassCastException; secureMode is not set on this
                // path.
                channel = (ApduSender) config.access;
                instance.channel = channel;
            } else {
                // By default the SPI terminal is used
                OsuConfig.TERMINAL_TYPE type = OsuConfig.TERMINAL_TYPE.SPI;
                boolean isSmbRequested = false;

                int t_type = type.code;
                if (null != config) {
                    // Compares constants, not codes, so anything but SPI turns SPI off, even
                    // TERMINAL1, which has the same code. For example, TERMINAL3 gives "eSE3" with
                    // SPI off, and a null config gives "eSE1" with SPI on. A non-null config needs
                    // a non-null terminalType here, because its code is read.
                    if (config.terminalType != type) {
                        isSmbRequested = true;
                        t_type = config.terminalType.code;
                    }
                }
                ApduChannel.context = context;
                NfcConfig.useSpi = !isSmbRequested;
                ApduChannel.terminalName = "eSE" + String.valueOf(t_type);

                // A new channel is created unless the existing one is still connected and open
                boolean reinitialize = false;
                SEService seService;
                // ApduChannel state is static, and the existing channel is reused only when the
                // service, session and channel all exist, the service is connected and the session
                // and channel are still open.
                if (ApduChannel.instance == null || (seService = ApduChannel.seService) == null
                        || ApduChannel.session == null || ApduChannel.channel == null
                        || !seService.isConnected() || ApduChannel.session.isClosed()
                        || !ApduChannel.channel.isOpen()) {
                    reinitialize = true;
                }
                if (reinitialize) {
                    ApduChannel.session = null;
                    ApduChannel.instance = new ApduChannel();
                } else if (ApduChannel.debug) {
                    Log.d("OSU-OsuApduChannel", "Already Initialized");
                }
                channel = ApduChannel.instance;

                instance.channel = channel;
                instance.secureMode = true;
            }

            if (null != config && null != config.channel) {
                instance.setupHelper = config.channel;
            } else {
                instance.setupHelper = new ModemController();
            }
            instance.context = context;
        }
        return instance;
    }
}
