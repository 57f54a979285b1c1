package com.valravel.device.cosupgrademanager;

/** Write log trace. */
public interface ICOSUpgradeManagerLog {

	/**
	 * Write log trace with the given level.
	 * @param level log level
	 * @param message message 
	 */
	void writeLogMessage(int level, String message);		
}
