/*
 * Hands each received broadcast to every SeStateManager client whose request intent matches it
 * under Intent.filterEquals, which compares action, data, type, class and categories but not
 * extras.
 */
package app.ese.apdu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StateChangeReceiver extends BroadcastReceiver {
    public final SeStateManager mChangeManager;

    public StateChangeReceiver(SeStateManager changeManager) {
        mChangeManager = changeManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SeStateManager.StateChangeClient client : SeStateManager.getClients(mChangeManager)) {
            if (client.requestIntent.filterEquals(intent)) {
                SeStateManager.notifyClient(mChangeManager, context, client);
            }
        }
    }
}
