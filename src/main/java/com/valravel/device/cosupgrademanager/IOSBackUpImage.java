package com.valravel.device.cosupgrademanager;

/** Link an UUID to the OS backup Slot Image in TRC.
 * An instance of IOSImage has to be delivered for every image referenced by TRC which has to be  upgrade.
*/
public interface IOSBackUpImage extends IOSImage{
	 	 
}
