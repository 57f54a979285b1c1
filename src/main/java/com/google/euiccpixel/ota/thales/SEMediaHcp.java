/*
 * Wraps the SHDLC SPI library as an SE media that sends HCP command strings and returns the
 * response strings. Three flags track its lifecycle. initialize creates the library object,
 * startSEMedia opens the SPI device node if it is not yet connected, and sendAndReceive needs both
 * the initialized and started flags set. stopSEMedia only clears the started flag. destroy clears
 * it, disconnects if connected, and drops the library object. The device node and the log-layer
 * flags must be set before the node is opened, because they are read only at that point.
 */
package com.google.euiccpixel.ota.thales;

import android.util.Log;

import com.valravel.device.cosupgrademanager.ICOSUpgradeManagerLog;
import com.valravel.device.cosupgrademanager.ISEMediaHCP;
import com.valravel.device.cosupgrademanager.media.SEMediaException;
import com.valravel.libse_shdlc.ShdlcSpiApi;

/**
 *  SE media implementation exchanging HCP commands through the SHDLC SPI library.
 */
public class SEMediaHcp implements ISEMediaHCP {

  /**
   * Must be non-null by the time openDevNode runs, or opening fails with "SPI Dev Node not
   * configured".
   */
  private String mSpiDevNode;
  private boolean mInitialized;
  private boolean mConnected;
  private boolean mStarted;

  /**
   * These four flags are read only inside openDevNode while not yet connected, so changing them
   * after the connect has no effect until the node is opened again.
   */
  private boolean mHDLCLogLayerActivated;
  private boolean mHCILogLayerActivated;
  private boolean mSPILogLayerActivated;
  private boolean mREADERLogLayerActivated;

  /**
   * This is true and never reassigned here, so initialize never opens the node and the connect
   * always happens in startSEMedia.
   */
  private boolean mWorkAroundInitDelayed = true;

  private final ICOSUpgradeManagerLog mCosUpgradeManagerLog;

  private ShdlcSpiApi mShdlcSPI;

  public SEMediaHcp(final ICOSUpgradeManagerLog cosUpgradeManagerLog) {
    mCosUpgradeManagerLog = cosUpgradeManagerLog;
  }

  public void setSpiDevNode(final String spiDevNode) {
    this.mSpiDevNode = spiDevNode;
  }

  public void setHDLCLogLayerActivated(final boolean hdlcLogLayer) {
    mHDLCLogLayerActivated = hdlcLogLayer;
  }

  public void setHCILogLayerActivated(final boolean hciLogLayer) {
    mHCILogLayerActivated = hciLogLayer;
  }

  public void setSPILogLayerActivated(final boolean spiLogLayer) {
    mSPILogLayerActivated = spiLogLayer;
  }

  public void setREADERLogLayerActivated(final boolean readerLogLayer) {
    mREADERLogLayerActivated = readerLogLayer;
  }

  @Override
  public String sendAndReceive(final String apdu) throws SEMediaException {

    writeLogMessage(Log.DEBUG, "++ SEMediaHCP.sendAndReceive()");

    // Rejects calls before initialize and start, without touching the library object.
    if (!mInitialized) {

      throw new SEMediaException("ShdlcSpiApi not initialized");
    }

    if (!mStarted) {
      throw new SEMediaException("ShdlcSpiApi not started");
    }

    String responseApdu = null;

    try {

      writeLogMessage(Log.DEBUG, "HCP Command:" + apdu);

      writeLogMessage(Log.INFO, "Calling sendAndReceiveAsync() ...");

      responseApdu = mShdlcSPI.sendAndReceiveAsync(apdu);

      writeLogMessage(Log.INFO, "HCP Response:" + responseApdu);

    } catch (Exception e) {
      writeLogMessage(Log.INFO, "ShdlcSpiApi.sendAndReceiveAsync() =>  Exception : " + e
          .getMessage());

      // The cause is not chained; its message survives only in the log line above.
      throw new SEMediaException("Exception during sendAndReceiveAsync()");
    }

    return responseApdu;
  }

