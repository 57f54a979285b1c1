/*
 * Sends log messages to the Android log under one fixed tag, at the given priority.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Log;

public class TalvaToManagerLog implements ICOSUpdateManagerLog {
    public void writeLogMessage(int level, String msg) {
        Log.println(level, "[GTOCOSUpdateManager]", msg);
    }
}
