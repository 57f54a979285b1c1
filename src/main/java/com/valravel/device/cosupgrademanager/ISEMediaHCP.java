package com.valravel.device.cosupgrademanager;

import com.valravel.device.cosupgrademanager.media.SEMediaException;

/**Allow you to communicate with the TRC with some exchange of HCP messages.
**/
public interface ISEMediaHCP extends ISEMedia{
	
	/** Send the HCP Message to the TRC and return the response in hexadecimal character string.
	 * @param HCPMessage the HCP to send in hexadecimal character string
	 * @return the HCP response received from TRC in hexadecimal character string
	 * @exception SEMediaException it is the responsibility of the caller to throw 
	 * this exception if an error occurs during the transmission of the HCP message
	 */	
	String sendAndReceive(String HCPMessage) throws SEMediaException;	
}