  @Override
  public void initialize() throws SEMediaException {

    writeLogMessage(Log.DEBUG, "++ SEMediaHCP.initialize()");

    // Calling initialize twice without destroy in between fails; destroy is what clears
    // mInitialized.
    if (mInitialized) {
      throw new SEMediaException("ShdlcSpiApi already initialized");
    }
    // A fresh library object starts disconnected and stopped, so stale flags from an earlier
    // session must not carry over.
    mConnected = false;
    mStarted = false;

    try {
      mShdlcSPI = new ShdlcSpiApi();
    } catch (UnsatisfiedLinkError e) {
      throw new SEMediaException("Could not utilize SHDLC lib! " + e.getMessage());
    }
    writeLogMessage(Log.INFO, "ShdlcSpiApi initialized");

    if (!mWorkAroundInitDelayed) {
      openDevNode();
    }

    // Set only after the optional open succeeds; a failing openDevNode throws before this line, so
    // the flag stays false.
    mInitialized = true;

    writeLogMessage(Log.DEBUG, "++ SEMediaHCP.initialize()");
  }

  private void openDevNode() throws SEMediaException {

    writeLogMessage(Log.DEBUG, "++ SEMediaHCP.openDevNode()");

    // Checked before any library call, so a missing node leaves mShdlcSPI and mInitialized
    // untouched.
    if (mSpiDevNode == null) {
      writeLogMessage(Log.WARN, "openDevNode() => ShdlcSpiApi devNode is NULL ");
      throw new SEMediaException("SPI Dev Node not configured !");
    }
    try {

      // connect to the SPI device node
      if (!mConnected) {

        writeLogMessage(Log.INFO, "ShdlcSpiApi -> configuring SHDLC SPI log layer ...");

        if (mHDLCLogLayerActivated) {
          writeLogMessage(Log.INFO, "ShdlcSpiApi -> calling setLogLayerOnOff(HDLC_LAYER,1) ...");
          mShdlcSPI.setLogLayerOnOff(ShdlcSpiApi.HDLC_LAYER, 1);
        }

        if (mHCILogLayerActivated) {
          writeLogMessage(Log.INFO, "ShdlcSpiApi -> calling setLogLayerOnOff(HCI_LAYER,1) ...");
          mShdlcSPI.setLogLayerOnOff(ShdlcSpiApi.HCI_LAYER, 1);
        }

        if (mSPILogLayerActivated) {
          writeLogMessage(Log.INFO, "ShdlcSpiApi -> calling setLogLayerOnOff(SPI_LAYER,1) ...");
          mShdlcSPI.setLogLayerOnOff(ShdlcSpiApi.SPI_LAYER, 1);
        }

        if (mREADERLogLayerActivated) {
          writeLogMessage(Log.INFO, "ShdlcSpiApi -> calling setLogLayerOnOff(READER_LAYER,1) ...");
          mShdlcSPI.setLogLayerOnOff(ShdlcSpiApi.READER_LAYER, 1);
        }

        writeLogMessage(Log.DEBUG, "ShdlcSpiApi -> calling connectAsync() ...");
        writeLogMessage(Log.DEBUG, "ShdlcSpiApi devNode : " + mSpiDevNode);
        mShdlcSPI.connectAsync(mSpiDevNode);

        // Set only after connectAsync returns normally, so any exception leaves mConnected false.
        mConnected = true;
      } else {
        writeLogMessage(Log.DEBUG, "ShdlcSpiApi -> devNode already connected");
      }

    } catch (Exception e) {
      // On any failure the library object and the initialized flag are cleared, so the caller must
      // call initialize again before startSEMedia can succeed.
      mShdlcSPI = null;
      mInitialized = false;
      writeLogMessage(Log.WARN, "ShdlcSpiApi.openDevNode() =>  Exception : " + e.getMessage());

      throw new SEMediaException("Exception during openDevNode()");
    }
  }

