/*
 * Adapts SeMediaApdu to the SeMedia interface. It passes the configured reader name as an extra
 * parameter at initialization and forwards each call to the wrapped object. Every UpgradeException
 * is converted into a BasicConnection carrying the wrapper's method name and the inner message,
 * and each call is also logged through PixelLogger alongside the inner LogSink.
 */
package app.flash.update;

import android.content.Context;

import app.talvato.SeMedia;

import cos.upgrade.LogSink;
import app.cos.upgrade.api.error.UpgradeException;

import app.flash.tool.log.PixelLogger;

import app.patch.core.transport.BasicConnection;

import java.util.HashMap;
import java.util.Map;

public class SeMediaApduForUpdate implements SeMedia {

    public SeMediaApdu seMedia;
    /**
     * May be null. The key is then still stored with a null value, so the inner openConnection2
     * passes its key check and picks the first reader with a secure element.
     */
    public String readerName;

    public SeMediaApduForUpdate(Context context, String readerName, LogSink logger) {
        seMedia = new SeMediaApdu(context, logger);
        this.readerName = readerName;
    }

    @Override
    public void initialize3() throws BasicConnection {
        PixelLogger.fromContext().info("SEMediaApduForUpdate.initialize() ");

        Map<String, Object> params = new HashMap<String, Object>();
        PixelLogger.fromContext().info("SEMediaApduForUpdate: readerName = " + readerName);
        params.put(SeMediaApdu.readerNameKey, readerName);
        try {
            // Extra parameters can only be set before OMAPI is initialized
            if (seMedia.initialized)
                throw new UpgradeException("SEMediaApdu.setExtraParameters() => OMAPI initialized");
            seMedia.extraParams = params;
            seMedia.initialize();
        } catch (UpgradeException e) {
            PixelLogger.fromContext().error("Exception caught: " + e.getMessage());
            throw new BasicConnection("SEMediaApduForUpdate() => " + e.getMessage());
        }
    }

    @Override
    public boolean isInitialized() {
        return seMedia.isInitialized();
    }

    @Override
    public String openConnection3(String aid) throws BasicConnection {
        PixelLogger.fromContext().info("SEMediaApduForUpdate.openConnection() ");
        try {
            return seMedia.openConnection2(aid);
        }
        catch(UpgradeException e) {
            PixelLogger.fromContext().info("Exception caught: " + e.getMessage());
            // The inner message is appended directly after "failed" with no separator.
            throw new BasicConnection("SEMediaApduForUpdate.openConnection() failed" + e.getMessage());
        }
    }

    @Override
    public String transmitApdu3(String command) throws BasicConnection {
        PixelLogger.fromContext().info("SEMediaApduForUpdate.transmitApdu() ");
        try {
            return seMedia.transmitApdu2(command);
        }
        catch (UpgradeException ex) {
            PixelLogger.fromContext().info("Exception caught: " + ex.getMessage());
            throw new BasicConnection("SEMediaApduForUpdate.transmitApdu() failed" + ex.getMessage());
        }
    }

    @Override
    public void startSeMedia() throws BasicConnection {
        PixelLogger.fromContext().info("SEMediaApduForUpdate.startSEMedia() ");
        try {
            seMedia.startSEMedia();
        } catch (UpgradeException ex) {
            PixelLogger.fromContext().info("Exception caught: " + ex.getMessage());
            throw new BasicConnection("SEMediaApduForUpdate.startSEMedia() failed" + ex.getMessage());
        }
    }

    @Override
    public void closeConnection() throws BasicConnection {
        PixelLogger.fromContext().info("SEMediaApduForUpdate.closeConnection() ");
        try {
            seMedia.closeConnection();
        } catch (UpgradeException ex) {
            PixelLogger.fromContext().info("Exception caught: " + ex.getMessage());
            throw new BasicConnection("SEMediaApduForUpdate.closeConnection() failed" + ex.getMessage());
        }
    }

    @Override
    public void stopSeMedia() throws BasicConnection {
        PixelLogger.fromContext().info("SEMediaApduForUpdate.stopSEMedia() ");
        try {
            seMedia.stopSEMedia();
        } catch (UpgradeException ex) {
            PixelLogger.fromContext().info("Exception caught: " + ex.getMessage());
            throw new BasicConnection("SEMediaApduForUpdate.stopSEMedia() failed" + ex.getMessage());
        }
    }

    /**
     * No conversion is needed because the inner destroy() declares no checked exception.
     */
    public void destroy() throws BasicConnection {
        PixelLogger.fromContext().info("SEMediaApduForUpdate.destroy() ");
        seMedia.destroy();
    }

    /**
     * Starts the media only if it is not already started, and stops it afterwards only in that
     * case, so a reader the caller started stays selected.
     */
    public void resetReader() throws BasicConnection {
        PixelLogger.fromContext().info("SEMediaApduForUpdate.reset() ");
        boolean canBeStopped = false;
        try {
            if (!seMedia.isStarted()) {
                seMedia.startSEMedia();
                canBeStopped = true;
            }
            seMedia.resetReader();
        } catch (UpgradeException e) {
            PixelLogger.fromContext().info("Exception caught: " + e.getMessage());
            throw new BasicConnection("SEMediaApduForUpdate.reset() failed" + e.getMessage());
        }
        finally {
            // An exception thrown from this finally block replaces any exception already thrown by
            // the reset.
            if (canBeStopped) {
                try {
                    seMedia.stopSEMedia();
                } catch (UpgradeException e) {
                    PixelLogger.fromContext().info("Exception caught: " + e.getMessage());
                    throw new BasicConnection("SEMediaApduForUpdate.reset() failed" + e.getMessage());
                }
            }
        }
    }
}
