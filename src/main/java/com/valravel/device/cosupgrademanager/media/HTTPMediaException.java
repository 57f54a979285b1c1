package com.valravel.device.cosupgrademanager.media;

/** 
 * HTTPMediaException allows to manage error in IHTTPMedia.
**/
public class HTTPMediaException extends Exception {
	/** Constructor
	 * @param message explanation string on error
	 */
	public HTTPMediaException(String message)  {
        // The message is kept as the detail returned by getMessage().
        super(message);
    }  
}
