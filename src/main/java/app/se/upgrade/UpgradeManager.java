package app.se.upgrade;

import android.content.Context;

import cos.upgrade.CosUpgradeManager;
import cos.upgrade.ProgressListener;
import cos.upgrade.UpgradeException;
import app.cos.access.upgrade.media.SeMediaException;

import app.euicc.ota.firmware.ChipHandler;
import app.euicc.ota.firmware.ChipHandlerImpl;
import euicc.applet.UpdateException;
import app.se.upgrade.SeLockControl;
import euicc.metrics.AppLogger;
import app.euicc.ota.metrics.StatusReporter;
import app.euicc.ota.settings.AppPreferences;
import app.euicc.ota.ui.OtaProgress;
import app.euicc.ota.ui.ProgressAdapter;

import com.google.euiccpixel.OtaApplication;
import com.valravel.libse_shdlc.ShdlcSpiApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives progress callbacks from the COS upgrade manager once initialize has registered it. The
 * media fields are created in initialize, and the other methods read them without creating them.
 */
public class UpgradeManager implements ProgressListener {

  public Context mContext = null;

  public CosUpgradeManager mCosUpgradeManager = null;


  // SE context
  public SeMediaHcp mSeMediaHcp = null;
  public SeApduChannel mSeMediaApdu = null;

  public AccessHandler mNotificationHandler = null;

  // HTTP media
  public HttpMedia mHttpMedia = null;
  public SplittingLogger mSplittingLogger;
  /**
   * When set, this must be a ProgressAdapter, because notifyProgress casts it. When null, progress
   * is only logged.
   */
  public OtaProgress.OtaProgressUpdater mOtaProgressUpdater = null;

  public AppPreferences mAppSettings = null;

  /**
   * Public constructor.
   */
  public UpgradeManager() {}

  /**
   * Initializes the firmware upgrade and UI services
   *
   * @param context  The application context.
   * @param path The SPI device node
   * @param reader The APDU reader name
   * @throws UpdateException When any error occurs
   */
  public void initialize(Context context, String path, String reader) throws UpdateException {
    AppLogger.getInstance().debug("++ UpgradeManager.initialize() "+
        "spi: " + path + ", reader:" + reader);
    mContext = context;

    /*
     * Obtain app settings.
     */
    mAppSettings = OtaApplication.instance.createSettings();

    // Calling initialize again only warns. The earlier manager and media are replaced without
    // being released here.
    if (mCosUpgradeManager != null) {
      AppLogger.getInstance().warn("UpgradeManager already initialized!");
    }
    Map<String, Object> extraParamsMap = new HashMap<String, Object>();
    try {
      AppLogger.getInstance().debug("Creating cosUpgradeManager...");
      mCosUpgradeManager = new CosUpgradeManager(extraParamsMap);
      mSplittingLogger = new SplittingLogger();
      AppLogger.getInstance().debug("Configuring components...");
      AppLogger.getInstance().debug("Creating and initializing components...");
      // The media are built before they are handed to the manager, the manager is initialized
      // after all three are set, and the listener is registered last.
      mSeMediaApdu = createSeMediaApdu(mContext, reader, mSplittingLogger);
      mSeMediaHcp = createSeMediaHcp(mContext, path, mSplittingLogger);
      mHttpMedia = createHttpMedia(mContext, mSplittingLogger);
      mNotificationHandler = new AccessHandler();
      mCosUpgradeManager.setAccessForUpgrade(mContext, mNotificationHandler);
      mCosUpgradeManager.setMedia(mContext, mSeMediaApdu);
      mCosUpgradeManager.setSeMedia(mContext, mSeMediaHcp);
      mCosUpgradeManager.httpsMedia = mHttpMedia;
      mCosUpgradeManager.initialize(context, mContext.getFilesDir());
      AppLogger.getInstance().debug("Registering CosUpgradeManager notification...");
      mCosUpgradeManager.setProgressListener(this);

    } catch (UpgradeException | SeMediaException | UnsatisfiedLinkError exception) {
      AppLogger.getInstance().warn("Caught exception: " + exception.getMessage());
      // Cleared so that doUpgrade and both switch methods refuse to run. Media fields assigned
      // before the failure keep their values, but the opened media are released.
      mCosUpgradeManager = null;
      try {
        if (mSeMediaHcp != null && mSeMediaHcp.isConnected()) {
          mSeMediaHcp.disconnect();
        }
      } catch (SeMediaException e) {
        AppLogger.getInstance().warn("Exception detected : " + e.getMessage());
      }
      try {
        if (mSeMediaApdu != null) {
          mSeMediaApdu.destroy();
        }
      } catch (SeMediaException e) {
        AppLogger.getInstance().warn("Exception detected : " + e.getMessage());
      }
      // Upgrade, media and native library load failures all surface as an UpdateException with
      // code 5 and the original message.
      throw new UpdateException(false, 5,
          exception.getMessage());
    }
  }

