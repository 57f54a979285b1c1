package com.valravel.device.cosupgrademanager;

import com.valravel.device.cosupgrademanager.media.SEMediaException;

/**Allow you to communicate with the TRC with some exchange of APDUs.
**/
public interface ISEMediaAPDU extends ISEMedia{
	
	/** Open the connection to the Device identified by the reader parameter
	 * and return the reader (can be a name used by OS) configured.
	 * @param 	Device A parameter that uniquely identifies the Device to which we want to open a connection
	 * @return 	a new reader (can be a name used by OS). 
	 * @exception SEMediaException it is the responsibility of the caller to throw 
	 * this exception if an error occurs during the opening of the connection
	 */
	String openConnection(String Device) throws SEMediaException;

	/** Close the connection to the Device.
	 * @exception SEMediaException it is the responsibility of the caller to throw 
	 * this exception if an error occurs during the closing of the connection
	 */
	void closeConnection() throws SEMediaException;
	
	/** Transmit the APDU to the Device and return, in hexadecimal character string, the APDU response.
	 * @param APDU the APDU to send in hexadecimal character string
	 * @return the apdu response in hexadecimal character string
	 * @exception SEMediaException it is the responsibility of the caller to throw 
	 * this exception if an error occurs during the transmission of the APDU
	 */
	String transmitApdu(String APDU) throws SEMediaException;		
}
