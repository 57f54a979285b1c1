/*
 * Adapts an SEMediaApdu to the ICOSUpdateManagerSEMedia interface used by the update manager. Each
 * method logs, delegates to the wrapped SEMediaApdu, and turns the library's media exception
 * (valravel package) into the handset SEMediaException, keeping only its message. initialize hands
 * the reader name to the media before initializing it. reset starts the media itself when needed
 * and stops it again afterwards.
 */
package com.google.euiccpixel.ota.thales;

import android.content.Context;

import com.welrotec.handsetdev.se.core.semedia.SEMediaException;
import com.google.euiccpixel.logging.OtaLog;
import com.valravel.device.cosupgrademanager.ICOSUpgradeManagerLog;
import com.valravel.handsetdev.lib.gtocosupdatemanager.ICOSUpdateManagerSEMedia;

import java.util.HashMap;
import java.util.Map;

public class SEMediaApduForUpdate implements ICOSUpdateManagerSEMedia {
    /**
     * Created once in the constructor and released by destroy; every other method forwards to it.
     */
    SEMediaApdu seMediaApdu;
    /**
     * Kept only so initialize can pass it to the media; it is not used anywhere else.
     */
    String mReaderName;

    public SEMediaApduForUpdate(Context context, String readerName, ICOSUpgradeManagerLog logGtoCOSUpgradeManager) {
        seMediaApdu = new SEMediaApdu(context, logGtoCOSUpgradeManager);
        mReaderName = readerName;
    }

    @Override
    public void initialize() throws SEMediaException {
        OtaLog.get().i("SEMediaApduForUpdate.initialize() ");
        Map<String, Object> extraParameter = new HashMap<String, Object>();

        OtaLog.get().i("SEMediaApduForUpdate: readerName = " + mReaderName);
        // A null reader name is stored in the map as is, with no check here.
        extraParameter.put(SEMediaApdu.PARAM_READER_NAME, mReaderName);
        try {
            // The parameters are set before initialize() is called on the media.
            seMediaApdu.setExtraParameters(extraParameter);
            seMediaApdu.initialize();
        } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
            // initialize logs failures at error level, while the other methods log them at info
            // level.
            OtaLog.get().e("Exception caught: " + e.getMessage());
            // Only the message text survives the translation, not the original exception.
            throw new SEMediaException("SEMediaApduForUpdate() => " + e.getMessage());
        }
    }

    @Override
    public boolean isInitialized() {
        return seMediaApdu.isInitialized();
    }

    public void destroy() throws SEMediaException {
        OtaLog.get().i("SEMediaApduForUpdate.destroy() ");
        try {
            seMediaApdu.destroy();
        } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
            OtaLog.get().i("Exception caught: " + e.getMessage());
            // The message is appended with no separator, so "destroy() failed" plus "timeout"
            // becomes "...destroy() failedtimeout".
            throw new SEMediaException("SEMediaApduForUpdate.destroy() failed" + e.getMessage());
        }
    }

    @Override
    public void startSEMedia() throws SEMediaException {
        OtaLog.get().i("SEMediaApduForUpdate.startSEMedia() ");
        try {
            seMediaApdu.startSEMedia();
        } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
            OtaLog.get().i("Exception caught: " + e.getMessage());
            throw new SEMediaException("SEMediaApduForUpdate.startSEMedia() failed" + e.getMessage());
        }
    }

    @Override
    public void stopSEMedia() throws SEMediaException {
        OtaLog.get().i("SEMediaApduForUpdate.stopSEMedia() ");
        try {
            seMediaApdu.stopSEMedia();
        } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
            OtaLog.get().i("Exception caught: " + e.getMessage());
            throw new SEMediaException("SEMediaApduForUpdate.stopSEMedia() failed" + e.getMessage());
        }
    }

    public void reset() throws SEMediaException {
        OtaLog.get().i("SEMediaApduForUpdate.reset() ");
        // if the SEMedia is not already started, start it here and stop it again afterwards
        boolean mediaStartedLocally = false;
        try {
            if (!seMediaApdu.isStarted()) {
                seMediaApdu.startSEMedia();
                mediaStartedLocally = true;
            }
            // Runs while the media is started, either already by the caller or just above.
            seMediaApdu.doSEReset();
        } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
            OtaLog.get().i("Exception caught: " + e.getMessage());
            throw new SEMediaException("SEMediaApduForUpdate.reset() failed" + e.getMessage());
        } finally {
            if (mediaStartedLocally) {
                try {
                    seMediaApdu.stopSEMedia();
                } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
                    OtaLog.get().i("Exception caught: " + e.getMessage());
                    throw new SEMediaException("SEMediaApduForUpdate.reset() failed" + e.getMessage());
                }
            }
        }
    }

    @Override
    public String openConnection(String aid) throws SEMediaException {
        OtaLog.get().i("SEMediaApduForUpdate.openConnection() ");
        try {
            // Returns the media's result string unchanged.
            return seMediaApdu.openConnection(aid);
        } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
            OtaLog.get().i("Exception caught: " + e.getMessage());
            throw new SEMediaException("SEMediaApduForUpdate.openConnection() failed" + e.getMessage());
        }
    }

    @Override
    public void closeConnection() throws SEMediaException {
        OtaLog.get().i("SEMediaApduForUpdate.closeConnection() ");
        try {
            seMediaApdu.closeConnection();
        } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
            OtaLog.get().i("Exception caught: " + e.getMessage());
            throw new SEMediaException("SEMediaApduForUpdate.closeConnection() failed" + e.getMessage());
        }
    }

    @Override
    public String transmitApdu(String apdu) throws SEMediaException {
        OtaLog.get().i("SEMediaApduForUpdate.transmitApdu() ");
        try {
            // The APDU string goes to the media unchanged, and its response string is returned as
            // is.
            return seMediaApdu.transmitApdu(apdu);
        } catch (com.valravel.device.cosupgrademanager.media.SEMediaException e) {
            OtaLog.get().i("Exception caught: " + e.getMessage());
            throw new SEMediaException("SEMediaApduForUpdate.transmitApdu() failed" + e.getMessage());
        }
    }
}