  /**
   * Creates and configures the mHttpMedia object.
   *
   * @param context The application context
   * @param logger  A SplittingLogger
   * @return The created HTTP mHttpMedia
   */
  public final HttpMedia createHttpMedia(Context context, SplittingLogger logger) {
    AppLogger.getInstance().info("createHTTPMedia...");
    HttpMedia httpMedia = new HttpMedia(context, logger);
    // The certificate is read by file name from the APK assets. The lock control uses its default
    // configuration.
    SeLockControl certificate = new SeLockControl("ServerGGL_CI.crt",
        SeLockControl.CertificateFileLocalisation.ASSETS);
    SeLockControl lockControl = new SeLockControl();
    httpMedia.certificate = certificate;
    httpMedia.lockControl = lockControl;
    return httpMedia;
  }

  /**
   * Creates, configures and initializes the SE media HCP instance used for TRC mode
   * communication.
   *
   * @param context The application context
   * @param devNode The SPI device node
   * @param logger  A SplittingLogger
   * @return The created SE media HCP
   *
   * @throws SeMediaException if the SE media initialization fails
   */
  public final SeMediaHcp createSeMediaHcp(Context context, String devNode,
      SplittingLogger logger) throws SeMediaException {
    AppLogger.getInstance().debug("createSEMediaHCP: devNode = " + devNode);
    SeMediaHcp mediaHcp = new SeMediaHcp(logger);
    // Logging at the HDLC, SPI, frame and reader layers is turned off for this instance.
    mediaHcp.hdlcLogFlag = false;
    mediaHcp.spiLogFlag = false;
    mediaHcp.frameLogFlag = false;
    mediaHcp.readerLogLayer = false;
    mediaHcp.devNode = devNode;

    // Initializes the SHDLC access
    mediaHcp.log(3, "++ SEMediaHCP.initialize()");
    // initialized becomes true only after the native API is created and any eager open succeeds. A
    // throw before that leaves it false.
    if (mediaHcp.initialized) {
      throw new SeMediaException("ShdlcSpiApi already initialized");
    }
    mediaHcp.aborted = false;
    mediaHcp.opened = false;
    try {
      mediaHcp.shdlcApi = new ShdlcSpiApi();
    } catch (UnsatisfiedLinkError e) {
      throw new SeMediaException("Could not utilize SHDLC lib! " + e.getMessage());
    }
    mediaHcp.log(4, "ShdlcSpiApi initialized");
    // With lazyOpen set, the channel is not opened here and is expected to open later.
    if (!mediaHcp.lazyOpen) {
      mediaHcp.openChannel();
    }
    mediaHcp.initialized = true;
    mediaHcp.log(3, "++ SEMediaHCP.initialize()");
    return mediaHcp;
  }

  /**
   * Creates, configures and initializes the SE media APDU emulation instance used for SE
   * mode communication.
   *
   * @param context The application context
   * @param readerName The reader name
   * @param logger  An UpgradeLog
   * @return The created SE media APDU emulation
   *
   * @throws SeMediaException if the SE media initialization fails
   */
  public final SeApduChannel createSeMediaApdu(Context context, String readerName, SplittingLogger logger)
      throws SeMediaException {
    Map<String, Object> extraParametersMap = new HashMap<String, Object>();

    // Prepare the media for SE APPLET mode.
    AppLogger.getInstance().debug("createSEMediaAPDU: readerName = " + readerName);

    // The reader name reaches the channel only through this map. The map must be in place before
    // open().
    extraParametersMap.put(SeApduChannel.READER_NAME_KEY, readerName);

    SeApduChannel seApduMedia = new SeApduChannel(context, logger);
    // Extra parameters are accepted only on an instance that is not yet initialized.
    if (seApduMedia.initialized) {
      throw new SeMediaException("SEMediaApdu.setExtraParameters() => OMAPI initialized");
    }
    seApduMedia.extraParameters = extraParametersMap;
    seApduMedia.open();
    return seApduMedia;
  }


