package com.valravel.handsetdev.lib.gtocosupdatemanager;

/** Write log trace. */
public interface ICOSLog {

    /**
     * Write log trace with the given level (an android.util.Log priority).
     * @param level log level
     * @param message message
     */
    void writeLogMessage(int level, String message);
}
