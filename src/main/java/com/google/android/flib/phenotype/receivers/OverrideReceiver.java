package com.google.android.flib.phenotype.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.flib.log.Blog;
import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.android.flib.phenotype.IFlagCommitter;

/**
 * OverrideReceiver applies experiment overrides in this process and forwards
 * them to the registered secondary processes.
 *
 * <p>You can override this receiver (using your $PACKAGE.OVERRIDE_EXPERIMENT
 * action filter) if you have extra state to apply. Don't forget to invoke this
 * super implementation as well.
 */
public class OverrideReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Only the action built by getAction is handled. Anything else is logged and dropped without
    // applying or forwarding.
    if (!getAction(context).equals(intent.getAction())) {
      Blog.e("OverrideReceiver", "Unknown action: %s", intent.getAction());
      return;
    }
    // The override is applied in this process before any secondary process is notified.
    ClientExperimentManager.get().applyOverride(intent);

    ClientExperimentManager.SecondaryProcessInfo[] secondaryProcesses =
        ClientExperimentManager.get().getSecondaryProcesses();
    // If we run in a single process, we're done.
    if (secondaryProcesses.length <= 0) {
      return;
    }

    // Notify secondary processes, unbinding once each has been notified
    final Context appContext = context.getApplicationContext();
    for (ClientExperimentManager.SecondaryProcessInfo process : secondaryProcesses) {
      Intent bindIntent = new Intent(appContext, process.committerClazz);
      if (!appContext.bindService(bindIntent, new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          try {
            IFlagCommitter.Stub.asInterface(service).applyOverride(intent);
          } catch (RemoteException e) {
            Blog.e("OverrideReceiver", "Failed to notify secondary process in: %s", name);
          } finally {
            // The connection is released whether or not the remote call succeeded.
            appContext.unbindService(this);
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Do nothing
        }
      }, Context.BIND_AUTO_CREATE)) {
        // Services bound in earlier iterations are not unbound here.
        throw new IllegalStateException(process.committerClazz + " is not a valid service.");
      }
    }
  }

  private static String getAction(Context context) {
    return context.getPackageName() + ".OVERRIDE_EXPERIMENT";
  }
}
