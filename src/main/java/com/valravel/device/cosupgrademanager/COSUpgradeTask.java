package com.valravel.device.cosupgrademanager;

import android.util.Log;

import com.valravel.device.cosupgrademanager.media.AccessForUpgradeException;
import com.valravel.device.cosupgrademanager.media.SEMediaException;

/** 
* COSUpgradeTask commun class to manage TRC communication.
*/

public class COSUpgradeTask implements ICOSUpgradeTask{
    /** COSUpgradeManager log. */
    ICOSUpgradeManagerLog _log = null;
	/** TRC media allowing communication with TRC using HCP format. */
	ISEMediaHCP _trcMedia = null;    
    /** COSUpgradeManager notification. */
	ICOSUpgradeManagerNotification _notification = null;
	/** Component with which you lock access to OS upgrade feature. */
	IAccessForUpgrade _accessManagerForUpgrade = null;
	/** Indicates if the communication to the chip is locked for OS upgrade. */
	boolean _isAccessLocked = false;
	/** Indicates the library has initialized TRC media. */
	private boolean _trcInitializedByCOSUpgradeManager=false;
	/** Indicates whether the SEMedia to communicate with TRC has been started. */
	private boolean _SEMediaStarted=false;
	
	
	/** Initialization of the component.
	 * @param log COSUpgradeManager log
	 * @param notification COSUpgradeManager notification
	 * @param accessManagerForUpgrade component with which you lock access to OS upgrade feature.
	 * */
	public void initCOSUpgradeTask(ICOSUpgradeManagerLog log, ICOSUpgradeManagerNotification notification, IAccessForUpgrade accessManagerForUpgrade) {
		// Fail here, because the other methods call _log without checking it for null.
		if (log == null) {
			throw new NullPointerException("COSUpgrade Task Manager -> Log component is null");
		}
		_log = log;
		// A media set before this call was wrapped with whatever _log held then, possibly null, so
		// the log is passed on again here.
		if (_trcMedia instanceof COSUpgradeSEMediaHCPBindAPDU) { 
			((COSUpgradeSEMediaHCPBindAPDU)_trcMedia).setLog(_log);			
		}
		// Notification may be null; both send methods skip the callback in that case.
		_notification = notification;
		_accessManagerForUpgrade = accessManagerForUpgrade;

	}
	/** Release the TRC Media if it has been initialized by COSUpgradeManager. */
	public void releaseTRCMedia()
		throws COSUpgradeManagerException {
		try {
			// Only media this task initialized is destroyed; media the caller initialized stays
			// up.
			if (_trcInitializedByCOSUpgradeManager) {
				_SEMediaStarted = false;
				_trcMedia.destroy();
			}
		}
		catch (SEMediaException e) {
			e.printStackTrace();
			throw(new COSUpgradeManagerException(e.getMessage()));
		}
		finally {
			// The flag is cleared even when destroy fails, so a second release does not call
			// destroy again.
			_trcInitializedByCOSUpgradeManager = false;
		}
	}
	/** Start the SE Media. */
	public void startTRCMedia() 
			throws COSUpgradeManagerException{

			try {
				// ISEMedia requires initialize() before startSEMedia(), so initialization runs
				// first.
				_initializeTrcMediaIfNotDone();
				// Repeated calls start the media once; the flag pairs this with a single stop.
				if (!_SEMediaStarted) {
					_trcMedia.startSEMedia();
				}
				_SEMediaStarted=true;
			}
			catch (SEMediaException e) {

				e.printStackTrace();
				throw(new COSUpgradeManagerException(e.getMessage()));
			}		
	}
	
	/** Stop the SE Media. */
	public void stopTRCMedia() {

		try {
			// Errors are printed and swallowed, so this never throws. On failure the flag stays
			// true and a later call tries again.
			if (_SEMediaStarted) {
				_trcMedia.stopSEMedia();
				_SEMediaStarted=false;
			}
		}
		catch (SEMediaException e) {
			e.printStackTrace();
		}
	}
	
	/** Initialize the SE Media if it has not been done by the caller. */
	private void _initializeTrcMediaIfNotDone() throws SEMediaException{

		// This surfaces from startTRCMedia as a COSUpgradeManagerException.
		if (_trcMedia==null) {
			throw(new SEMediaException("SEMedia to communicate with TRC is null"));
		}

		if (_trcMedia.isInitialized() == false) {
			_trcMedia.initialize();
			// This records ownership so that releaseTRCMedia destroys this media.
			_trcInitializedByCOSUpgradeManager=true;
		}
		
	}
	
	
	
	/** Get the TRC Media.
	 * @return TRC media component
	 * */
	public ISEMedia getTrcMedia() {
		// When an APDU media was set, this returns the HCP wrapper, not the caller's object.
		return _trcMedia;
	}
	

	/** Send a message (without any progression information) to the COSUpgradeManagerNotification.
	 * @param message message to be sent
	 */
	void _sendCOSUpgradeManagerNotification(String message) {
		if (_notification !=null) {
			_notification.COSUpgradeManagerNotification_sendMessage(message);
		}		
	}
	
