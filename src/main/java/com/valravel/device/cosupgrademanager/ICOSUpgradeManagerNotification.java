package com.valravel.device.cosupgrademanager;

/** Allow the caller to integrate a notification mechanism to its GUI for example. 
*/
public interface ICOSUpgradeManagerNotification {

	/** Send a message about the progress of the current operation.
	 * @param message message
	 * @param progress progress set with a value between 0 and 100
	 */
	void COSUpgradeManagerNotification_sendMessage(String message, int progress);
	
	/** Send a message.
	 * @param message message
	 */
	void COSUpgradeManagerNotification_sendMessage(String message);
	
}
