package com.valravel.device.cosupgrademanager;

import com.valravel.device.cosupgrademanager.media.SEMediaException;

/** Allow you to adapt specific OE (smart card embedded in a device, smart card, sSD card) 
 * in order to communicate with TRC. 
*/
public interface ISEMedia {
	
	/** Initialize SE Media.
	 * A call to initialize() is mandatory to be able to call startSEMedia() and stopSEMedia().
	 * After destroy(), a new call to initialize() has to be done.
	 * @exception SEMediaException it is the responsibility of the caller to throw 
	 * this exception if the initialization failed
	 */
	void initialize() throws SEMediaException;
	
	/** Indicates if SE Media has been initialized.
	 * @return true if SE Media has been initialized otherwise false
	 */
	boolean isInitialized();
	
	/** Destroy SE Media.
	 * @exception SEMediaException it is the responsibility of the caller to throw 
	 * this exception if the destruction failed
	 */
	void destroy() throws SEMediaException;

	/** Start SE Media.
	 * A call to <code>startSEMedia</code> is mandatory to be able to send command to OE.
	 * Nested calls to <code>startSEMedia</code> shall have no effect.
	 * @exception SEMediaException it is the responsibility of the caller to throw 
	 * this exception if the starting failed
	 */
	void startSEMedia() throws SEMediaException;

	/** Stop SE Media.
	 * Nested calls to <code>startSEMedia</code> and <code>stopSEMedia</code> shall always have no effect except one: 
	 * the first call to <code>startSEMedia</code> and the last call to <code>stopSEMedia</code>.
	 * @exception SEMediaException it is the responsibility of the caller to throw 
	 * this exception if the SEMedia cannot be stopped
	 */
	void stopSEMedia() throws SEMediaException;

}
