// Stand-in for the flib task scheduler com.google.android.flib.taskscheduler.GcmTaskScheduler (not
// served by any registry): hands the task to the GCM network manager.
package com.google.android.flib.taskscheduler;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.Task;

public final class GcmTaskScheduler {
  private GcmTaskScheduler() {}

  public static void schedule(Context context, Task task) {
    GcmNetworkManager.getInstance(context).schedule(task);
  }
}
