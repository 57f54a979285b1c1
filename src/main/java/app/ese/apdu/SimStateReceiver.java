/*
 * Turns SIM state broadcasts into latch releases for other code that waits on them: an UNKNOWN or
 * ABSENT state releases countDownLatch, and any other state releases readyLatch while readyOnly is
 * set.
 */
package app.ese.apdu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimStateReceiver extends BroadcastReceiver {
    public final CountDownLatch countDownLatch;
    public final AtomicBoolean readyOnly;
    public final CountDownLatch readyLatch; // Separate for ready-only case

    public SimStateReceiver(EuiccOtaUpdater updater, CountDownLatch countDownLatch, AtomicBoolean readyOnly, CountDownLatch readyLatch) {
        this.countDownLatch = countDownLatch;
        this.readyOnly = readyOnly;
        this.readyLatch = readyLatch;
    }

    @Override
    public void onReceive(Context intentContext, Intent intent) {
        if (!"android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
            return;
        }
        String simState = intent.getStringExtra("ss");
        // A missing "ss" extra gives null, which is neither UNKNOWN nor ABSENT, so it counts
        // toward readyLatch when readyOnly is true.
        if ("UNKNOWN".equals(simState) || "ABSENT".equals(simState)) {
            countDownLatch.countDown();
        } else if (readyOnly.get()) {
            readyLatch.countDown();
        }

    }
}