	/** Send a message (with progression information) to the COSUpgradeManagerNotification.
	 * @param message message to be sent
	 * @param progress progress status
	 */
	void _sendCOSUpgradeManagerNotification(String message, int progress)
	{
		if (_notification !=null) {
			_notification.COSUpgradeManagerNotification_sendMessage(message, progress);
		}
	}
	
	/** Send a HCP command to the TRC and return the response HCP without the header.
	 * @param HCPCommand HCP Command
	 * @return HCP response without the header
	 * @exception COSUpgradeManagerException Error on TRC Media or 
	 * if the response doesn't start with 80 nor 10
	 */
	public String sendHCPCommand(String HCPCommand) 
		throws COSUpgradeManagerException {
		
		String HCPResponse = "";
		
		try {
			_log.writeLogMessage(Log.DEBUG, HCPCommand);
			HCPResponse = _trcMedia.sendAndReceive(HCPCommand);
			_log.writeLogMessage(Log.DEBUG, HCPResponse);

		} catch (SEMediaException e) {
			throw new COSUpgradeManagerException(e.getMessage());
		}
		
		// Check the HCP Response.
		if ((HCPResponse.toUpperCase().startsWith("80")) || (HCPResponse.toUpperCase().startsWith("10")))	{
			return HCPResponse.substring(2);
		}
		else {	
			if (HCPResponse.toUpperCase().startsWith("83")){
				throw new COSUpgradeManagerException("TRC has returned ANY_NOK HCP response");
			}
			else {
				throw new COSUpgradeManagerException("TRC Media has returned unexpected response : " + HCPResponse);
			}
		}
	}
	
	/** Manage lock and unlock access to OS upgrade feature (TRC, Chip).
	 * @param isLockActive indicates the action to be done (lock if true, otherwise unlock)
	 * @exception AccessForUpgradeException throw by the caller if the lock/unlock access fails
	 */
	public void lockAccess(boolean isLockActive) 
			throws AccessForUpgradeException {
		
		if (isLockActive) {
			if (!_isAccessLocked) {
				_log.writeLogMessage(Log.DEBUG, "lock access");
				// The local flag keeps repeated lock or unlock requests from reaching the access
				// manager twice.
				_accessManagerForUpgrade.lockCommunicationForUpgrade(true);
				// The flag is set only after the call returns, so a thrown exception leaves the
				// state unchanged.
				_isAccessLocked=true;
				_log.writeLogMessage(Log.DEBUG, "lock access done");

			}
			else {
				_log.writeLogMessage(Log.DEBUG, "lock access : already done");
			}
		}
		else
		{
			if (_isAccessLocked) {
				_log.writeLogMessage(Log.DEBUG, "unlock access");
				_accessManagerForUpgrade.lockCommunicationForUpgrade(false);
				_isAccessLocked=false;
				_log.writeLogMessage(Log.DEBUG, "unlock access done");

			}
			else {
				_log.writeLogMessage(Log.DEBUG, "unlock access : already done");
			}
		}
	}

	/** Reset Chip.
	 * @exception COSUpgradeManagerException Error on chip reset
	 */
	public void resetChip() 
			throws COSUpgradeManagerException {
		
		try {
			_accessManagerForUpgrade.chipReset();
		}
		catch (AccessForUpgradeException e) {
			throw (new COSUpgradeManagerException(e.getMessage()));
		}
	}
	

	/** Set COSUpgradeManager notification to be called 
	 * each time the message has to be sent during an operation.
	 * @param notification notification
	 * @exception COSUpgradeManagerException if notification is null
	 */
	public void register(ICOSUpgradeManagerNotification notification) 
			throws COSUpgradeManagerException {
		
		// Unlike initCOSUpgradeTask, this rejects a null notification.
		if (notification == null) {
			throw(new COSUpgradeManagerException("Invalid parameter : COSUpgradeManagerNotification is null"));  
		}
		_notification = notification;
	}

	
	/** Set media allowing communication with TRC, 
	 * this media has to communicate with HCP or APDU format.
	 * @param trcMedia TRC media
	 * @exception COSUpgradeManagerException if the media implements neither ISEMediaHCP nor ISEMediaAPDU
	 */
	public void setTrcMedia(ISEMedia trcMedia) 
		throws COSUpgradeManagerException {
		if (trcMedia==null) {
			// Null clears the media; startTRCMedia then fails on it.
			_trcMedia = null;
		}
		else {
			// APDU is tested first, so a media implementing both interfaces is used through the
			// HCP wrapper. The wrapper gets the current _log, which is null before
			// initCOSUpgradeTask.
			if (trcMedia instanceof ISEMediaAPDU) { 
				_trcMedia = new COSUpgradeSEMediaHCPBindAPDU((ISEMediaAPDU)trcMedia, _log);
			}
			else {
				if (trcMedia instanceof ISEMediaHCP) {
					_trcMedia = (ISEMediaHCP) trcMedia;
				}
				else{
					throw(new COSUpgradeManagerException("SEMedia shall also implement either ISEMediaHCP or ISEMediaAPDU"));
				}
			}
		}
		_SEMediaStarted = false;
		_trcInitializedByCOSUpgradeManager = false;
	}	
	
	
}
