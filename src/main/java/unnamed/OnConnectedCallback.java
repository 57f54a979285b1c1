/*
 * A single OMAPI connection listener shared by several callers, where type decides how target is
 * cast and signalled. Type 0 counts down a CountDownLatch, 1 sets ApduInitState.connected, 2 marks
 * an OsuApduChannel and any other value a SemsApduChannel. For types 1 and up, the flag is set and
 * notify is called while the target's lock is held, so a thread waiting on that lock sees
 * connected true when it wakes.
 */
package unnamed;

import android.se.omapi.SEService;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public final class OnConnectedCallback implements SEService.OnConnectedListener {
    /**
     * Must match the class of target; a mismatch fails with ClassCastException only when
     * onConnected runs.
     */
    private final int type;
    public final Object target;

    public OnConnectedCallback(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onConnected() {
        switch (type) {
            case 0:
                ((CountDownLatch) target).countDown();
                break;
            case 1:
                EuiccUtils.getInstance();
                EuiccUtils.debug(" OnConnectedListener successfully onConnected");
                ApduInitState state = (ApduInitState) target;
                synchronized (state.lock) {
                    state.connected = true;
                    state.lock.notify();
                }
                break;
            case 2:
                SEService service = OsuApduChannel.seService;
                Log.d("OSU-OsuApduChannel", " OnConnectedListener successfully onConnected");
                OsuApduChannel apduChannel = (OsuApduChannel) target;
                synchronized (apduChannel.lock) {
                    apduChannel.connected = true;
                    OsuApduChannel.markConnected(apduChannel);
                    apduChannel.lock.notify();
                }
                break;
            default:
                Log.d("SEMS-SemsApduChannel", " OnConnectedListener successfully onConnected");
                SemsApduChannel semsChannel = (SemsApduChannel) target;
                synchronized (semsChannel.lock) {
                    semsChannel.connected = true;
                    SemsApduChannel.markConnected(semsChannel);
                    semsChannel.lock.notify();
                }
                break;
        }
    }

    /**
     * Lets callers pass a latch directly; the type is still taken as given, and OmapiSession
     * passes 0.
     */
    public OnConnectedCallback(CountDownLatch latch, int type) {
        this.type = type;
        this.target = latch;
    }
}
