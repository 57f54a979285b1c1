package com.valravel.device.cosupgrademanager.media;

/** 
 * SEMediaException allows to manage error in ISEMedia implementations.
**/
public class SEMediaException extends Exception {
	/** Constructor
	 * @param message explanation string on error
	 */
	public SEMediaException(String message)  {
        // COSUpgradeTask forwards this message into COSUpgradeManagerException.
        super(message);
    }  
}
