/*
 * Default logger that writes each message to the Android log at the given priority under a fixed
 * tag.
 */
package com.valravel.device.cosupgrademanager;

import android.util.Log;

public class COSUpgradeManagerLog implements ICOSUpgradeManagerLog{

	@Override
	public void writeLogMessage(int level, String message) {
		Log.println(level, "[ACME_COSUpgradeManager]", message);
	}

}
