package app.cos.task;

import android.util.Log;

/**
 * level is an android.util.Log priority, for example 2 VERBOSE, 4 INFO, 5 WARN, 6 ERROR.
 */
public class LogcatLogger implements Logger {
    public void log(int level, String msg) {
        Log.println(level, "[GTOCOSUpdateManager]", msg);
    }
}
