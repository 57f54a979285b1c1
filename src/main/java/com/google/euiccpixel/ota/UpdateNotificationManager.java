package com.google.euiccpixel.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.logging.OtaLog;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper library to manage clients that are notified of SE state changes.
 * Notifications from this manager result in broadcasting intents to the clients.
 */
public class UpdateNotificationManager {
    /* SE states to control clients */
    public enum SeState {
        SE_STATE_READY,
        SE_STATE_BUSY
    }

    /* Singleton instance */
    private static volatile UpdateNotificationManager sInstance = null;
    /* Tracks the SE state for controlling clients */
    private SeState seState = SeState.SE_STATE_READY;
    /* Clients to be notified on SeState change */
    private final List<StateChangeClient> stateChangeClients = new ArrayList<>();
    /* Application Context used for sending broadcast */
    private final Context mContext;

    /**
     * Receiver to request interesting clients for OTA Updater notifications.
     */
    private final BroadcastReceiver stateRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (StateChangeClient client : stateChangeClients) {
                // filterEquals compares action, data, type, class and categories and ignores
                // extras. Every client whose request intent matches gets the broadcast for the
                // current state.
                if (client.requestIntent != null && client.requestIntent.filterEquals(intent)) {
                    sendBroadcastToClient(context, client);
                }
            }
        }
    };

    /**
     * Private constructor to avoid direct instantiation.
     */
    private UpdateNotificationManager() {
        mContext = OtaApplication.get();
        initClientNotifier();
    }

    /**
     * Obtains the singleton UpdateNotificationManager object.
     *
     * @return UpdateNotificationManager instance.
     */
    public static UpdateNotificationManager get() {
        // Double-checked locking. It relies on sInstance being volatile so other threads see a
        // fully built instance.
        if (sInstance == null) {
            synchronized (UpdateNotificationManager.class) {
                if (sInstance == null) {
                    sInstance = new UpdateNotificationManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Updates the SE state that should result in updating clients accordingly.
     *
     * @param state SE State between READY and BUSY.
     */
    public void updateSeState(SeState state) {
        OtaLog.get().i("Updating SE state to: " + state);
        // The state is set before broadcasting so each client gets the intent for the new state.
        // Later request replies use it too.
        this.seState = state;
        sendBroadcastToClients();
    }

    /**
     * Unregisters the state request receiver and clears the singleton instance.
     */
    public void cleanup() {
        if (sInstance != null) {
            destroyClientNotifier();
        }
        // After cleanup the next get() builds a new instance, which reads the resources and
        // registers the receivers again.
        sInstance = null;
    }

    private Intent parseIntentFromUris(int i, String[] uris) {
        Intent intent = null;
        try {
            // An index past the end or an unparsable URI yields null, so the client simply has no
            // intent for that slot.
            intent = Intent.parseUri(uris[i], Intent.URI_INTENT_SCHEME);
        } catch (ArrayIndexOutOfBoundsException | URISyntaxException e) {
            /* Intentional no-op */
        }
        return intent;
    }

    private String getPermissionFromArray(int i, String[] permissions) {
        String permission;
        try {
            permission = permissions[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            permission = null;
        }
        return permission;
    }

    private void sendBroadcastToClient(Context context, StateChangeClient client) {
        Intent intent = null;
        // A client with no intent for the current state receives nothing.
        switch (seState) {
            case SE_STATE_READY:
                intent = client.readyIntent;
                break;
            case SE_STATE_BUSY:
                intent = client.busyIntent;
                break;
            default:
                break;
        }
        if (intent != null) {
            context.sendBroadcast(intent);
        }
    }

    private void sendBroadcastToClients() {
        for (StateChangeClient client : stateChangeClients) {
            sendBroadcastToClient(mContext, client);
        }
    }

    protected void initClientNotifier() {
        /* Register receivers for clients */
        Resources res = mContext.getResources();

        /* Get string arrays representing intents and permissions */
        String[] stateReadyIntentUris = res.getStringArray(
                R.array.config_state_ready_intent_list);
        String[] stateBusyIntentUris = res.getStringArray(
                R.array.config_state_busy_intent_list);
        String[] stateRequestIntentUris = res.getStringArray(
                R.array.config_state_request_intent_list);
        String[] stateRequestPermission =
                res.getStringArray(R.array.config_state_request_permission_list);
        /* Take the maximum size of the arrays */
        int count = Math.max(
                Math.max(stateReadyIntentUris.length, stateBusyIntentUris.length),
                Math.max(stateRequestIntentUris.length, stateRequestPermission.length));
        /* Create a client for each index of the arrays */
        for (int i = 0; i < count; i++) {
            StateChangeClient client = new StateChangeClient(
                    parseIntentFromUris(i, stateReadyIntentUris),
                    parseIntentFromUris(i, stateBusyIntentUris),
                    parseIntentFromUris(i, stateRequestIntentUris),
                    getPermissionFromArray(i, stateRequestPermission));
            stateChangeClients.add(client);
            /* Register the receiver associated with this client if it has a request intent */
            if (client.requestIntent != null) {
                // The same receiver is registered once for each client that has a request intent,
                // filtered only by action. A null permission lets any sender trigger a reply.
                mContext.registerReceiver(stateRequestReceiver,
                        new IntentFilter(client.requestIntent.getAction()),
                        client.requestPermission, null, Context.RECEIVER_EXPORTED);

            }
        }
    }

    protected void destroyClientNotifier() {
        if (stateRequestReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, for example when no client had a request intent.
                mContext.unregisterReceiver(stateRequestReceiver);
            } catch (IllegalArgumentException e) {
                OtaLog.get().e("stateRequestReceiver unreg failure");
            }
        }
    }

    class StateChangeClient {
        public final Intent readyIntent;
        public final Intent busyIntent;
        public final Intent requestIntent;
        public final String requestPermission;

        StateChangeClient(Intent readyIntent, Intent busyIntent,
                          Intent requestIntent, String requestPermission) {
            this.readyIntent = readyIntent;
            this.busyIntent = busyIntent;
            this.requestIntent = requestIntent;
            this.requestPermission = requestPermission;
        }
    }
}
