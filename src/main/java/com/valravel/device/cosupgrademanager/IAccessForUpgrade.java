package com.valravel.device.cosupgrademanager;

import com.valravel.device.cosupgrademanager.media.AccessForUpgradeException;

/** 
* Allow you to manage access to perform the OS upgrade:
* lock communication with host, Reset the chip.
 */
public interface IAccessForUpgrade {
	/** Locks (or unlocks) communication to perform the OS upgrade.
	 * @param isLockActive if true lock communication to host otherwise unlock communication
	 */
	void lockCommunicationForUpgrade(boolean isLockActive)
			 throws AccessForUpgradeException ;

	/** Resets the chip */
	void chipReset()
			throws AccessForUpgradeException;


}
