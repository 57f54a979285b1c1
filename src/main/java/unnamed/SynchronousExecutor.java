/*
 * Executor whose behaviour is fixed by the channel type passed in at construction. Types 0, 2 and
 * any other value log the call and then run the task directly on the calling thread. Type 1
 * forwards the task to the executor held by ServiceLocator's container.
 */
package unnamed;

import android.se.omapi.SEService;
import android.util.Log;

import java.util.concurrent.Executor;

public final class SynchronousExecutor implements Executor {
    private final int channelType;

    public SynchronousExecutor(int channelType) {
        this.channelType = channelType;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        switch (this.channelType) {
            case 0:
                EuiccUtils.getInstance().debug(" From SynchronousExecutor");
                runnable.run();
                return;
            case 1:
                ((ExecutorContainer) ServiceLocator.getInstance().container).executor.execute(runnable);
                return;
            case 2:
                SEService seService = OsuApduChannel.seService;
                Log.d("OSU-OsuApduChannel", " From SynchronousExecutor");
                runnable.run();
                return;
            default:
                Log.d("SEMS-SemsApduChannel", " From SynchronousExecutor");
                runnable.run();
                return;
        }
    }
}