  /**
   * Performs the upgrade.
   *
   * @param params    the upgrade parameters
   * @param handler   the chip handler
   * @throws UpdateException if upgrade fails
   */
  public void doUpgrade(OtaImageParams params, ChipHandler handler)
      throws UpdateException {

    String fctName = "UpgradeManager.doUpgrade()";
    AppLogger.getInstance().info(
        "++ " + fctName);

    // Both components come from a successful initialize. Without them nothing below can run.
    if(mCosUpgradeManager == null) {
      throw new UpdateException(false, 5,
          "cosUpgradeManager is null!");
    }

    if(mSeMediaApdu == null) {
      throw new UpdateException(false, 5,
          "mSeMediaApdu is null!");
    }

    AppLogger.getInstance().debug(params.toString());
    // Every field used by the checks below must be non-null, and the cert list and image URL must
    // be non-empty. Otherwise the equals/contains calls could dereference null.
    if (params.certIds == null ||
        params.imageUrl == null ||
        params.ownerId == null ||
        params.partNumber == null ||
        params.imageType == null ||
        params.spiDev == null ||
        params.codeSelected == null ||
        params.certIds.isEmpty() ||
        params.imageUrl.isEmpty()) {
      throw new UpdateException(false, 5,
          "invalid upgrade parameters!");
    }

    // && binds tighter than ||, so the first line reads "owner is neither GGL nor THA". Each of
    // part number, SPI device and code must match one of its three known values, and the image
    // type must contain one of three keys. The A key requires the A part number, SPI device and
    // code. The C key without the A key requires the default ones. The B key requires the B part
    // number and SPI device, with the default or B code. An image type containing several keys
    // must satisfy every matching rule.
    if (!params.ownerId.equals("GGL")
    && !params.ownerId.equals("THA")
    || (!params.partNumber.equals(params.defaultPartNumber)
    && !params.partNumber.equals(params.typeBPartNumber)
    && !params.partNumber.equals(params.typeAPartNumber))
    || (!params.imageType.contains(params.typeCKey)
    && !params.imageType.contains(params.typeBKey)
    && !params.imageType.contains(params.typeAKey))
    || (!params.spiDev.equals(params.spiDevDefault)
    && !params.spiDev.equals(params.spiDevB)
    && !params.spiDev.equals(params.spiDevA))
    || (!params.codeSelected.equals(params.codeDefault)
    && !params.codeSelected.equals(params.codeB)
    && !params.codeSelected.equals(params.codeA))
    || (params.imageType.contains(params.typeAKey)
    && (!params.partNumber.equals(params.typeAPartNumber)
    || !params.spiDev.equals(params.spiDevA)
    || !params.codeSelected.equals(params.codeA)))
    || (params.imageType.contains(params.typeCKey)
    && !params.imageType.contains(params.typeAKey)  &&
        (!params.partNumber.equals(params.defaultPartNumber)
            || !params.spiDev.equals(params.spiDevDefault)
            || !params.codeSelected.equals(params.codeDefault)))
    || (params.imageType.contains(params.typeBKey)
    && (!params.partNumber.equals(params.typeBPartNumber)
    || !params.spiDev.equals(params.spiDevB)
    || (!params.codeSelected.equals(params.codeDefault)
    && !params.codeSelected.equals(params.codeB))))) {
      throw new UpdateException(false, 5,
          "invalid upgrade parameters!");
    }

    // Reported mode. It ends at 2 unless recovery starts, sets 1, and then throws.
    int chip2CurrentMode = 2;
    try
    {
      // The switch to PBL is skipped when neither OS applet AID selects. The reset that follows
      // runs either way.
      if (isSeOnOsMode()) {
        mCosUpgradeManager.switchToPblMode();
        AppLogger.getInstance().debug("Do SE Reset after PBL switch");
      }
      handler.notifySeReset(mSeMediaApdu, params.codeSelected);

      mCosUpgradeManager.upgrade(params.codeM, params.certIds,
          params.imageUrl, params.ownerId, params.partNumber,
          params.imageType);
      AppLogger.getInstance().info("Switch SE to OS mode ...");
      mCosUpgradeManager.endUpgrade();

      // The TRC channel is closed before the final reset so that no HCP connection stays open
      // across it.
      if(mSeMediaHcp != null && mSeMediaHcp.isConnected()) {
        AppLogger.getInstance().info("Disconnect SEMedia (TRC) before final SE Reset ...");
        mSeMediaHcp.disconnect();
      }

      AppLogger.getInstance().info("Do final SE Reset");
      handler.notifySeReset(mSeMediaApdu, params.codeSelected);
      chip2CurrentMode = 2;
    } catch (SeMediaException e) {
      AppLogger.getInstance().warn("SEMediaException detected : " + e.getMessage());
      throw new UpdateException(false, 5,
          e.getMessage());
    } catch (Exception e) {
      AppLogger.getInstance().warn("Exception detected : " + e.getMessage());
      throw new UpdateException(false, 5,
          e.getMessage());
    }finally {
      try {
        // Runs on success and failure alike. If the SE does not answer as OS, the end of the
        // upgrade is forced and the SE reset again. Recovery failures are only logged.
        if(!isSeOnOsMode()) {
          chip2CurrentMode = 1;
          AppLogger.getInstance().debug("Recovery back to OS mode");
          mCosUpgradeManager.endUpgrade();
          handler.notifySeReset(mSeMediaApdu, params.codeSelected);
        }
        chip2CurrentMode = 2;
      } catch (SeMediaException | UpgradeException e) {
        AppLogger.getInstance().warn("Failed to recovery back to OS mode");
      }
      int chip_index;
      // The chip index and the recorded mode depend only on the handler's concrete type.
      if (handler instanceof ChipHandlerImpl) {
        chip_index = 1;
        mAppSettings.recordAppletMode();
      } else {
        chip_index = 2;
        mAppSettings.recordSeMode();
      }
      AppLogger.getInstance().debug(
          "After firmware upgrade, chip%d stays in mode:%d",
          chip_index, chip2CurrentMode);

      StatusReporter.from(mContext).report(chip_index, chip2CurrentMode);

      try {
        if(mSeMediaHcp != null && mSeMediaHcp.isConnected()) {
          AppLogger.getInstance().info("Disconnect SEMedia (TRC) ...");
          mSeMediaHcp.disconnect();
        }
      }
      catch (SeMediaException e) {
        AppLogger.getInstance().warn(
            "Exception detected : " + e.getMessage());
      }
      try {
        if(mSeMediaApdu != null) {
          AppLogger.getInstance().info("Destroy SEMedia (APDU) ...");
          // The APDU media opened during initialize is destroyed on every exit from doUpgrade. The
          // field itself is not cleared.
          mSeMediaApdu.destroy();
        }
      }
      catch (SeMediaException e) {
        AppLogger.getInstance().warn(
            "Exception detected : " + e.getMessage());
      }
    }
  }