  @Override
  public boolean isInitialized() {
    writeLogMessage(Log.DEBUG, "SEMediaHCP.isInitialized() -> mInitialized = " + mInitialized);
    return mInitialized;
  }

  public boolean isConnected() {
    writeLogMessage(Log.DEBUG, "SEMediaHCP.isConnected() -> mConnected = " + mConnected);
    return mConnected;
  }

  public void disconnect() throws SEMediaException {

    // destroy calls this only when mConnected is true, so this guard matters to direct callers.
    if (!mConnected) {
      throw new SEMediaException("SEMedia not connected");
    }

    try {
      writeLogMessage(Log.INFO, "ShdlcSpiApi -> calling disconnectAsync() ...");

      //Disconnect the adapter from the SPI reader
      mShdlcSPI.disconnectAsync();

      writeLogMessage(Log.INFO, "disconnectAsync() terminated without exception");

      // Cleared only on success; if disconnectAsync throws, mConnected stays true.
      mConnected = false;

    } catch (Exception e) {
      writeLogMessage(Log.WARN, "ShdlcSpiApi.disconnectAsync() =>  Exception : " + e.getMessage());

      throw new SEMediaException("Exception during disconnectAsync()");
    }

  }

  @Override
  public void destroy() throws SEMediaException {

    writeLogMessage(Log.DEBUG, "++ SEMediaHCP.destroy()");

    // On an object that was never initialized, or was already destroyed, this method only logs.
    if (mInitialized) {
      try {
        if (mShdlcSPI != null) {
          // Stopping here only clears the flag; nothing is sent to the library.
          if (mStarted) {
            writeLogMessage(Log.INFO, "Stopping SEMedia ...");
            mStarted = false;
          }

          if (mConnected) {
            disconnect();
          }

        }
      } catch (SEMediaException e) {
        writeLogMessage(Log.WARN, "destroy =>  SEMediaException : " + e.getMessage());
        // Rethrown unchanged, skipping the reset below, so mShdlcSPI and mInitialized stay set and
        // destroy can be retried.
        throw e;
      } catch (Exception e) {
        writeLogMessage(Log.WARN, "destroy =>  Exception : " + e.getMessage());

        throw new SEMediaException("Exception during destroy()");
      }

      mShdlcSPI = null;
      mInitialized = false;
    }

    writeLogMessage(Log.DEBUG, "-- SEMediaHCP.destroy()");
  }

  @Override
  public void startSEMedia() throws SEMediaException {
    writeLogMessage(Log.DEBUG, "++ SEMediaHCP.startSEMedia()");

    if (!mInitialized) {
      throw new SEMediaException("libSEGTO not initialized");
    }
    if (mStarted) {
      throw new SEMediaException("libSEGTO already started");
    }

    // stopSEMedia leaves the connection open, so a stop followed by a start reuses it instead of
    // reconnecting.
    if (!mConnected) {
      openDevNode();
    }

    mStarted = true;
    writeLogMessage(Log.DEBUG, "-- SEMediaHCP.startSEMedia()");
  }

  @Override
  public void stopSEMedia() throws SEMediaException {
    writeLogMessage(Log.DEBUG, "++ SEMediaHCP.stopSEMedia()");

    if (!mInitialized) {
      throw new SEMediaException("libSEGTO not initialized");
    }
    if (!mStarted) {
      throw new SEMediaException("libSEGTO not started");
    }
    // The SPI connection is kept open; only destroy or disconnect closes it.
    mStarted = false;
    writeLogMessage(Log.DEBUG, "-- SEMediaHCP.stopSEMedia()");
  }

  /**
   * With no log sink every message is silently dropped; otherwise each message is tagged with the
   * class prefix.
   */
  private void writeLogMessage(final int priority, final String message) {
    if (null != mCosUpgradeManagerLog) {
      mCosUpgradeManagerLog.writeLogMessage(priority, " [SEMediaHCP] " + message);
    }
  }
}
