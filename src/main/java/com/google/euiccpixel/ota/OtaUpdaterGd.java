/*
 * Drives an over-the-air update of the embedded SIM operating system from a hex-encoded ASN.1
 * image file. The public startOtaIfNecessary runs the private retry loop, which calls
 * isUpdateNeeded and init to read the card's versions over an OMAPI channel, pick an incremental
 * or full-flash image and compare versions. loadOtaImage then cycles card power through
 * rebootSimCard and pushes the image as STORE DATA APDUs over either an SPI channel or a telephony
 * pass-through channel. Status numbers flow through mStatus, OtaPrefs, a broadcast and
 * notifications. The version fields, mOtaImage and mInited are filled lazily and shared by every
 * later check, so init must run before anything that reads mOsVersion or mItlVersion.
 */
package com.google.euiccpixel.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.asn1.Asn1Converter;
import com.google.euiccpixel.asn1.Asn1Decoder;
import com.google.euiccpixel.asn1.Asn1Node;
import com.google.euiccpixel.asn1.InvalidAsn1DataException;
import com.google.euiccpixel.asn1.TagNotFoundException;
import com.google.euiccpixel.card.EuiccCardException;
import com.google.euiccpixel.card.EuiccCardInvalidResponseException;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.ImageParameters;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.reflect.TelMan;
import com.google.euiccpixel.storage.OtaPrefs;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.PassThroughLogicalChannel;
import com.google.euiccpixel.telephony.PhysicalUiccSlotStatus;
import com.google.euiccpixel.telephony.TelephonyManagerUiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelException;
import com.google.euiccpixel.telephony.UiccLogicalChannel;
import com.google.euiccpixel.telephony.UiccSlotsException;
import com.google.euiccpixel.ui.OtaUpdateFragment;
import com.google.euiccpixel.ui.OtaUpdateSidecar;
import com.google.euiccpixel.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class OtaUpdaterGd extends OtaUpdater {
    /**
     * Hex version strings read from the card by readEuiccVersionNumber; null until the first
     * successful read. mOsVersion is compared as a plain string against image and flag versions.
     */
    String mOsVersion = null;
    String mBinaryVersion = null;
    /**
     * ITL version hex; it selects the image paths, the SPI update path (anything above "00010007")
     * and the mock-SIM fix check.
     */
    String mItlVersion = null;

    /**
     * P2 counter for consecutive STORE DATA commands; reset to 0 at the start of each image push
     * and each mock-SIM fix.
     */
    int mNextCmdIndex;
    /**
     * Set once init settles on a result, after which init returns at once and mOtaImage keeps its
     * value.
     */
    boolean mInited;
    /**
     * Parsed image to flash, or null when no file exists or the card is already current;
     * isUpdateNeeded reports whether it is non-null.
     */
    Asn1Node mOtaImage;

    /**
     * Guards mOsVersionUpdated; it is static, so the lock is shared across instances.
     */
    private static final Object sLock = new Object();
    // This is true if the mOsVersion has been updated with the latest known OS version.
    private boolean mOsVersionUpdated;
    private static volatile OtaUpdaterGd sInstance = null;
    protected TelephonyManager mTm;
    /**
     * Last status stored by updateOtaStatus or set directly; startOtaIfNecessary reads it to
     * decide whether a final result should be recorded.
     */
    private int mStatus;
    /**
     * Used only for setSimPowerStateForPhysicalSlot, whose NoSuchMethod, IllegalAccess and
     * InvocationTarget exceptions the power methods catch and wrap.
     */
    private TelMan mRemoteTm;
    private Context mContext;
    private static volatile AppletUpdaterGd sAppletUpdater = null;
    private OtaFlags mOtaFlag;


    /**
     * Starts in status 4 and persists it immediately, so getOtaStatus reads 4 after a fresh
     * instance until another status is stored.
     */
    protected OtaUpdaterGd(Context context) {
        mContext = context;
        mStatus = 4;
        mTm = mContext.getSystemService(TelephonyManager.class);
        mRemoteTm = TelMan.get();
        mOtaFlag = OtaApplication.get().getOtaFlags();
        OtaPrefs.setOtaUpdateProgress(mContext, mStatus);
    }

    /**
     * Double-checked lazy creation on the volatile field; only the context from the first call is
     * kept, and later contexts are ignored.
     */
    public static OtaUpdaterGd get(Context context) {
        if (sInstance == null) {
            synchronized (OtaUpdaterGd.class) {
                if (sInstance == null) {
                    sInstance = new OtaUpdaterGd(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns an AppletUpdater singleton created for a specific context.
     */
    public static AppletUpdaterGd getAppletUpdater(Context context) {
        // Same double-checked pattern as get, locking on the AppletUpdaterGd class; the first
        // caller's context is the one kept.
        if (sAppletUpdater == null) {
            synchronized (AppletUpdaterGd.class) {
                if (sAppletUpdater == null) {
                    sAppletUpdater = new AppletUpdaterGd(context);
                }
            }
        }
        return sAppletUpdater;
    }

    @Override
    public void startOtaIfNecessary() {
        // Starts at attempt 1 and tags the run with the current elapsed time, which every attempt
        // logs as its id.
        boolean result = startOtaIfNecessary(1, SystemClock.elapsedRealtime());
        // A final success (3) or error (2) is recorded only when the run reached status 1; a
        // deferred (5) or not-needed (4) run keeps the status it stored, with no broadcast.
        if (mStatus == 1) {
            updateOtaStatus(result ? 3 : 2);
        }
    }

    /**
     * No-op; only logs the call.
     */
    @Override
    public OtaUpdateFragment.ExecuteResult startUpgrade(
            OtaUpdateSidecar.OtaProgressUpdater otaProgressUpdater,
            Context context, ImageParameters imageParams) {
        OtaLog.get().i("forceOta()...");
        return OtaUpdateFragment.ExecuteResult.SUCCESS;
    }

    /**
     * No-op; only logs the call.
     */
    @Override
    public int getChipMode(int chipId) {
        OtaLog.get().i("getChipMode()...");
        return 0;
    }

    /**
     * No-op; only logs the call.
     */
    @Override
    public boolean switchToBootloaderMode(Context context, int chipId) {
        OtaLog.get().i("switchToBootloaderMode()...");
        return false;
    }

    /**
     * No-op; only logs the call.
     */
    @Override
    public boolean switchToNormalMode(Context context, int chipId) {
        OtaLog.get().i("switchToNormalMode()...");
        return false;
    }

    /**
     * Persists the value, appends it to the flag-configured progress log, broadcasts it under the
     * extra "ota_status", then updates the notification; every status change made here takes all
     * four steps in this order.
     */
    @Override
    public void updateOtaStatus(int status) {
        mStatus = status;
        OtaPrefs.setOtaUpdateProgress(mContext, mStatus);
        LogUtil.log(OtaApplication.get().getOtaFlags().getOtaProgressLogPath(),
                "status: " + mStatus);

        final Intent intent = new Intent(
                "com.google.euiccpixel.telephony.ACTION_EUICC_SUPPORT_APP_OTA_STATUS_CHANGED");
        intent.putExtra("ota_status", mStatus);
        mContext.sendBroadcast(intent);
        sendNotification();
    }

    @Override
    public int getOtaStatus() {
        // Reads the persisted value rather than mStatus.
        return OtaPrefs.getOtaUpdateProgress(mContext);
    }

    @Override
    public void cleanup() {
    }

    public void sendNotification() {
        OtaNotificationManager otaNotificationManager = OtaNotificationManager.get();
        // Status 1 shows the progress notification, 3 cancels it and 2 shows the error
        // notification; any other value, such as 4 or 5, leaves notifications unchanged.
        switch(mStatus) {
            case 1:
                otaNotificationManager.showOtaNotification();
                break;
            case 3:
                otaNotificationManager.cancelOtaNotification();
                break;
            case 2:
                otaNotificationManager.showOtaErrorNotification();
                break;
            default:
                break;
        }
    }

    /**
     * Recursive retry: each call is one attempt, and a failed attempt whose OtaException does not
     * request a reboot calls this again with tryTimes + 1. With a maximum retry count of 3,
     * attempts 1 to 3 may run and a fourth call only powers the card up and returns false. An
     * attempt whose exception requests a reboot stops retrying at once.
     */
    private boolean startOtaIfNecessary(int tryTimes, long id) {
        OtaLog.get().i("OTA attempt #: " + tryTimes);
        if (tryTimes > mOtaFlag.getOtaMaxRetryCount()) {
            try {
                // Retries exhausted: power the SIM card back up.
                rebootSimCard(TelephonyManager.CARD_POWER_UP);
            } catch (OtaException e) {
                OtaLog.get().e(e, "Error powering up SIM in normal mode due to OTA error.");
            }
            return false;
        }

        // Stays 1 only if something other than an OtaException escapes; it is set from the
        // exception, or to 0 on success, for the final log line.
        int errorCode = 1;
        long startTime = SystemClock.elapsedRealtime();
        boolean rebootRequired = false;
        long endTime = -1;
        try {
            // Card power changes wait on latches fed by broadcasts, so this must not run on the
            // main looper; status 2 is stored and the exception reaches the caller after the
            // finally block logs.
            if (isOnMainThread()) {
                rebootRequired = true;
                errorCode = 2;
                updateOtaStatus(2);
                throw new IllegalStateException("Cannot update eSIM OS in main thread");
            }

            boolean result = true;
            try {
                // isUpdateNeeded swallows OtaException and returns false, so a version read
                // failure ends here as not needed rather than as a retry.
                if (!isUpdateNeeded()) {
                    mStatus = 4;
                    OtaPrefs.setOtaUpdateProgress(mContext, mStatus);
                    result = true;
                    return result;
                }
                // With no active embedded slot, only cards whose ITL version allows the SPI path
                // can be updated; otherwise status 5 is stored without a broadcast and the attempt
                // reports false.
                if (-1 == getActiveEmbeddedSlotId() && !supportsOsUpdateSpi(mItlVersion)) {
                    mStatus = 5;
                    OtaPrefs.setOtaUpdateProgress(mContext, mStatus);
                    OtaLog.get().i("Require eSIM active, defer update.");
                    result = false;
                    return result;
                }
                // Storing status 1 before the push is what lets the public wrapper record a final
                // status afterwards.
                updateOtaStatus(1);
                loadOtaImage();
            } catch (OtaException e) {
                result = false;
                errorCode = e.getErrorCode();
                rebootRequired = e.isRebootRequested();
                OtaLog.get()
                        .e(e, "Error code: %d, rebootRequired = %b",
                         errorCode, rebootRequired);

                // endTime is taken before recursing so that this attempt's logged duration
                // excludes the nested attempts.
                if (!rebootRequired) {
                    endTime = SystemClock.elapsedRealtime();
                    result = startOtaIfNecessary(tryTimes + 1, id);
                }
                return result;
            }
            OtaLog.get().i("Euicc OTA succeeds.");
            // Forces a fresh version read so that getOsVersions reports the flashed version.
            onPostOta();
            errorCode = 0;
            return true;
        } finally {
            // Every attempt, including each nested retry, logs its own line with its own start
            // time.
            if (endTime < 0) {
                endTime = SystemClock.elapsedRealtime();
            }
            OtaLog.get().i(
                    "result: %d, durationMillis: %d, id: %d, rebootRequired: %s",
                    errorCode, endTime - startTime, id, rebootRequired);
        }
    }

    /**
     * Cycles power on the active embedded slot: power down (unless the card is already absent or
     * in IO error), wait, then power up in the given mode and wait again. Each wait uses a latch
     * counted down by SIM_STATE_CHANGED broadcasts, bounded by the flag deadline; on a timeout the
     * current state is polled and only an unexpected state throws. Failures in the power-off phase
     * carry code 3 and in the power-on phase code 4.
     */
    @Override
    public void rebootSimCard(int mode) throws OtaException {
        final CountDownLatch simIsPowerOn = new CountDownLatch(1);
        final CountDownLatch simIsPowerOff = new CountDownLatch(1);
        final AtomicBoolean simIsOff = new AtomicBoolean(false);
        final BroadcastReceiver cardStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state of UNKNOWN or ABSENT counts as off; any other state counts as on, but
                // only once simIsOff is set, so broadcasts that arrive before the power-up request
                // are not taken as the card returning.
                if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
                    String simState = intent.getStringExtra("ss");
                    if ("UNKNOWN".equals(simState)
                            || "ABSENT".equals(simState)) {
                        simIsPowerOff.countDown();
                    } else if (simIsOff.get()) {
                        simIsPowerOn.countDown();
                    }
                }
            }
        };

        long waitTimeMillis = mOtaFlag.getSetSimPowerStateDeadlineMillis();
        try {
            // Registered before any power request so that no state change is missed; it is
            // unregistered in finally on every path.
            mContext.registerReceiver(cardStatusReceiver,
                    new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));

            final int activeEuiccSlotId = getActiveEmbeddedSlotId();
            // Power the card off first unless it is absent or in error already.
            int currState = mTm.getSimState(getLogicalSlotId(activeEuiccSlotId));
            if (currState != TelephonyManager.SIM_STATE_ABSENT
                    && currState != TelephonyManager.SIM_STATE_CARD_IO_ERROR) {
                mRemoteTm.setSimPowerStateForPhysicalSlot(activeEuiccSlotId, TelephonyManager.CARD_POWER_DOWN);
                OtaLog.get().v("rebootSimCard: wait power off....");
                // A timeout is ignored when polling shows UNKNOWN or ABSENT; any other state
                // throws code 3 with a reboot request.
                if (!simIsPowerOff.await(waitTimeMillis, TimeUnit.MILLISECONDS)) {
                    int simState = mTm.getSimState(getLogicalSlotId(activeEuiccSlotId));
                    if (simState != TelephonyManager.SIM_STATE_UNKNOWN
                            && simState != TelephonyManager.SIM_STATE_ABSENT) {
                        throw new OtaException(true, 3,
                                "Timeout for waiting sim power off");
                    }
                }
            }

            // rebootSIM
            simIsOff.set(true);
            OtaLog.get().v("rebootSimCard: sim is power off.");
            // mode is passed straight through. Callers here use CARD_POWER_UP_PASS_THROUGH before
            // pushing an image or the mock-SIM fix, and CARD_POWER_UP to return the card to normal.
            mRemoteTm.setSimPowerStateForPhysicalSlot(activeEuiccSlotId, mode);
            OtaLog.get().v("rebootSimCard: wait power on....");
            // Mirror of the power-off check: the timeout fails only when the card still reads
            // UNKNOWN or ABSENT.
            if (!simIsPowerOn.await(waitTimeMillis, TimeUnit.MILLISECONDS)) {
                int simState = mTm.getSimState(getLogicalSlotId(activeEuiccSlotId));
                if (simState == TelephonyManager.SIM_STATE_UNKNOWN
                        || simState == TelephonyManager.SIM_STATE_ABSENT) {
                    throw new OtaException(true, 4,
                            "Timeout for waiting sim power on");
                }
            }

            OtaLog.get().v("rebootSimCard: sim is power on.");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
                | InterruptedException e) {
            // Restores the interrupt flag before wrapping. The wrapped exception requests no
            // reboot, and its code follows the phase reached: 4 once the power-off phase has
            // completed, 3 before that.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new OtaException(false,
                    simIsOff.get() ? 4 : 3,
                    e.getMessage());
        } finally {
            mContext.unregisterReceiver(cardStatusReceiver);
        }
    }

    /**
     * Power-off half of rebootSimCard, with no power-up afterwards; loadOtaImageInternal uses it
     * before opening the SPI channel while an embedded slot is active. It follows the same latch,
     * deadline and timeout-polling rules, and every failure carries code 3.
     */
    public void powerDownSimCard() throws OtaException {
        final CountDownLatch simIsPowerOffLatch = new CountDownLatch(1);
        final BroadcastReceiver cardStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
                    String simState = intent.getStringExtra("ss");
                    if ("UNKNOWN".equals(simState)
                            || "ABSENT".equals(simState)) {
                        simIsPowerOffLatch.countDown();
                    }
                }
            }
        };

        long waitTimeMillis = mOtaFlag.getSetSimPowerStateDeadlineMillis();
        try {
            mContext.registerReceiver(cardStatusReceiver,
                    new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));

            final int activeEuiccSlotId = getActiveEmbeddedSlotId();
            mRemoteTm.setSimPowerStateForPhysicalSlot(activeEuiccSlotId, TelephonyManager.CARD_POWER_DOWN);
            OtaLog.get().v("powerDownSimCard: wait power off....");
            if (!simIsPowerOffLatch.await(waitTimeMillis, TimeUnit.MILLISECONDS)) {
                int simState = mTm.getSimState(getLogicalSlotId(activeEuiccSlotId));
                if (simState != TelephonyManager.SIM_STATE_UNKNOWN
                        && simState != TelephonyManager.SIM_STATE_ABSENT) {
                    throw new OtaException(true, 3,
                            "Timeout for waiting sim power off");
                }
            }

            OtaLog.get().v("powerDownSimCard: sim is power off.");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
                 | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new OtaException(false, 3, e.getMessage());
        } finally {
            mContext.unregisterReceiver(cardStatusReceiver);
        }
    }

    /**
     * Joins the three cached versions with dashes, as OS, binary, ITL; returns null when the
     * version read fails.
     */
    @Override
    public String getOsVersions() {
        try {
            updateOsVersion();
            return mOsVersion + "-" + mBinaryVersion + "-" + mItlVersion;
        } catch (OtaException e) {
            OtaLog.get().e(e, "Cannot get OS version");
            return null;
        }
    }

    @Override
    public OsVersion getOsVersion(int chipId) {
        // The version number is the dash-joined string, or null if the read failed; chipId is not
        // used.
        OsVersion os = new OsVersion();
        os.setVersionNumber(getOsVersions());
        return os;
    }

    @Override
    public String getAppletVersions() {
        return null;
    }

    @Override
    public void updateChipModes() {
    }

    /**
     * Reads the versions from the card at most once until onPostOta clears the flag. A failed read
     * clears the flag so the next call retries. An IllegalArgumentException raised during the read
     * is rewrapped as code 6 without a reboot request.
     */
    void updateOsVersion() throws OtaException {
        synchronized (sLock) {
            // Do not re-init after first time.
            try {
                if (!mOsVersionUpdated) {
                    readEuiccVersionNumber();
                }
                mOsVersionUpdated = true;
            } catch (OtaException | IllegalArgumentException e) {
                mOsVersionUpdated = false;
                if (e instanceof IllegalArgumentException) {
                    throw new OtaException(false, 6, "Unable to get OS Version", e);
                }
                throw e;
            }
        }
    }

    /**
     * True only when init left an image to flash; an OtaException from init is logged and reported
     * as false.
     */
    public boolean isUpdateNeeded() {
        try {
            init();
            return (mOtaImage != null);
        } catch (OtaException e) {
            OtaLog.get().e(e, "Error checking OTA needed");
        }
        return false;
    }

    /**
     * Calls init again, which does nothing once mInited is set, and rejects a null image with code
     * 5. When the mock-SIM fix applies, the card is rebooted into pass-through mode and patched
     * before the image push; a channel failure there becomes code 9 with a reboot request.
     */
    protected void loadOtaImage() throws OtaException {
        init();
        if (mOtaImage == null) {
            throw new OtaException(false, 5,
                    "Invalid OTA image.");
        }

        try {
            if (isMockSimFixNeeded()) {
                rebootSimCard(TelephonyManager.CARD_POWER_UP_PASS_THROUGH);
                fixMockSimError();
            }
        } catch (UiccChannelException e) {
            throw new OtaException(true, 9,
                    "Error fixing mock sim issue " + e.getMessage(), e);
        }

        loadOtaImageInternal(false);
    }

    /**
     * Pushes mOtaImage to the applet named by the flag AID. inItlMode is false on the first call
     * and true on the single retry after status 0x6301; that retry reenters this method, which
     * resets mNextCmdIndex and reopens the channel. After a full push the SPI channel is reset,
     * and the card is powered up normally only if an embedded slot is active.
     */
    void loadOtaImageInternal(boolean inItlMode) throws OtaException {
        final UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, "eSE1");
        final String aid = mOtaFlag.getAid();
        boolean updateInSpi = false;
        int maxApduDataLen = 255;
        UiccLogicalChannel ch = null;

        try {
            boolean isItl = inItlMode;
            int embeddedSlotId = getActiveEmbeddedSlotId();
            // SPI path: ITL above "00010007" and OMAPI channel interface 1, with 253-byte slices.
            // The HAL path uses 255-byte slices, or 65535 in ITL mode when extended APDUs are
            // supported.
            if (supportsOsUpdateSpi(mItlVersion)
                    && channelApi.getChannelInterface() == 1) {
                updateInSpi = true;
                maxApduDataLen = 253;
                // Step 1: Open a logical channel to the update applet.
                if (-1 != embeddedSlotId) {
                    // eUICC slot is active: power down the card first.
                    powerDownSimCard();
                }
                ch = UiccLogicalChannel.open(channelApi, aid);
            } else {
                updateInSpi = false;

                // Step 1: Telephony HAL mode: reboot the SIM card and open a
                // pass-through channel to the update applet.
                final TelephonyManagerUiccChannelApi halChannelApi =
                        new TelephonyManagerUiccChannelApi(mContext, embeddedSlotId);

                if (isItl && DevicesFlags.isExtendedApduSupported()) {
                    maxApduDataLen = 65535;
                }
                rebootSimCard(TelephonyManager.CARD_POWER_UP_PASS_THROUGH);
                ch = PassThroughLogicalChannel.open(halChannelApi, aid);
            }

            mNextCmdIndex = 0;
            // Image layout used below: tag BF36 holds BF23 (the initialise-secure-channel
            // request), A2, and A3, whose 0x86 children are the image elements. A missing tag
            // raises TagNotFoundException, which becomes code 5.
            final Asn1Node image = mOtaImage.getChild(0xBF36);

            // Step 2: Send store data APDU commands for an OTA session,
            // starting with the image header & initialise-secure-channel request
            final Asn1Node initialiseSecureChannelRequest = image.getChild(0xBF23);
            final Asn1Node esimImageElements = image.getChild(0xA3);
            final List<Asn1Node> elementSeqs = esimImageElements.getChildren(0x86);

            // Push order: the BF36 header joined with BF23, then A2, then the A3 header alone,
            // then each 0x86 element; only the last element is sent with the final-block flag.
            execStoreData(ch, image.getHeadAsHex() + initialiseSecureChannelRequest.toHex(), false,
                    maxApduDataLen);
            execStoreData(ch, image.getChild(0xA2).toHex(), false,
                    maxApduDataLen);
            execStoreData(ch, esimImageElements.getHeadAsHex(), false, maxApduDataLen);
            for (int i = 0, count = elementSeqs.size(); i < count; i++) {
                try {
                    execStoreData(ch, elementSeqs.get(i).toHex(), i == (count - 1), maxApduDataLen);
                } catch (UiccChannelException e) {
                    // Status 0x6301 on an element outside ITL mode triggers a full restart: the
                    // channel is closed, the card is reset (SPI) or power-cycled (HAL), and the
                    // whole image is pushed again with isItl true. A second 0x6301 in ITL mode, or
                    // any other status, propagates.
                    if (!isItl && e.getApduStatus() == 0x6301) {
                        ch.close();
                        // Reset the card and push the whole image again in ITL mode.
                        if (updateInSpi) {
                            ((OmapiUiccChannelApi) channelApi).reset();
                        } else {
                            rebootSimCard(TelephonyManager.CARD_POWER_UP_PASS_THROUGH);
                        }
                        loadOtaImageInternal(true);
                        return;
                    } else {
                        throw e;
                    }
                }
            }

            // Reset the SPI channel after the last STORE DATA.
            if (updateInSpi) {
                ((OmapiUiccChannelApi) channelApi).reset();
            }

            // Reboot the SIM card if the eUICC slot is active.
            if (-1 != getActiveEmbeddedSlotId()) {
                // This runs only when an eUICC slot is active. CARD_POWER_UP brings the card back
                // after the push.
                rebootSimCard(TelephonyManager.CARD_POWER_UP);
            }
        } catch (TagNotFoundException | InvalidAsn1DataException e) {
            // ASN.1 errors are image problems (code 5, no reboot); channel errors during the push
            // request a reboot (code 10).
            throw new OtaException(false, 5,
                    "Error loading image: " + e.getMessage(), e);
        } catch (UiccChannelException e) {
            throw new OtaException(true, 10,
                    "Error pushing image: " + e.getMessage(), e);
        } finally {
            // Closes the channel on every path, including after the ITL retry returns.
            if (ch != null) {
                ch.close();
            }
        }
    }

    /**
     * Clears the cached-version flag under the lock so that updateOsVersion really reads the card
     * again; a failed read is only logged.
     */
    protected void onPostOta() {
        synchronized (sLock) {
            mOsVersionUpdated = false;
        }
        try {
            updateOsVersion();
        } catch (OtaException e) {
            OtaLog.get().e(e, "Cannot update OTA version after OTA updating.");
        }
    }

    /**
     * Fills the three version fields, then picks an image: the incremental one if a file exists
     * and its minimum version is met, otherwise the full-flash one. The chosen image is dropped
     * when its version is not above the card's. A SecurityException from the version read becomes
     * code 6 with a reboot request.
     */
    void init() throws OtaException {
        if (mInited) {
            return;
        }

        try {
            updateOsVersion();
        } catch (SecurityException e) {
            OtaLog.get().e(e, "Unable to access eSIM interface");
            throw new OtaException(true, 6,
                    "Error reading Euicc version number.", e);
        }

        boolean needFullFlash = false;

        try {
            mOtaImage = readOtaImageFile(getImageLocation());
            // isImageAvailable returns false for an incremental image when its minimum version is
            // not met or its tag is absent, and that means a full flash is needed.
            needFullFlash = !isImageAvailable(mOtaImage, false);
        } catch (FileNotFoundException e) {
            OtaLog.get().e("There is no incremental OTA image. Let's check full-flash OTA image.");
            needFullFlash = true;
        } catch (IOException | InvalidAsn1DataException e) {
            throw new OtaException(false, 5,
                    "Error reading OTA image.", e);
        }

        if (needFullFlash == true) {
            try {
                mOtaImage = readOtaImageFile(getFullFlashLocation());
                // An unusable full-flash image returns without setting mInited, so the next init
                // call reads the files again.
                if (!isImageAvailable(mOtaImage, true)) {
                    OtaLog.get().e("Invalid full flash OTA image.");

                    mOtaImage = null;
                    return;
                }

            } catch (FileNotFoundException e) {
                OtaLog.get().e("There is no full flash image.");

                mOtaImage = null;
                // Having no full-flash file at all is final: mInited is set and no update is
                // offered.
                mInited = true;
                return;
            } catch (IOException | InvalidAsn1DataException e) {
                throw new OtaException(false, 5,
                        "Error reading full flash image.", e);
            }
        }

        // Example: image versions "0102" and "0304" give "01020304"; card versions "0102" and
        // "0303" give "01020303", which compares lower, so the image is kept.
        final String availableVersion = getImageVersion(mOtaImage);
        final String currentVersion = mOsVersion + mBinaryVersion;

        if (!isUpdateNeeded(currentVersion, availableVersion)) {
            mOtaImage = null;
        }

        mInited = true;

    }

    /**
     * Gate on the image's minimum OS version at 0x30/0xA1/0x84: the image is usable when
     * mOsVersion is at or above it by string comparison, so "00020000" against "00010005" is
     * usable. Without that tag an incremental image is never usable, and a full-flash image is
     * usable only when the flag threshold compares above mOsVersion.
     */
    boolean isImageAvailable(Asn1Node otaImage, boolean isFullFlashImage) throws OtaException {
        if (otaImage == null) {
            throw new OtaException(false, 5, "No Full flash image read.");
        }

        if (mOsVersion == null) {
            throw new OtaException(false, 6, "Invalid Euicc version.");
        }

        try {
            String minVerHexString = Asn1Converter.bytesToHex(
                    otaImage.getChild(0x30, 0xA1, 0x84).asBytes());
            if (mOsVersion.compareTo(minVerHexString) >= 0) {
                return true;
            } else {
                return false;
            }
       } catch (TagNotFoundException e) {
            OtaLog.get().i("Tag not found, check OS version with default minVerNotRequireFullFlash.");
            if (!isFullFlashImage) {
                return false;
            }
            if (mOtaFlag.getMinOSVerNotRequireFullFlash().compareTo(mOsVersion) > 0) {
                return true;
            } else {
                return false;
            }
       } catch (InvalidAsn1DataException e) {
            throw new OtaException(false, 7,
                    "Error geting min. available os version from the OTA image.", e);
        }
    }

    /**
     * An empty or null value on either side means no update; otherwise lexicographic string order
     * decides, so "0101" against "0102" returns true.
     */
    boolean isUpdateNeeded(String current, String available) {
        if (!TextUtils.isEmpty(available) // A new version is available
                && !TextUtils.isEmpty(current) // We've parsed the Euicc version
                && current.compareTo(available) < 0) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Concatenates the hex of the OS (0x81) and binary (0x82) versions under 0x30/0xA1, matching
     * the mOsVersion + mBinaryVersion layout that init compares with; a missing tag becomes code
     * 8.
     */
    String getImageVersion(Asn1Node otaImage) throws OtaException {
        if (otaImage == null) {
            throw new OtaException(false, 5, "No OTA image read.");
        }

        try {
            final Asn1Node imgOsVersionAsn1 = otaImage.getChild(
                    0x30, 0xA1, 0x81);
            final Asn1Node imgBinaryVersionAsn1 = otaImage.getChild(
                    0x30, 0xA1, 0x82);

            OtaLog.get()
                    .i("image OsVersion = %s, image BinaryVersion = %s",
                     Asn1Converter.bytesToHex(imgOsVersionAsn1.asBytes()),
                     Asn1Converter.bytesToHex(imgBinaryVersionAsn1.asBytes()));
            return Asn1Converter.bytesToHex(imgOsVersionAsn1.asBytes())
                    + Asn1Converter.bytesToHex(imgBinaryVersionAsn1.asBytes());
        } catch (InvalidAsn1DataException | TagNotFoundException e) {
            throw new OtaException(false, 8,
                    "Error getting image version.", e);
        }
    }

    /**
     * Sends GET DATA (CLA 80, INS CA, P1 00, P2 FE) with data DF31 over OMAPI on eSE1; the
     * response's B1, B2 and B3 children give the OS, binary and ITL versions. The
     * try-with-resources closes the channel on every path, and any channel or parse failure
     * becomes code 6 with a reboot request.
     */
    void readEuiccVersionNumber() throws OtaException {
        final UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, "eSE1");
        try (UiccLogicalChannel ch = UiccLogicalChannel.open(channelApi, mOtaFlag.getAid())) {
            // Send a GET DATA APDU command to get the OS version from the applet.
            final String apduCmdOsVersion = "DF31";
            final String versionInfoRespHex = ch.execApdu(0x80, 0xCA, 0x00, 0xFE,
                    apduCmdOsVersion);
            // parse response
            final Asn1Node root = parseResponse(versionInfoRespHex);
            // substring(4) drops the first four hex characters, two bytes, from each child's hex
            // before it is stored.
            mOsVersion = root.getChild(0xB1).toHex()
                    .substring(4);
            mBinaryVersion = root.getChild(0xB2).toHex().substring(4);
            mItlVersion = root.getChild(0xB3).toHex()
                    .substring(4);
            OtaLog.get().i("OsVersion = %s, BinaryVersion = %s, ItlVersion = %s",
                    mOsVersion, mBinaryVersion, mItlVersion);
        } catch (UiccChannelException | EuiccCardException | InvalidAsn1DataException
                | TagNotFoundException e) {
            throw new OtaException(true, 6,
                    "Error reading Euicc version number.", e);
        }
    }

    /**
     * Opens the first existing path in list order, so the flag path is used when present and the
     * bundled path otherwise. When none exists, the FileNotFoundException tells init to fall back
     * or give up. The whole file is read as text and only the first ASN.1 node of that hex is
     * decoded.
     */
    Asn1Node readOtaImageFile(List<String> locations)
            throws IOException, InvalidAsn1DataException {
        FileReader fileReader = null;

        for (String location : locations) {
            if (fileReader == null) {
                try {
                    fileReader = new FileReader(location);
                    break; // break on first success
                } catch (FileNotFoundException e) {
                    OtaLog.get().e("File %s doesn't exist.", location);
                    fileReader = null; // try the next location
                }
            }
        }

        if (fileReader == null) {
            throw new FileNotFoundException("All the OTA images don't exist.");
        }

        // Read the image in HEX format
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[2048];
        int len;
        do {
            len = fileReader.read(buffer);
            if (len != -1) {
                sb.append(buffer, 0, len);
            }
        } while (len != -1);
        fileReader.close();

        return new Asn1Decoder(sb.toString()).nextNode();
    }

    /**
     * ITL versions 00000001, 00000003 and 00010001 use the V0 flag path with esim.img as fallback;
     * any other ITL version uses V1 with esim2.img.
     */
    List<String> getImageLocation() throws OtaException {
        if (mItlVersion == null) {
            throw new OtaException(false, 6, "Invalid ITL version.");
        } else if (Arrays.asList(TextUtils.split("00000001,00000003,00010001", ","))
            .contains(mItlVersion)) {
                return Arrays.asList(mOtaFlag.getEuiccImageV0Location(),
                    "/product/priv-app/EuiccSupportPixel/esim.img");
        }

        return Arrays.asList(mOtaFlag.getEuiccImageV1Location(),
            "/product/priv-app/EuiccSupportPixel/esim2.img");
    }

    /**
     * Same ITL split for full-flash images, except that non-V0 ITL versions have only the flag
     * path and no bundled fallback.
     */
    List<String> getFullFlashLocation() throws OtaException {
         if (mItlVersion == null) {
             throw new OtaException(false, 6, "Invalid ITL version.");
         } else if (Arrays.asList(TextUtils.split("00000001,00000003,00010001", ","))
            .contains(mItlVersion)) {
                return Arrays.asList(mOtaFlag.getEuiccFullFlashImageV0Location(false),
                    "/product/priv-app/EuiccSupportPixel/esim0.img");
        }

        return Collections.singletonList(mOtaFlag.getEuiccFullFlashImageV1Location(false));
    }

    /**
     * The flag off means never; missing versions mean always; otherwise the OS version must be in
     * the comma-separated list and the ITL version must match exactly.
     */
    boolean isMockSimFixNeeded() {
        if (!mOtaFlag.isMockSimFixNeeded()) {
            return false;
        }

        if (mOsVersion == null || mItlVersion == null) {
            // Version has not been initialized yet, but we should never get here.
            // Fix it to be safe.
            OtaLog.get().e("Invalid OS & ITL version.");
            return true;
        } else {
            // Check ITL and OS version
            return Arrays.asList(TextUtils.split(
                            mOtaFlag.getMockSimIssueOsVersion(),
                            ","))
                            .contains(mOsVersion) &&
                    mOtaFlag.getMockSimIssueItlVersion().equals(mItlVersion);
        }
    }

    /**
     * Example: "00010008" compares above "00010007" and takes the SPI path, while "00010007"
     * itself does not.
     */
    private boolean supportsOsUpdateSpi(String mItlVersion) {
        return mItlVersion.compareTo("00010007") > 0;
    }

    /**
     * Replays an APDU script from the asset "mock-sim-fix-command", one hex data field per line,
     * over a pass-through channel on eSE1. The first line goes with SELECT by AID (00 A4 04 00),
     * the next two with fixed 80 50 and 84 82 headers, and the rest as INS E2 commands with P2
     * counting from 0. An IOException reading the asset is logged and not rethrown, so the script
     * simply ends early.
     */
    private void fixMockSimError() throws UiccChannelException {
        final UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, "eSE1");
        mNextCmdIndex = 0;

        final AssetManager assetManager = mContext.getAssets();

        try (PassThroughLogicalChannel ch = PassThroughLogicalChannel.open(channelApi,
                         mOtaFlag.getAid());
                 BufferedReader inputStream = new BufferedReader(
                         new InputStreamReader(assetManager.open("mock-sim-fix-command")))) {
            String curLine = inputStream.readLine();
            ch.execApdu(0x00, 0xA4, 0x04, 0x00, curLine);

            curLine = inputStream.readLine();
            ch.execApdu(0x80, 0x50, 0x3F, 0x00, curLine);

            curLine = inputStream.readLine();
            ch.execApdu(0x84, 0x82, 0x01, 0x00, curLine);

            // Send the remaining lines; the last one goes with P1 0x88.
            String prevLine = inputStream.readLine();
            // One-line lookahead: each line is sent once the next is known, so the last line gets
            // P1 0x88 and the earlier ones 0x08. With three remaining lines, P2 runs 0, 1, 2 and
            // only the third uses 0x88.
            while (prevLine != null) {
                curLine = inputStream.readLine();
                if (curLine != null) {
                    ch.execApdu(0x84, 0xE2, 0x08, mNextCmdIndex, prevLine);
                } else {
                    ch.execApdu(0x84, 0xE2, 0x88, mNextCmdIndex, prevLine);
                }
                prevLine = curLine;
                mNextCmdIndex++;
            }
        } catch (IOException e) {
            OtaLog.get().e(e, "Error loading mock sim fix command.");
        }
    }

    /**
     * Sends cmd as STORE DATA commands to the input channel, split into slices of at
     * most maxApduDataLen bytes. The last slice is marked as final if lastCommand is true.
     */
    void execStoreData(UiccLogicalChannel ch, String cmd, boolean lastCommand,
                       int maxApduDataLen) throws UiccChannelException {
        // Compute the length of the sub command
        final int cmdLen = maxApduDataLen * 2; // hex characters
        // Offset into cmd in hex characters, advanced by two characters per byte sent.
        int currentLen = 0;
        final int totalLen = cmd.length() / 2; // bytes

        // Post slice commands
        final int numSliceCmds;
        // In a case where the cmd length is 0, we still need to run execApdu once
        if (totalLen == 0) {
            numSliceCmds = 1;
        } else {
            // Ceiling division. Example: 600 bytes (1200 hex characters) at 255 bytes gives (600 +
            // 254) / 255 = 3 slices: two of 510 characters with P1 0x10 in the loop, then the
            // remaining 180 characters below.
            numSliceCmds = (totalLen + maxApduDataLen - 1) / maxApduDataLen;
        }
        for (int i = 1; i < numSliceCmds; ++i) {
            String subCmd = cmd.substring(currentLen, currentLen + cmdLen);
            OtaLog.get().v("LOAD OTA IMAGE: transmit %d: %s",
                    mNextCmdIndex, subCmd);
            ch.execApdu(0x80, 0xE2, 0x10, mNextCmdIndex, subCmd);
            currentLen += cmdLen;
            // P2 wraps from 255 to 0, so a long image reuses counter values across its commands.
            mNextCmdIndex = (mNextCmdIndex + 1) % 256;
        }

        // Post the last slice or the whole cmd
        String subCmd = cmd.substring(currentLen);
        OtaLog.get().v("LOAD OTA IMAGE: transmit %d: %s",
                mNextCmdIndex, subCmd);
        int p1;
        if (lastCommand) {
            // Only the final slice of the final command carries 0x90; every other slice, including
            // the last slice of a non-final command, carries 0x10.
            p1 = 0x90;
        } else {
            p1 = 0x10;
        }
        ch.execApdu(0x80, 0xE2, p1, mNextCmdIndex, subCmd);
        mNextCmdIndex = (mNextCmdIndex + 1) % 256;
    }

    /**
     * Decodes only the first node of the response hex; a response with no node at all is an
     * invalid response.
     */
    private Asn1Node parseResponse(String response) throws EuiccCardException {
        final Asn1Decoder decoder = new Asn1Decoder(response);
        if (!decoder.hasNextNode()) {
            throw new EuiccCardInvalidResponseException("Empty response", null);
        }
        try {
            return decoder.nextNode();
        } catch (InvalidAsn1DataException e) {
            throw new EuiccCardInvalidResponseException("Cannot parse response: " + response, e);
        }
    }

    private boolean isOnMainThread() {
        // Compares loopers, so any thread without the main looper counts as off the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Index of the first physical slot that is non-removable and in slot state 1; -1 when none
     * matches or the slot status cannot be read. Callers treat -1 as having no active embedded
     * slot.
     */
    private static int getActiveEmbeddedSlotId() {
        PhysicalUiccSlotStatus[] physicalSlotStatus;
        try {
            physicalSlotStatus =
                    OtaApplication.get().getUiccSlotsManager().getPhysicalSlotsStatus();
        } catch (UiccSlotsException e) {
            OtaLog.get().e(e, "Failed to get slot status");
            return -1;
        }
        for (int i = 0; i < physicalSlotStatus.length; i++) {
            if (!physicalSlotStatus[i].isRemovable()
                 && (physicalSlotStatus[i].getSlotState() == 1)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a physical slot index to its logical slot for getSimState; returns -1 when the lookup
     * throws.
     */
    private int getLogicalSlotId(int physicalSlotId) {
        try {
            return OtaApplication.get().getUiccSlotsManager().getPhysicalSlot(physicalSlotId)
                    .getLogicalSlot();
        } catch (UiccSlotsException e) {
            OtaLog.get().e(e, "Failed to get logical slot Id from physical slot Id");
            return -1;
        }
    }
}
