package com.valravel.device.cosupgrademanager;

/** Link an UUID to the most recent OS available on terminal Manufacturer deposit.
 * An instance of IOSImage has to be delivered for every image referenced by TRC to upgrade.
**/
public interface IOSImage{
	
	/** Return the UUID of the image
	 * @return UUID of the image
	 */
	String getUUID();
 	 
}
