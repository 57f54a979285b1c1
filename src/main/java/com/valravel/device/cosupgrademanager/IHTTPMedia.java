package com.valravel.device.cosupgrademanager;

import com.valravel.device.cosupgrademanager.media.HTTPMediaException;

/** 
 * HTTP media used to communicate with the server.
*/
public interface IHTTPMedia {
	
	/** Send a HTTPS POST request to the endPoint and return the HTTP response.
	 * User authentication should be configured in the client here.
	 * @param url endPoint (URL)
	 * @param data HTTP request data
	 * @return HTTP response
	 * @exception HTTPMediaException if the request fails
	 * */
	String postWithAuthentication(String url,
							  	  String data) 
						 throws HTTPMediaException;

}
