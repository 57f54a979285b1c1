package cos.upgrade;

import android.util.Log;

/**
 * Default log; the level is passed unchanged as the Logcat priority.
 */
public class LogcatUpgradeLog implements UpgradeLog {
    @Override
    public void write(int i, String str) {
        Log.println(i, "[ACME_COSUpgradeManager]", str);
    }
}
