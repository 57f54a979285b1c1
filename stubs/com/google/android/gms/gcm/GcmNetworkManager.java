// Stand-in for Play services' com.google.android.gms.gcm.GcmNetworkManager (not served as a jar).
// Google Play services, which would run the task when its window opens, is not on the device: the
// task goes to its service at once as the ACTION_TASK_READY intent that Play services sends, for
// the host (Android, or a Robolectric run) to start.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
  public static final int RESULT_SUCCESS = 0;
  public static final int RESULT_RESCHEDULE = 1;
  public static final int RESULT_FAILURE = 2;

  private final Context context;

  private GcmNetworkManager(Context context) {
    this.context = context;
  }

  public static GcmNetworkManager getInstance(Context context) {
    return new GcmNetworkManager(context.getApplicationContext());
  }

  public synchronized void schedule(Task task) {
    Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
        .setClassName(context, task.getServiceName())
        .putExtra("tag", task.getTag());
    if (task.getExtras() != null) {
      intent.putExtra("extras", task.getExtras());
    }
    context.startService(intent);
  }
}
