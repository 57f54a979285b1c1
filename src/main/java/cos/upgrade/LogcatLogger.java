/*
 * Writes each log message to Android logcat at the caller's priority level, under one fixed tag.
 */
package cos.upgrade;

import android.util.Log;

public class LogcatLogger implements LogSink{

    @Override
    public void log(int level, String message) {
        Log.println(level, "[THALES_COSUpgradeManager]", message);
    }

}
