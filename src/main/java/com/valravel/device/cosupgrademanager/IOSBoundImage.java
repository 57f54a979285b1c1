package com.valravel.device.cosupgrademanager;

/** Link an UUID to the most recent OS available on the terminal Manufacturer deposit.
 * An instance of IOSBoundImage has to be delivered for every image reference by TRC to be upgrade.
*/
public interface IOSBoundImage extends IOSImage{
	 	 
}
