package com.valravel.device.cosupgrademanager;

/** 
 * Marker interface for the tasks performing the COS upgrade.
*/
public interface ICOSUpgradeTask {

}
