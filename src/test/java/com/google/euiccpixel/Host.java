package com.google.euiccpixel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The part of the Android host that the app needs: it delivers an intent to the component that
 * the manifest resolves, runs the jobs that get scheduled and the main looper until idle.
 */
public final class Host {
  /** Each job run, in order, as "id ServiceName". */
  public static final List<String> jobsRun = new ArrayList<>();

  private Host() {}

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Delivers {@code intent}: an activity is started and returned, a broadcast is sent. */
  public static Activity deliver(Intent intent) {
    List<ResolveInfo> activities =
        context().getPackageManager().queryIntentActivities(intent, 0);
    String name = intent.getComponent() != null
        ? intent.getComponent().getClassName()
        : activities.isEmpty() ? null : activities.get(0).activityInfo.name;
    try {
      if (name != null && JobService.class.isAssignableFrom(Class.forName(name))) {
        // As "cmd jobscheduler run" does: the job runs under the id given as the extra job_id,
        // with the intent's other extras as its own.
        PersistableBundle extras = new PersistableBundle();
        Bundle given = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        for (String key : given.keySet()) {
          extras.putString(key, String.valueOf(given.get(key)));
        }
        context().getSystemService(JobScheduler.class).schedule(
            new JobInfo.Builder(Integer.parseInt(given.getString("job_id", "0")),
                new ComponentName(context(), name)).setExtras(extras).build());
        return null;
      }
      if (name != null && Activity.class.isAssignableFrom(Class.forName(name))) {
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
      }
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
    if (intent.getData() != null) {
      // Robolectric registers manifest receivers without their data filters, so a broadcast that
      // carries data goes to the receivers that the package manager resolves, as Android does.
      for (ResolveInfo info : context().getPackageManager().queryBroadcastReceivers(intent, 0)) {
        try {
          ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor()
              .newInstance()).onReceive(context(), intent);
        } catch (ReflectiveOperationException e) {
          throw new IllegalArgumentException(e);
        }
      }
    } else {
      context().sendBroadcast(intent);
    }
    idle();
    return null;
  }

  /** Runs the services that the app started (Play services' GCM tasks) to their end. */
  public static void runStartedServices() throws Exception {
    Intent started;
    while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
        != null) {
      Class<? extends Service> cls =
          Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
      Service service = Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
      long end = System.currentTimeMillis() + 60_000;
      while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
        idle();
        Thread.sleep(10);
      }
      idle();
    }
  }

  /** Runs the main looper until it is idle. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs every pending job, and the jobs that those schedule, up to {@code max} runs. */
  public static void runJobs(int max) throws Exception {
    JobScheduler scheduler = context().getSystemService(JobScheduler.class);
    for (int n = 0; n < max; n++) {
      List<JobInfo> pending = scheduler.getAllPendingJobs();
      if (pending.isEmpty()) {
        return;
      }
      runJob(pending.get(0).getId());
    }
  }

  /** Runs the pending job {@code id} to its end, as the platform would. */
  public static void runJob(int id) throws Exception {
    JobScheduler scheduler = context().getSystemService(JobScheduler.class);
    JobInfo info = scheduler.getPendingJob(id);
    scheduler.cancel(id);
    Class<? extends JobService> cls =
        Class.forName(info.getService().getClassName()).asSubclass(JobService.class);
    JobService service = Robolectric.setupService(cls);
    JobParameters params = new JobParameters(null, null, id, info.getExtras(), new Bundle(),
        null, 0, false, false, false, null, null, null);
    jobsRun.add(id + " " + cls.getSimpleName());
    if (service.onStartJob(params)) {
      long end = System.currentTimeMillis() + 60_000;
      while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
        idle();
        Thread.sleep(10);
      }
    }
    idle();
  }
}
