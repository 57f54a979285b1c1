package com.valravel.handsetdev.lib.gtocosupdatemanager;

/*********************************************************************************************************
 * Marker interface for the GTO-C COS Update Manager.                                                    *
 ********************************************************************************************************/
public interface ICOSUpdateManager {
}
