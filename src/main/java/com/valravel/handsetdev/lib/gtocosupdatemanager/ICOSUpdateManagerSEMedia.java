/*
 * Defines the secure-element media operations: setup and status check, opening a connection by
 * AID, exchanging APDU strings, closing, and start and stop controls; all but isInitialized may
 * throw SEMediaException.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.se.core.semedia.SEMediaException;

public interface ICOSUpdateManagerSEMedia
{
	 // higher level API
	 public void initialize() throws SEMediaException;
     public boolean isInitialized();
     public String openConnection(String aid) throws SEMediaException;
     public String transmitApdu(String apduC) throws SEMediaException;
     public void closeConnection() throws SEMediaException;
     
     //control API
     public void startSEMedia() throws SEMediaException;
     public void stopSEMedia() throws SEMediaException;
}