  /**
   * Returns false instead of throwing. Media and upgrade failures are logged and yield false.
   */
  public boolean doSwitchSEToOSMode2(ChipHandler chipHandler, String codeSelected) {

    String fctName = "UpgradeManager:doSwitchSEToOSMode()";
    AppLogger.getInstance().debug(fctName + "...");

    if((chipHandler == null) || (mCosUpgradeManager == null) || (mSeMediaApdu == null)
        || (codeSelected == null)) {
      AppLogger.getInstance().warn("Invalid configurations!");
      return false;
    }
    boolean ret = false;
    // Tracks whether this call opened the APDU media, so that only media opened here is destroyed
    // at the end.
    boolean wasSeMediaConnected = true;
    try {
      // Requests ChipHandler Pre-Upgrade
      if (!chipHandler.preSetup(codeSelected)) {
        AppLogger.getInstance().warn("Fail to execute pre-upgrade setup, skip mode switch.");
        // The finally block still runs, so finish() is called even when preSetup fails.
        return false;
      }
      // Requests Access Library to start the mSeMediaApdu Communication
      AppLogger.getInstance().debug("Start SEMedia ...");

      if (!mSeMediaApdu.initialized) {
        mSeMediaApdu.open();
        wasSeMediaConnected = false;
      }

      // Reset the SE
      AppLogger.getInstance().debug("Do initial SE Reset ...");
      // The sequence is reset, end upgrade, then reset again. The mode request sits between two SE
      // resets.
      resetSe(mSeMediaApdu);

      // Request to switch to OS mode
      AppLogger.getInstance().debug("Switch SE to OS mode ...");
      mCosUpgradeManager.endUpgrade();

      // Reset the SE
      AppLogger.getInstance().debug("Do final SE Reset ...");
      resetSe(mSeMediaApdu);

      ret = true;
    } catch (UpgradeException | SeMediaException e) {
      AppLogger.getInstance().warn("Exception detected : " + e.getMessage());
    } finally {
      try {
        // Called on every exit path once preSetup has been invoked, including when it returned
        // false.
        chipHandler.finish(codeSelected);
        // Releases the SE media
        if (mSeMediaApdu != null ) {
          if (!wasSeMediaConnected) {
            AppLogger.getInstance().info("Destroy SEMedia (APDU) ...");
            mSeMediaApdu.destroy();
          }
        }
      }
      catch (Exception e) {
        AppLogger.getInstance().warn("Exception detected : " + e.getMessage());
        e.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * Same flow as doSwitchSEToOSMode2, but the mode request is switchToPblMode.
   */
  public boolean doSwitchSEToTRCMode2(ChipHandler chipHandler, String codeSelected) {
    String fctName = "UpgradeManager:doSwitchSEToTRCMode()";
    AppLogger.getInstance().debug(fctName + "...");

    if((chipHandler == null) || (mCosUpgradeManager == null)
        || (mSeMediaApdu == null) || (codeSelected == null)){
      AppLogger.getInstance().warn("Invalid configurations!");
      return false;
    }

    boolean ret = false;
    boolean wasSeMediaConnected = true;
    try {

      // Requests ChipHandler Pre-Upgrade
      if(!chipHandler.preSetup(codeSelected)) {
        AppLogger.getInstance().warn("Fail to execute pre-upgrade setup, skip mode switch.");
        return false;
      }

      // Requests Access Library to start the mSeMediaApdu communication
      AppLogger.getInstance().debug("Start SEMedia ...");
      if(!mSeMediaApdu.initialized) {
        mSeMediaApdu.open();
        wasSeMediaConnected = false;
      }

      // Reset the SE
      AppLogger.getInstance().debug("Do initial SE Reset ...");
      resetSe(mSeMediaApdu);

      // Request to switch to TRC mode
      AppLogger.getInstance().debug("Request Switch to TRC mode ...");
      mCosUpgradeManager.switchToPblMode();

      // Reset the SE
      AppLogger.getInstance().debug("Do final SE Reset ...");
      resetSe(mSeMediaApdu);

      ret = true;
    } catch (UpgradeException | SeMediaException e) {
      AppLogger.getInstance().warn("Exception detected : " + e.getMessage());
    } finally {
      try {
        chipHandler.finish(codeSelected);
        // Releases the SE media
        if (mSeMediaApdu != null) {
          if (!wasSeMediaConnected) {
            AppLogger.getInstance().info("Destroy SEMedia (APDU) ...");
            mSeMediaApdu.destroy();
          }
        }
      }
      catch (Exception e) {
        AppLogger.getInstance().warn(
            "Exception detected : " + e.getMessage());
        e.printStackTrace();
      }
    }

    return ret;
  }

  /**
   * Request RESET to the SE
   *
   * @param seMediaApdu The media emulation
   */
  public final void resetSe(SeApduChannel seMediaApdu) throws SeMediaException {
    String fctName = "UpgradeManager:doSEReset()";
    AppLogger.getInstance().info(fctName);

    // Connects only if the media is not ready, and disconnects only a connection made here,
    // leaving the prior state as found.
    boolean wasSeMediaConnected = true;
    if(!seMediaApdu.isReady()) {
      seMediaApdu.connect();
      wasSeMediaConnected = false;
    }

    // Note - SE RESET request
    seMediaApdu.reset();

    if(!wasSeMediaConnected) {
      seMediaApdu.disconnect();
    }

  }

  /**
   * Receives a message from the COS upgrade manager.
   *
   * @param aMessage Message
   */
  @Override
  public void sendMessage(String aMessage) {
    AppLogger.getInstance().debug("UpgradeManager.COSUpgradeManagerNotification_sendMessage(String)");
    AppLogger.getInstance().debug("[UpgradeManager] message => " + aMessage);
  }

  /**
   * Receives a progress update from the COS upgrade manager.
   *
   * @param aMessage
   *            Message
   * @param aProgressStatus
   *            Progress status
   */
  @Override
  public void notifyProgress(String aMessage, int aProgressStatus) {
    AppLogger.getInstance().debug(" [UpgradeManager] message => " + aMessage);
    AppLogger.getInstance().debug(" [UpgradeManager] progressPercentage => " + aProgressStatus);
    /**
     * progressBar for SE
     */
    if (mOtaProgressUpdater != null)
      ((ProgressAdapter) mOtaProgressUpdater).update(aProgressStatus);
  }


  /**
   * Checks whether the SE is in OS mode, by selecting the OS applet AIDs.
   *
   * @return true if mode is OS, false otherwise
   * @throws SeMediaException if SE media fails
   */
  public boolean isSeOnOsMode() throws SeMediaException {
    String fctName = "UpgradeManager.isSEOnOSMode()";
    AppLogger.getInstance().info(fctName);
    // Requires mSeMediaApdu to be set. A null field throws NullPointerException here.
    boolean wasSeMediaConnected = true;
    if(!mSeMediaApdu.isReady()) {
      mSeMediaApdu.connect();
      wasSeMediaConnected = false;
    }

    // The second AID is tried only when the first does not select.
    boolean isSeOnOsMode = isAppletAvailable("A000000030FF555001")
        || isAppletAvailable("A00000001810010801000000BAFE02");

    if (!wasSeMediaConnected) {
      mSeMediaApdu.disconnect();
    }
    AppLogger.getInstance().info("isSEOnOSMode() return " + isSeOnOsMode);

    return isSeOnOsMode;
  }


  /**
   * Test SE APPLET AID presence
   *
   * @param AID non empty AID string
   * @return true if AID present and selectable, false otherwise
   */
  public final boolean isAppletAvailable(String AID) {
    String fctName = "UpgradeManager.isAppletAvailable()";
    AppLogger.getInstance().info(fctName);

    boolean select = false;
    try {
      // A null AID returns false with no APDU sent. The finally block still runs.
      if (AID == null) {
        return select;
      }

      String response;

      AppLogger.getInstance().info("openConnectionWithSE(" + AID + ")");

      // Select the SE Applet : APDU are transmitted (APDU/RAPDU)
      response = mSeMediaApdu.selectAid(AID);
      AppLogger.getInstance().info("openConnectionWithSE(" + AID + ") => " + response);

      if (isSuccessStatus(response)) {
        AppLogger.getInstance().info("AID selected successfully");
        select = true;
      } else {
        AppLogger.getInstance().info("Unable to select AID");
      }
    } catch (SeMediaException e) {
      // Exception detected not expected here
      AppLogger.getInstance().warn("SEMediaException :=> " + e.getMessage());
      e.printStackTrace();
    } finally {
      try {
        // Every check closes the connection if it is open, whether or not the select succeeded.
        if (mSeMediaApdu.isConnected()) {
          mSeMediaApdu.close();
        }
      } catch (SeMediaException e) {
        // Exception detected not expected here
        AppLogger.getInstance().warn("SEMediaException when closing Connection :=> " + e.getMessage());
        e.printStackTrace();
      }
    }
    return select;
  }

  /**
   * Tells if an APDU status identifies a success.
   *
   * @param status   the APDU result status
   * @return whether the status identifies a success (true) or a failure (false)
   */
  public boolean isSuccessStatus(String status) {
    // The status string is hex with the two-byte status word at its end, so at least 4 characters
    // are needed.
    if (status == null || status.length() < 4) {
      return false;
    }

    // Takes SW1, the first byte of the last two bytes. For "6F009000" this is substring(4, 6) =
    // "90", a success. For "6A82" it is "6A", a failure.
    final String sw = status.substring(status.length() - 4, status.length() - 2);

    // SW1 values 90, 91 and 61 count as success. Case is ignored.
    return sw.equalsIgnoreCase("90") || sw.equalsIgnoreCase("91") || sw.equalsIgnoreCase("61");
  }

}
