/*
 * Sends each message to Android logcat under a fixed tag, using the level as its priority.
 */
package cos.upgrade;

import android.util.Log;

public class LogcatUpgradeLog implements UpgradeLog {
    @Override
    public void write(int level, String message) {
        Log.println(level, "[ACME_COSUpgradeManager]", message);
    }
}
