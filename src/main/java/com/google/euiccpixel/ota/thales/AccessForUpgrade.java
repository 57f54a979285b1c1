package com.google.euiccpixel.ota.thales;

import com.valravel.device.cosupgrademanager.IAccessForUpgrade;
import com.valravel.device.cosupgrademanager.media.AccessForUpgradeException;

/**
 * This class implements the interface 'IAccessForUpgrade'.
 * Both operations are no-ops.
 */
public class AccessForUpgrade implements IAccessForUpgrade {

    /**
     * Both methods do nothing: no lock is taken, the chip is never reset, and neither ever throws.
     */
    @Override
    public void lockCommunicationForUpgrade(boolean locked) throws AccessForUpgradeException {
    }

    @Override
    public void chipReset() throws AccessForUpgradeException {
    }
}
