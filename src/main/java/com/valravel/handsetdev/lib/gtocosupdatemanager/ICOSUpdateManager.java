/*
 * Declares four calls for an update manager: initialize from a fenbeza file and SE media, ask
 * whether an update is available, run it for an int result, and release.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import java.io.File;

/*********************************************************************************************************
 * Interface of the GTO-C COS Update Manager.                                                            *
 ********************************************************************************************************/
public interface ICOSUpdateManager {

    void initialize(File fenbezaFile, ICOSUpdateManagerSEMedia talvaToSEMedia) throws TalvaToManagerException;

    boolean isUpdateAvailable() throws TalvaToManagerException;

    int doUpdate();

    void release() throws TalvaToManagerException;
}
