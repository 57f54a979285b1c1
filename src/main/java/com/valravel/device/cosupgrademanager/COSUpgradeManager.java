/*
 * Drives a secure element through an OS upgrade: it switches the element from its OS into PBL
 * mode, loads an image fetched from a server, and switches back. Callers must set the SE media and
 * the access-for-upgrade object, then call initialize once. Only after that do register, the
 * switch calls and load succeed, and the media setters refuse further changes. The switch into PBL
 * mode talks to the OS applet through an APDU media. load and switchToOS go through the TRC media
 * held by a COSUpgradeTask, which also locks access, resets the chip and sends progress
 * notifications. Media and access failures are rethrown as COSUpgradeManagerException.
 */
package com.valravel.device.cosupgrademanager;

import android.content.Context;
import android.util.Log;

import com.valravel.device.cosupgrademanager.media.AccessForUpgradeException;
import com.valravel.device.cosupgrademanager.media.HTTPMediaException;
import com.valravel.device.cosupgrademanager.media.SEMediaException;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class COSUpgradeManager implements ICOSUpgradeManager {

	/*** Members ***/

	// AID of the PBL applet
	private static final String TRC_AID = "A00000001850424C";

	// Library Objects
	private IAccessForUpgrade _accessManagerForUpgrade = null;
	/**
	 * Set only when the media passed to setSEMediaTRC also implements ISEMediaAPDU; _switchToTRC
	 * refuses to run while it is null.
	 */
	private ISEMediaAPDU _osMedia = null;
	/**
	 * Stays null until setHttpsMedia is called; load checks it before any card traffic.
	 */
	private IHTTPMedia _httpMedia = null;
	private File _workingFolder;
	private ICOSUpgradeManagerLog _COSUpgradeManagerLog = null;
	private ICOSUpgradeManagerNotification _COSUpgradeManagerNotification = null;
	private IOSBackUpImage _latestBackUpimage = null;
	/**
	 * Holds the image fetched during load and is cleared once its UUID has been verified on the
	 * card.
	 */
	private IOSBoundImage _currentImage = null;
	// State variables
	private boolean _COSUpgradeManagerIsInitialized = false;
	/**
	 * Created together with the manager so that setSEMediaTRC can hand it the media before
	 * initialize; it owns the TRC media, the registered notification, and the lock and reset
	 * operations.
	 */
	private COSUpgradeTask _COSUpgradeTask = new COSUpgradeTask();

	/**
	 * Copies the map, so later changes by the caller have no effect and a null map acts as an
	 * empty one.
	 */
	public COSUpgradeManager(Map<String, Object> parameters) {
		Map<String, Object> _parameters = new HashMap<String, Object>();

		if (parameters != null) {
			_parameters.putAll(parameters);
		}

		if (_parameters.containsKey("COS_UPGRADE_MANAGER_LOG")) {
			Object object = _parameters.get("COS_UPGRADE_MANAGER_LOG");
			// An entry that does not implement ICOSUpgradeManagerLog is ignored, and the default
			// logger below is used instead.
			if (object instanceof ICOSUpgradeManagerLog) {
				_COSUpgradeManagerLog = (ICOSUpgradeManagerLog) object;
			}
		}

		if (_COSUpgradeManagerLog == null) {
			_COSUpgradeManagerLog = new COSUpgradeManagerLog();
		}

		// The SE context setting is only type-checked and logged, never stored.
		if (_parameters.containsKey("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG")) {
			if (_parameters.get("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG") instanceof Integer){
				Integer _SEContextConfig = (Integer) _parameters.get("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG");
				_COSUpgradeManagerLog.writeLogMessage(Log.VERBOSE, "Param[COS_UPGRADE_MANAGER_SECONTEXT_CONFIG]="+_SEContextConfig);
			}
			else{
				_COSUpgradeManagerLog.writeLogMessage(Log.VERBOSE, "Param[COS_UPGRADE_MANAGER_SECONTEXT_CONFIG] is invalid");

			}
		}
		try {
			/* INFO LOG: Library information */
			_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "COSUpgradeManager Library information : ");
			_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "* Version : 1.4.0");
			_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "* Version code : 2");
			_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "* Build type : release");
			_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "* API Version : 1.4");
		} catch (Exception exception) {
			_COSUpgradeManagerLog.writeLogMessage(Log.ERROR, "Exception : " + exception.getMessage());
			exception.printStackTrace();
		}
	}

	/**
	 * Accepts null and works in any state; a missing media only surfaces when load calls
	 * _checkHttpsMedia.
	 */
	public void setHttpsMedia(Context context, IHTTPMedia httpMedia) throws COSUpgradeManagerException {
		_httpMedia = httpMedia;
	}

	private void _checkHttpsMedia() throws COSUpgradeManagerException {
		if (_httpMedia == null) {
			throw new COSUpgradeManagerException("HTTPS Media is null");
		}
	}

	/**
	 * The same object serves both paths: the task uses it as TRC media, and if it also handles
	 * APDUs it becomes the OS media for the switch into PBL mode.
	 */
	public void setSEMediaTRC(Context context, ISEMedia trcMedia) throws COSUpgradeManagerException {
		if (_COSUpgradeManagerIsInitialized) {
			throw new COSUpgradeManagerException("SEMedia cannot be set while COSUpgradeManager is initialized");
		}

		_COSUpgradeTask.setTrcMedia(trcMedia);

		if (trcMedia instanceof ISEMediaAPDU) {
			_osMedia = (ISEMediaAPDU) trcMedia;
		}

	}

	public void setAccessForUpgradeManager(Context context, IAccessForUpgrade accessForUpgrade)
			throws COSUpgradeManagerException {
		if (_COSUpgradeManagerIsInitialized) {
			throw new COSUpgradeManagerException(
					"Invalid state : AccessForUpgradeManager cannot be set while COSUpgradeManager is initialized");
		}
		_accessManagerForUpgrade = accessForUpgrade;
	}

	private void _checkAccessForUpgradeManager() throws COSUpgradeManagerException {
		if (_accessManagerForUpgrade == null) {
			throw new COSUpgradeManagerException("Invalid parameter : AccessForUpgrade is null");
		}
	}

	/**
	 * Registration needs the task to have been set up by initialize, which is why it is refused
	 * before then.
	 */
	public void register(ICOSUpgradeManagerNotification notification) throws COSUpgradeManagerException {
		if (!_COSUpgradeManagerIsInitialized) {
			throw new COSUpgradeManagerException("Invalid state : COSUpgradeManager is not initialized");
		}
		_COSUpgradeTask.register(notification);
	}

	/**
	 * Checks run in the order working folder, TRC media, access manager, so the first missing item
	 * is the one reported; the task is set up and the flag raised only after all of them pass.
	 */
	public void initialize(Context context, File workingFolder) throws COSUpgradeManagerException {
		if (_COSUpgradeManagerIsInitialized) {
			throw new COSUpgradeManagerException("COSUpgradeManager is already initialized");
		} else {
			if (workingFolder == null) {
				throw new COSUpgradeManagerException("Working folder is not set");
			} else {
				// Check that the working folder exists and is readable and writable
				if (workingFolder.exists()) {
					if (workingFolder.canWrite() && workingFolder.canRead()) {
						_workingFolder = workingFolder;
					} else {
						throw new COSUpgradeManagerException("Working folder does not have read/write access");
					}
				} else {
					throw new COSUpgradeManagerException("Working folder does not exist");
				}
			}
			if (_COSUpgradeTask.getTrcMedia() == null) {
				throw new COSUpgradeManagerException("ISEMedia for TRC communication is not set");
			}
			_checkAccessForUpgradeManager();

			_COSUpgradeTask.initCOSUpgradeTask(_COSUpgradeManagerLog, _COSUpgradeManagerNotification,
					_accessManagerForUpgrade);
			_COSUpgradeManagerIsInitialized = true;

		}
	}

	/**
	 * The two public switches differ only in the complete APDU they send; _switchToTRC compares
	 * against the backup value only to choose its log text.
	 */
	public void switchToTRC() throws COSUpgradeManagerException {
		String CLA_INS_P1_P2 = Instruction.Switch_over_to_P_BL.getValue();
		_switchToTRC(CLA_INS_P1_P2);
	}

	public void backUpAndSwitchToTRC() throws COSUpgradeManagerException {
		String CLA_INS_P1_P2 = Instruction.Back_up_OS_and_switch_over_to_P_BL.getValue();
		_switchToTRC(CLA_INS_P1_P2);
	}

	/**
	 * Records which setup steps it performed so the finally block undoes only those, in reverse
	 * order; a media that the caller had already initialized is left initialized.
	 */
	private void _switchToTRC(String CLA_INS_P1_P2) throws COSUpgradeManagerException {
		boolean startSEMedia = false;
		boolean initialized = false;
		boolean connectionOpen = false;

		if (!_COSUpgradeManagerIsInitialized) {
			throw new COSUpgradeManagerException("Invalid State : COSUpgradeManager is not initialized");
		}

		if (_osMedia == null) {
			throw new COSUpgradeManagerException("Missing Media to communicate with OS of SE");
		}

		try {
			if (_osMedia.isInitialized() == false) {
				_osMedia.initialize();
				initialized = true;
			}

			_osMedia.startSEMedia();
			startSEMedia = true;

			String selectAID = "A00000001850424C";
			_osMedia.openConnection(selectAID);
			connectionOpen = true;

			String activityDescription = "";
			if (CLA_INS_P1_P2.equals(Instruction.Back_up_OS_and_switch_over_to_P_BL.getValue())) {
				activityDescription = "Backup & switch to PBL mode";
			} else {
				activityDescription = "Switch to PBL mode";
			}
			_COSUpgradeManagerLog.writeLogMessage(Log.INFO, activityDescription);

			String apduSwitchToTRC = CLA_INS_P1_P2;
			// The raw response is compared whole against status words below, so a response with
			// data in front of its status counts as unexpected.
			String apduResponse = _osMedia.transmitApdu(apduSwitchToTRC);

			// The connection is closed before the status is checked, and the flag is cleared so
			// the finally block does not close it a second time.
			_osMedia.closeConnection();
			connectionOpen = false;
			_COSUpgradeManagerLog.writeLogMessage(Log.INFO, activityDescription + " done");

			_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "Lock and reset chip for PBL communication");

			// A response of 6A88 yields "Command not supported". Any other value except 9000 is
			// looked up in BACKUP_ERROR_MAP; when the value is absent, the message is just
			// "Unexpected SW : " followed by the response.
			if (apduResponse.equals(APDUErreurEnum._6A88.getKey())) {
				throw new COSUpgradeManagerException("Command not supported");
			}

			if (!(apduResponse.equals(APDUErreurEnum._9000.getKey()))) {
				String errorCode = COSUpgradeCiRetentionErrorCode.BACKUP_ERROR_MAP.get(apduResponse);
				String exceptionMessage = "Unexpected SW : " + apduResponse
						+ (errorCode == null ? "" : " -> " + errorCode);
				throw new COSUpgradeManagerException(exceptionMessage);
			}

			// Access is locked and the chip reset only after a 9000 response; switchToOS later
			// resets and then unlocks.
			_COSUpgradeTask.lockAccess(true);
			_COSUpgradeTask.resetChip();

		} catch (SEMediaException | AccessForUpgradeException exception) {
			_COSUpgradeManagerLog.writeLogMessage(Log.ERROR, exception.getMessage());
			throw new COSUpgradeManagerException(exception.getMessage());
		} finally {
			// Cleanup errors are only logged, so they never replace an exception already
			// propagating.
			try {
				if (connectionOpen) {
					_osMedia.closeConnection();
				}

				if (startSEMedia) {
					_osMedia.stopSEMedia();
				}

				if (initialized) {
					_osMedia.destroy();
				}
			} catch (SEMediaException exception) {
				_COSUpgradeManagerLog.writeLogMessage(Log.ERROR,
						"Error while terminating switch to pbl function" + exception.getMessage());
			}
		}
	}

	/**
	 * Uses the TRC media: it starts the media, opens the TRC applet when possible, sends the
	 * switch-to-OS HCP command, resets the chip and then unlocks access. The media is stopped and
	 * released whatever happens.
	 */
	public void switchToOS() throws COSUpgradeManagerException {
		if (!_COSUpgradeManagerIsInitialized) {
			throw new COSUpgradeManagerException("Invalid State : COSUpgradeManager is not initialized");
		}

		try {
			_COSUpgradeTask.startTRCMedia();

			boolean bAnswerOpen = false;
			// Opening applies only to the HCP-over-APDU binding. A failure is printed and leaves
			// bAnswerOpen false, so no close is attempted, but the HCP command is still sent.
			try {
				if(_COSUpgradeTask.getTrcMedia() instanceof  COSUpgradeSEMediaHCPBindAPDU){
					( (COSUpgradeSEMediaHCPBindAPDU) _COSUpgradeTask.getTrcMedia() ).openConnection(TRC_AID);
					bAnswerOpen = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			_COSUpgradeTask.sendHCPCommand(TrcHcpCommand.Switch_over_to_OS_mode.getValue());

			try {
				if(bAnswerOpen && _COSUpgradeTask.getTrcMedia() instanceof  COSUpgradeSEMediaHCPBindAPDU){
					( (COSUpgradeSEMediaHCPBindAPDU) _COSUpgradeTask.getTrcMedia() ).closeConnection();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}


			_COSUpgradeTask.resetChip();

			_COSUpgradeTask.lockAccess(false);

		} catch (AccessForUpgradeException e) {
			e.printStackTrace();
			throw new COSUpgradeManagerException(e.getMessage());
		}finally {
			_COSUpgradeTask.stopTRCMedia();
			_COSUpgradeTask.releaseTRCMedia();
		}
	}

	/**
	 * Requires a COSBoundImage, since the casts fail for any other IOSBoundImage. Progress is sent
	 * before each command from the characters already sent, then once after the loop. With
	 * commands of 200, 200 and 100 characters and a data length of 500, the reported values are 0,
	 * 40, 80 and then 100. A data length of zero makes the first division throw
	 * ArithmeticException.
	 */
	private void _sendLoadImageCommand(IOSBoundImage image, boolean isFirstTime) throws COSUpgradeManagerException {

		((COSBoundImage) image)._setHcpCommandForLoading(isFirstTime);
		ArrayList<String> l = ((COSBoundImage) image).get_hcpCommandList();
		int hcpCommandDataLength = ((COSBoundImage) image).get_hcpCommandListDataLength();
		int loadedDataLength = 0;

		for (String c : l) {
			_COSUpgradeTask._sendCOSUpgradeManagerNotification("Load image in progress",
					(loadedDataLength * 100 / hcpCommandDataLength));
			loadedDataLength += c.length();
			_COSUpgradeTask.sendHCPCommand(c);
		}
		_COSUpgradeTask._sendCOSUpgradeManagerNotification("Load image in progress",
				(loadedDataLength * 100 / hcpCommandDataLength));

	}

	/**
	 * The steps must run in this order: the PBL session needs the IDS parameters set on the card,
	 * the image request is built from that session, and the UUID registry is read back only after
	 * all load commands. Every exception, including COSUpgradeManagerException, is rewrapped
	 * through toString, so the message gains the original class name. The TRC media is stopped in
	 * all cases but not released here.
	 */
	public void load(String codeM, String certIdsEcka, String getImageUrl, String ownerId, String partNumber,
					 String imageType) throws COSUpgradeManagerException {

		if (!_COSUpgradeManagerIsInitialized) {
			throw new COSUpgradeManagerException("Invalid State : COSUpgradeManager is not initialized ");
		} else {
			// Checked before the TRC media is started, so a missing HTTPS media fails without any
			// card traffic.
			_checkHttpsMedia();
			try {

				_COSUpgradeTask.startTRCMedia();

				try {
					if(_COSUpgradeTask.getTrcMedia() instanceof  COSUpgradeSEMediaHCPBindAPDU){
						( (COSUpgradeSEMediaHCPBindAPDU) _COSUpgradeTask.getTrcMedia() ).openConnection(TRC_AID);
					}
				} catch (Exception ex) {
					throw new COSUpgradeManagerException(ex.toString());
				}


				_COSUpgradeTask._sendCOSUpgradeManagerNotification("Create PBL Session");

				ISession currentSession = _createPblSession(codeM, certIdsEcka);

				_COSUpgradeTask._sendCOSUpgradeManagerNotification("Get image from server");
				_currentImage = _getImage(getImageUrl, currentSession, ownerId, partNumber, imageType);

				String uuid = _currentImage.getUUID();

				_COSUpgradeTask._sendCOSUpgradeManagerNotification("Load image started");
				_sendLoadImageCommand(_currentImage, true);

				// The UUID the card reports after loading must equal the one carried by the
				// downloaded image, otherwise load throws.
				String loadedUuid = _getRegistryParameterValue(TrcRegistry.UUID_IMAGE.getValue());

				if (!uuid.equals(loadedUuid)) {
					throw new COSUpgradeManagerException("Wrong UUID value : " + loadedUuid + " expected :" + uuid);
				}

				_COSUpgradeTask._sendCOSUpgradeManagerNotification("Load image done");
				// Cleared only on success; after a failure the field keeps the last fetched image.
				_currentImage = null;
			} catch (Exception e) {
				throw new COSUpgradeManagerException(e.toString());
			} finally {
				_COSUpgradeTask.stopTRCMedia();
			}
		}
	}

	/**
	 * certIdsEcka must be non-empty hexadecimal of any length, and a null or empty codeM is
	 * replaced by a generated one. Both are appended to the command prefix without a separator.
	 * The response is returned, but _createPblSession ignores it.
	 */
	private String _setIDSInitialParam(String codeM, String certIdsEcka) throws COSUpgradeManagerException {

		if (certIdsEcka == null) {
			throw new COSUpgradeManagerException("certIdsEcka is null");
		}

		if (certIdsEcka.isEmpty() || !certIdsEcka.matches("[0-9a-fA-F]*")) {
			throw new COSUpgradeManagerException("certIdsEcka value is invalid");
		}

		if (codeM == null || codeM.isEmpty()) {
			codeM = _generateCodeM();
		}

		String idsInit = codeM + certIdsEcka;
		return _COSUpgradeTask.sendHCPCommand(TrcHcpCommand.Set_IDS_initial_param.getValue() + idsInit);

	}

	/**
	 * Reads the registry entry at index "06"; its value is used to start the image session.
	 */
	private String _getTRCInitialParam() throws COSUpgradeManagerException {
		return _getRegistryParameterValue("06");
	}

	private String _getRegistryParameterValue(String registryIndex) throws COSUpgradeManagerException {
		return _COSUpgradeTask.sendHCPCommand(TrcHcpCommand.Get_Registry_Parameter.getValue() + registryIndex);
	}

	/**
	 * Integer.toHexString drops leading zeros, so each append adds one to eight characters; the
	 * loop runs until at least 32 exist and then truncates. Four eight-digit values give exactly
	 * 32, while one short value forces a fifth append that is cut back. The result is always 32
	 * uppercase hex characters.
	 */
	private String _generateCodeM() {
		Random randomService = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 32) {
			sb.append(Integer.toHexString(randomService.nextInt()));
		}
		sb.setLength(32);
		return sb.toString().toUpperCase();
	}

	/**
	 * Sets the IDS parameters on the card first, then reads the TRC initial parameter and starts a
	 * COSUpgradeImageSession from it; that session later builds the image request body.
	 */
	private ISession _createPblSession(String codeM, String certIdsEcka) throws COSUpgradeManagerException {
		_setIDSInitialParam(codeM, certIdsEcka);
		String TRC_INITIAL_PARAM = _getTRCInitialParam();

		ISession imageSession = new COSUpgradeImageSession(_COSUpgradeManagerLog);
		imageSession.initiateSession(TRC_INITIAL_PARAM);

		return imageSession;
	}

	/**
	 * Image properties are validated before the URL, so when both are wrong the property error is
	 * reported. Only HTTPMediaException from the request is converted here.
	 */
	private IOSBoundImage _getImage(String getImageUrl, ISession session, String ownerId, String partNumber,
			String imageType) throws COSUpgradeManagerException {

		_checkImageProperty(ownerId, partNumber, imageType);
		_checkUrl(getImageUrl);

		String image;
		try {
			String jsonRequestToString = session.getImageRequest(ownerId, partNumber, imageType);
			image = _httpMedia.postWithAuthentication(getImageUrl, jsonRequestToString);

			return new COSBoundImage(image, _COSUpgradeManagerLog);

		} catch (HTTPMediaException exception) {
			exception.printStackTrace();
			throw new COSUpgradeManagerException(exception.getMessage());
		}

	}

	private void _checkUrl(String getImageUrl) throws COSUpgradeManagerException {
		if (getImageUrl == null) {
			throw new COSUpgradeManagerException("url is null");
		} else if (getImageUrl.isEmpty()) {
			throw new COSUpgradeManagerException("url is empty");
		}
	}

	/**
	 * Checks run ownerId, partNumber, imageType, with null tested before empty, and stop at the
	 * first failure.
	 */
	private void _checkImageProperty(String ownerId, String partNumber, String imageType)
			throws COSUpgradeManagerException {

		if (ownerId == null) {
			throw new COSUpgradeManagerException("ownerId is null");
		} else if (ownerId.isEmpty()) {
			throw new COSUpgradeManagerException("ownerId is empty");
		}

		if (partNumber == null) {
			throw new COSUpgradeManagerException("partNumber is null");
		} else if (partNumber.isEmpty()) {
			throw new COSUpgradeManagerException("partNumber is empty");
		}

		if (imageType == null) {
			throw new COSUpgradeManagerException("imageType is null");
		} else if (imageType.isEmpty()) {
			throw new COSUpgradeManagerException("imageType is empty");
		}

	}

	/**
	 * Prefixes of HCP commands; callers append their arguments, such as the registry index after
	 * Get_Registry_Parameter.
	 */
	private enum TrcHcpCommand {
		Set_IDS_initial_param("0107"), Get_Registry_Parameter("02"), Switch_over_to_OS_mode("13");

		TrcHcpCommand(String command) {
			this.command = command;
		}

		private final String command;

		public String getValue() {
			return command;
		}

	}

	/**
	 * Status words that _switchToTRC compares with the entire APDU response.
	 */
	private enum APDUErreurEnum {
		_9000("9000"), _6A88("6A88");

		APDUErreurEnum(String message) {
			this.message = message;
		}

		private final String message;

		public String getKey() {
			return message;
		}

	}

	/**
	 * Complete APDUs sent unchanged by _switchToTRC.
	 */
	private enum Instruction {
		Switch_over_to_P_BL("80E29000028000"), Back_up_OS_and_switch_over_to_P_BL(
		"80E29000028300");

		private final String instruction;

		public String getValue() {
			return this.instruction;
		}

		Instruction(String parameter) {
			this.instruction = parameter;
		}
	}


}
