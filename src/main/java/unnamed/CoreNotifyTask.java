/*
 * Timer task that wakes every thread waiting on the core's lock when it fires.
 */
package unnamed;

import java.util.TimerTask;

final class CoreNotifyTask extends TimerTask {
    final OsuCore core;

    public CoreNotifyTask(OsuCore core) {
        this.core = core;
    }

    public final void run() {
        Object lock = this.core.lock;
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
