package com.welrotec.handsetdev.se.core.semedia;

import com.welrotec.handsetdev.se.core.ILogPatcher;

/**
 * Abstract class for all SE media
 * it manage the generic reader information
 */
public abstract class AbstractSEMedia implements ISEMedia {

	/**
	 * This may be null, in which case all logging is skipped.
	 */
	private ILogPatcher		_logPatcher	= null;
	/**
	 * Both flags start false; this class only reports them and never changes them.
	 */
	protected boolean  		_isConnected = false;
	protected boolean    	_isInitialized = false;
	
	protected AbstractSEMedia(ILogPatcher logPatcher) {
		_logPatcher = logPatcher;
	}

	/**
	 * SEMedIsInitialized
	 * 
	 * @return true if SE Media is initialized
	 */ 
	@Override
	public boolean isInitialized() {
		return _isInitialized;
	}
	
	/**
	 * SEMedIsConnected
	 * 
	 * @return true if SE Media is Connected
	 */ 
	@Override
	public boolean isConnected() {
		return _isConnected;
	}

	// **************************************************************************
	// Logging methods
	// **************************************************************************
	private void writeLog(int priority, String message) {
		if (_logPatcher != null) {
			_logPatcher.write(priority, message);
		}
	}

	/**
	 * Debug uses priority 3 and warnings use 5, both passed straight to ILogPatcher.write.
	 */
	protected void writeDebug(String msg) {
		writeLog(3, msg);
	}

	protected void writeWarning(String msg) {
		writeLog(5, msg);
	}

}
