package com.valravel.device.cosupgrademanager.media;

/** 
 * AccessForUpgradeException allows to manage error in IAccessForUpgrade interface (lockCommunicationForUpgrade and chipReset).
*/
public class AccessForUpgradeException extends Exception {

}
