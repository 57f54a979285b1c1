package app.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import java.util.concurrent.CountDownLatch;

/**
 * A receiver for NFC state change events.
 */
public final class NfcStateReceiver extends BroadcastReceiver {

  public final boolean targetState;
  public final CountDownLatch latch;

  public NfcStateReceiver(boolean targetState, CountDownLatch latch) {
    super();
    this.targetState = targetState;
    this.latch = latch;
  }

  /**
   * Acts on the target state only, counting the latch down and unregistering itself. Intermediate
   * states such as turning on or turning off are ignored.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // && binds tighter than ||, so each target value is paired with its own state check.
    if (!targetState
        && NfcAdapter.STATE_OFF == intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON)
        || targetState
        && NfcAdapter.STATE_ON == intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {
      // If the adapter state matches our target state, stop blocking and reset state.
      latch.countDown();
      context.unregisterReceiver(this);
    }
  }
}
