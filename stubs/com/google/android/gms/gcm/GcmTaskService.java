// Stand-in for Play services' com.google.android.gms.gcm.GcmTaskService (not served as a jar): runs
// each task delivered as ACTION_TASK_READY on a worker thread, then stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmTaskService extends Service {
  public static final String SERVICE_ACTION_EXECUTE_TASK =
      "com.google.android.gms.gcm.ACTION_TASK_READY";

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public abstract int onRunTask(TaskParams params);

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    if (intent == null || !SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    final TaskParams params =
        new TaskParams(intent.getStringExtra("tag"), intent.getBundleExtra("extras"));
    executor.execute(() -> {
      int result = onRunTask(params);
      // The result is only logged. Play services' GcmTaskService reports it back to the scheduler,
      // which reschedules a task that returns RESULT_RESCHEDULE.
      Log.i("GcmTaskService", "Task " + params.getTag() + " ended with result " + result);
      stopSelf(startId);
    });
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
