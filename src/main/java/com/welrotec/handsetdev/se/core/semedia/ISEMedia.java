package com.welrotec.handsetdev.se.core.semedia;

import android.content.Context;

import java.util.Map;

/**
 * Interface for SE media abstraction
 */

public interface ISEMedia {

	/** 
	 * initialize SE media 
	 * 
	 * @param context Android system context
	 * @param args Map of arguments to setup such as the selected card reader
	 * @throws SEMediaException
	 */
	void initialize(Context context, Map<String, String> args) throws SEMediaException;
	/**
	 * SEMedIsInitialized
	 * 
	 * @return true if SE Media is initialized
	 */ 
	boolean isInitialized();
	/**
	 * SEMedIsConnected
	 * 
	 * @return true if SE Media is Connected
	 */ 
	boolean isConnected();
	/**
	 * Open a connection with the SE
	 * select the smart card application
	 * @param aid AID of application to select
	 * @return response of the SE 
	 * @throws SEMediaException
	 */
	String openConnection(String aid) throws SEMediaException;
	/**
	 * Close the connection with the SE
	 *   
	 * @throws SEMediaException
	 */
	void closeConnection() throws SEMediaException;
	/**
	 * Send APDU to the SE  
	 * 
	 * @param apduToSend, string representing the ADU you want to send. 
	 * @return APDU response
	 * @throws SEMediaException
	 */
	String transmitApdu(String apduToSend) throws SEMediaException;
	
}
