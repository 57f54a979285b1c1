/*
 * Checked exception carrying only a message, used by the upgrade manager to report its own
 * failures and wrapped media or access errors.
 */
package com.valravel.device.cosupgrademanager;

public class COSUpgradeManagerException extends Exception {

	public COSUpgradeManagerException(String message) {
		super(message);
	}
}
