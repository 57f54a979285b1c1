/*
 * Tracks whether the embedded SE is ready or busy, and broadcasts the matching configured intent
 * to each client when that state changes. The constructor reads four parallel string arrays from
 * resources and builds one StateChangeClient per index. For each client that has a request intent,
 * it registers the shared stateReceiver for that intent's action, guarded by that client's
 * permission. updateState stores the new state and calls sendStateIntent for every client.
 * getInstance lazily creates the single instance with double-checked locking, and destroy
 * unregisters the receiver and clears the instance, so the next getInstance builds a fresh
 * manager.
 */
package app.ese.apdu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import euicc.metrics.EuiccPixelLogger;
import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton service which manages and communicates SE (embedded SE) state.
 */
public class SeStateManager {

  /**
   * The field is volatile so that a thread passing the unlocked check in getInstance sees a fully
   * constructed manager published by another thread.
   */
  public static volatile SeStateManager instance = null;
  /**
   * Set to READY by the constructor; sendStateIntent reads it to pick between each client's ready
   * and busy intent.
   */
  public SeState state;
  /**
   * Taken from OtaApplication.instance rather than passed in, so getResources below throws a
   * NullPointerException if that is still null at the first getInstance call.
   */
  public final Context context;

  /** Hook broadcast intents. */
  public final List<StateChangeClient> clients = new ArrayList<>();

  /** Listener for service state change requests. */
  public final BroadcastReceiver stateReceiver =
      new StateChangeReceiver(this);

  public SeStateManager() {
    state = SeState.SE_STATE_READY;
    context = OtaApplication.instance;
    Resources resources = context.getResources();
    String[] readyIntents = resources.getStringArray(
        R.array.config_state_ready_intent_list);
    String[] busyIntents = resources.getStringArray(
        R.array.config_state_busy_intent_list);
    String[] requestIntents = resources.getStringArray(
        R.array.config_state_request_intent_list);
    String[] requestPermissions = resources.getStringArray(
        R.array.config_state_request_permission_list);

    // Iterate up to the longest config list; missing entries become null
    int arraySizes = Math.max(
        Math.max(readyIntents.length, busyIntents.length),
        Math.max(requestIntents.length, requestPermissions.length));
    // Example: two ready entries, two busy, one request and no permissions give two clients, and
    // the second has a null request intent and a null permission.
    for (int i = 0; i < arraySizes; i++) {
      StateChangeClient currentClient = new StateChangeClient(
          parseIntent(i, readyIntents), parseIntent(i, busyIntents),
          parseIntent(i, requestIntents),
          // Permissions config may be intentionally empty
          getConfigPermissionAtIndex(i, requestPermissions));
      clients.add(currentClient);
      // Clients without a request intent are still kept so updateState broadcasts to them, but no
      // receiver registration is made for them.
      if (currentClient.mRequestIntent != null) {
        IntentFilter filter = new IntentFilter(
            currentClient.mRequestIntent.getAction());
        // The one receiver object is registered once per request action; a null permission lets
        // any sender deliver, and RECEIVER_EXPORTED accepts broadcasts from other apps.
        context.registerReceiver(
            stateReceiver, filter, currentClient.mRequestPermission,
            null, Context.RECEIVER_EXPORTED);
      }
    }
  }

  /**
   * An index past the end yields null instead of throwing, because the permission list may be
   * shorter than the others.
   */
  private String getConfigPermissionAtIndex(int index, String[] permissions) {
    try {
      return permissions[index];
    } catch (ArrayIndexOutOfBoundsException aioob) {
      return null;
    }
  }

  /**
   * One unregisterReceiver call removes every filter registered for this receiver; it throws
   * IllegalArgumentException when nothing was registered, which is logged and ignored.
   */
  public void destroy() {
    if (instance != null && stateReceiver != null) {
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        EuiccPixelLogger.getInstance().error("stateRequestReceiver unreg failure");
      }
    }
    // Cleared even when unregistering failed, so the next getInstance rereads the config and
    // starts again from READY.
    instance = null;
  }

  /**
   * Broadcasts even when newState equals the current state, visiting clients in config index
   * order.
   */
  public void updateState(SeState newState) {
    EuiccPixelLogger.getInstance().info("Updating SE state to: " + newState);
    state = newState;
    for (StateChangeClient client: clients) {
      sendStateIntent(context, client);
    }
  }

  /** Returns the registered clients of the given manager. */
  public static List<StateChangeClient> getClients(SeStateManager manager) {
    // Returns the manager's own list, so changes by the caller affect later updateState
    // broadcasts.
    return manager.clients;
  }

  /** Broadcasts the current state intent of the given manager to a client. */
  public static void sendStateIntent(SeStateManager manager, Context context,
      StateChangeClient client) {
    manager.sendStateIntent(context, client);
  }

  /**
   * Gets the SE manager, lazily instantiated.
   */
  public static SeStateManager getInstance() {
    // The outer check skips locking once created; the inner check stops two threads that both saw
    // null from each constructing a manager.
    if (instance == null) {
      synchronized (SeStateManager.class) {
        if (instance == null) {
          instance = new SeStateManager();
        }
      }
    }
    return instance;
  }

  /**
   * Each entry is parsed as an intent: URI; a missing index or a malformed URI gives null, which
   * later skips that broadcast or registration.
   */
  public final Intent parseIntent(int i, String[] intentArray) {
    try {
      return Intent.parseUri(intentArray[i], Intent.URI_INTENT_SCHEME);
    } catch (ArrayIndexOutOfBoundsException aioob) {
      return null;
    } catch (URISyntaxException urise) {
      return null;
    }
  }

  public final void sendStateIntent(Context context, StateChangeClient clientResource) {
    Intent broadcastIntent = null;
    // Both enum values are handled; a null intent for the current state, from missing or
    // unparseable config, means nothing is sent.
    switch (state) {
      case SE_STATE_READY:
        broadcastIntent = clientResource.mReadyIntent;
        break;
      case SE_STATE_BUSY:
        broadcastIntent = clientResource.mBusyIntent;
        break;
    }
    if (broadcastIntent != null) {
      context.sendBroadcast(broadcastIntent);
    }
  }

  public enum SeState {
    SE_STATE_READY,
    SE_STATE_BUSY;
  }

  /**
   * Client for SE state change broadcasts: the intents sent on ready and busy,
   * the request intent it listens for and the permission that request needs.
   */
  class StateChangeClient {
    /**
     * Any of the three intents may be null when its config entry was missing or failed to parse.
     */
    public final Intent mReadyIntent;
    public final Intent mBusyIntent;
    public final Intent mRequestIntent;
    /**
     * Null when the permission list has no entry at this client's index, which registers the
     * receiver without a sender permission.
     */
    public final String mRequestPermission;

    public StateChangeClient(Intent readyIntent, Intent busyIntent,
        Intent requestIntent, String requestPermission) {
      mReadyIntent = readyIntent;
      mBusyIntent = busyIntent;
      mRequestIntent = requestIntent;
      mRequestPermission = requestPermission;
    }
  }
}
