/*
 * Wraps a supplied ICOSUpdateManagerSEMedia in the AbstractSEMedia base class, adding state checks
 * and hex validation around each delegated call. Callers must initialize first, then start, then
 * open a connection before transmitting APDUs and closing. Starts and stops are counted, so
 * repeated starts need the same number of stops. Delegate failures during initialize, open, close
 * and transmit are rewrapped as SEMediaException carrying only the original message.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.content.Context;

import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.core.semedia.AbstractSEMedia;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;

import java.util.Map;

public final class SEMediaWrapper extends AbstractSEMedia implements ICOSUpdateManagerSEMedia
{
        private ICOSUpdateManagerSEMedia _talvaToSEMedia;
        /**
         * Set only when initialize() itself had to initialize the delegate, rather than finding it
         * already initialized.
         */
        private boolean _seMediaInitializedInternally = false;
        /**
         * Number of starts not yet matched by stops; openConnection and closeConnection require it
         * above zero, and it never goes below zero because stop only decrements from 1 or more.
         */
        private int _countSEMediaStarted = 0;

        public SEMediaWrapper(ICOSUpdateManagerSEMedia talvaToSEMedia, ILogPatcher logPatcher)
        {
        	super(logPatcher); 
    	    writeDebug("SEMediaWrapper:SEMediaWrapper() ...");    
    	    
    	    _talvaToSEMedia = talvaToSEMedia;
    	    
    	    // Inherited flags are reset so a new wrapper reports neither initialized nor connected
    	    // until initialize() runs.
    	    _isConnected = false;
            _isInitialized = false;
            _seMediaInitializedInternally = false;
        }
        
        public void initialize() throws SEMediaException
		{
        	writeDebug("SEMediaWrapper:initialize() ...");
    	    // The two-argument overload does not use its context or parameter map, so nulls are
    	    // passed.
    	    initialize(null, null); //pass-through
		}
        
        public void initialize(Context context, Map<String, String> overridedParameters) throws SEMediaException
        {
        	writeDebug("SEMediaWrapper:initialize(...) ...");
    	    
        	if (_talvaToSEMedia == null)
        		throw new SEMediaException("SEMediaWrapper:initialize() => talvaToSEMedia is null");
        	
        	try
        	{
	    	    // Once the wrapper is initialized, later calls do nothing.
	    	    if (!_isInitialized)
	            {
	                // A delegate already initialized elsewhere is adopted without reinitializing,
	                // and in that case the start count and connected flag keep their current
	                // values.
	                if (!_talvaToSEMedia.isInitialized())
	                {
	                    _talvaToSEMedia.initialize();
	                    _seMediaInitializedInternally = true;
	                    _countSEMediaStarted = 0;
	                    _isConnected = false;
	                }
	                _isInitialized = true;
	            }
        	}
        	catch (Exception e)
        	{
        		// Any exception, including a SEMediaException from the delegate, is rewrapped with
        		// only its message text; the original cause is not attached.
        		throw new SEMediaException("SEMediaWrapper:initialize() => Exception : " + e.getMessage());
        	}
        }
        
        public void startSEMedia() throws SEMediaException
        {
        	writeDebug("SEMediaWrapper:startSEMedia(...) ...");
      	    
      	    if (_talvaToSEMedia == null)
      		  throw new SEMediaException("SEMediaWrapper:startSEMedia() => talvaToSEMedia is null");
      	    
            if (!_isInitialized)
    		  throw new SEMediaException("SEMediaWrapper:startSEMedia() => not initialized");
            
            // Repeat starts are still forwarded to the delegate and only add a warning; for
            // example, a second start warns "already started 1 times(s)" and raises the count to
            // 2.
            if (_countSEMediaStarted >= 1)
    			writeWarning("SEMedia already started " + _countSEMediaStarted + " times(s)");
    		else
    			writeDebug("Starting SEMedia ...");
            
    		writeDebug("calling  _talvaToSEMedia.startSEMedia() ...");
            // The count rises only after the delegate returns; if the delegate throws, the
            // exception propagates unwrapped and the count is unchanged.
            _talvaToSEMedia.startSEMedia();
            
            _countSEMediaStarted++;
        }
         
        public void stopSEMedia() throws SEMediaException
        {
        	writeDebug("SEMediaWrapper:stopSEMedia(...) ...");
     	    
     	    if (_talvaToSEMedia == null)
     		  throw new SEMediaException("SEMediaWrapper:stopSEMedia() => talvaToSEMedia is null");
     	    
            if (!_isInitialized)
    		  throw new SEMediaException("SEMediaWrapper:stopSEMedia() => not initialized");
            
            // Each stop undoes one start: with a count of 2, the first stop leaves 1 and the
            // second reaches 0. A stop at 0 only warns and never reaches the delegate.
            if (_countSEMediaStarted >= 1)
			{
    	            writeDebug("calling  _talvaToSEMedia.stopSEMedia() ...");
    	            // The delegate is called on every matched stop, not only the last; if it
    	            // throws, the count is not decremented.
    	            _talvaToSEMedia.stopSEMedia();
    	            _countSEMediaStarted--;
    	        
    	            if (_countSEMediaStarted == 0)
    	                writeDebug("SEMedia fully stopped");
    	            else
    	                writeDebug("SEMedia not fully stopped (_countSEMediaStarted = " + _countSEMediaStarted + ")");
			}
            else
            	writeWarning("SEMedia not started or already stopped !");
        }
        
        public String openConnection(String aid) throws SEMediaException
		{
        	writeDebug("SEMediaWrapper:openConnection(...) ...");
      	    
      	    if (_talvaToSEMedia == null)
      		  throw new SEMediaException("SEMediaWrapper:openConnection() => talvaToSEMedia is null");
      	    
            if (!_isInitialized)
    		  throw new SEMediaException("SEMediaWrapper:openConnection() => not initialized");
            
            if (_countSEMediaStarted == 0)
      		  throw new SEMediaException("SEMediaWrapper:openConnection() => SEMedia not started");
            
            // aid must be non-null and non-empty.
            if (aid.length() == 0)
      		  throw new SEMediaException("SEMediaWrapper:openConnection() => aid is empty");
            
            // Only hex digits in either case are accepted; spaces or separators reject the AID.
            if (!aid.matches("^[0-9A-Fa-f]+$"))
            	throw new SEMediaException("SEMediaWrapper:openConnection() => aid is invalid");
            
    	    String connectionResponse;
        	    
                try 
                {
					connectionResponse = _talvaToSEMedia.openConnection(aid);
					// A non-null response marks the wrapper connected before validation, so a
					// non-hex response throws while the flag stays true; a null response leaves
					// the flag unchanged and is returned as-is.
					if (connectionResponse != null)
					{
                        _isConnected = true;
					}
				} 
                catch (Exception e) 
				{
                	throw new SEMediaException("SEMediaWrapper:openConnection() => Exception : " + e.getMessage());
				}
                
                if (connectionResponse != null)
                {
                    // An empty string fails the pattern's one-or-more rule and is rejected as
                    // well.
                    if (!connectionResponse.matches("^[0-9A-Fa-f]+$"))
                    	throw new SEMediaException("SEMediaWrapper:openConnection() => Invalid Connection response");
                }       
    		return connectionResponse;
        }
		
        public void closeConnection() throws SEMediaException
		{
        	writeDebug("SEMediaWrapper:closeConnection(...) ...");
     	    
     	    if (_talvaToSEMedia == null)
     		  throw new SEMediaException("SEMediaWrapper:closeConnection() => talvaToSEMedia is null");
     	    
            if (!_isInitialized)
    		  throw new SEMediaException("SEMediaWrapper:closeConnection() => not initialized");
            
            if (_countSEMediaStarted == 0)
      		  throw new SEMediaException("SEMediaWrapper:closeConnection() => SEMedia not started");
            
            // Closing requires an open connection, so a second close in a row is refused here.
            if (!_isConnected)
             	throw new SEMediaException("SEMediaWrapper:closeConnection() => SEMedia not connected");
            
            try 
            {
    				_talvaToSEMedia.closeConnection();
            }
            catch (Exception e) 
            {
                	throw new SEMediaException("SEMediaWrapper:closeConnection() => Exception : " + e.getMessage());
            }
            finally
            {
            	// The flag is cleared whether the delegate succeeds or throws, so after a failed
            	// close a retry is refused by the connected check.
            	_isConnected = false;
            }    
		}
		
        public String transmitApdu(String apduC) throws SEMediaException
        {
        	writeDebug("SEMediaWrapper:transmitApdu(...) ...");
     	    
     	    if (_talvaToSEMedia == null)
     		  throw new SEMediaException("SEMediaWrapper:transmitApdu() => talvaToSEMedia is null");
     	    
            if (!_isInitialized)
    		  throw new SEMediaException("SEMediaWrapper:transmitApdu() => not initialized");

               // Unlike open and close, the start count is not checked; the connected flag alone
               // permits transmission.
               if (!_isConnected)
             	throw new SEMediaException("SEMediaWrapper:transmitApdu() => SEMedia not connected");
          
            // apduC must be non-null; for example "00A40400" passes, while "" or "00 A4" is
            // rejected.
            if (apduC.length() == 0 || !apduC.matches("^[0-9A-Fa-f]+$"))
              	throw new SEMediaException("SEMediaWrapper:transmitApdu() => APDU Command is invalid");
            
    	    String apduR;
    	    
            try 
            {
            		apduR = _talvaToSEMedia.transmitApdu(apduC);
            }
            catch (Exception e) 
            {
                 	throw new SEMediaException("SEMediaWrapper:transmitApdu() => Exception : " + e.getMessage());
            }
            
            // A null response is returned without validation; a non-null one must be a non-empty
            // hex string.
            if (apduR != null)
            {
                if (apduR.length() == 0 || !apduR.matches("^[0-9A-Fa-f]+$"))
                	throw new SEMediaException("SEMediaWrapper:transmitApdu() => APDU Response is invalid");
            }
            
    	    return apduR;  
        }
        
}
