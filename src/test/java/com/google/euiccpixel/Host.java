package com.google.euiccpixel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.ota.ApduHelper;
import com.google.euiccpixel.ota.OtaNotificationManager;
import com.google.euiccpixel.ota.OtaUpdaterGd;
import com.google.euiccpixel.ota.OtaUpdaterThales;
import com.google.euiccpixel.ota.UpdateNotificationManager;
import com.google.euiccpixel.stubs.Card;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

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
    jobsRun.add(id + " " + cls.getSimpleName());
    runJobService(cls, id, info.getExtras());
  }

  /**
   * Runs the job service {@code cls} as job {@code id} with {@code extras}, as the platform
   * would, to its end; hands back how it finished.
   */
  public static ShadowJobService runJobService(Class<? extends JobService> cls, int id,
      PersistableBundle extras) throws Exception {
    JobService service = Robolectric.setupService(cls);
    JobParameters params = new JobParameters(null, null, id, extras, new Bundle(),
        null, 0, false, false, false, null, null, null);
    ShadowJobService job = shadowOf(service);
    if (service.onStartJob(params)) {
      long end = System.currentTimeMillis() + 60_000;
      while (!job.getIsJobFinished() && System.currentTimeMillis() < end) {
        idle();
        Thread.sleep(10);
      }
    }
    idle();
    return job;
  }

  /** Runs the main looper until {@code done}, while background work goes on. */
  public static void waitFor(Supplier<Boolean> done) {
    long end = System.currentTimeMillis() + 20_000;
    while (!done.get()) {
      assertTrue("timed out; card: " + Card.trace(), System.currentTimeMillis() < end);
      idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The texts of the shown views of {@code activity}, one a line. */
  public static String texts(Activity activity) {
    StringBuilder out = new StringBuilder();
    collectTexts(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void collectTexts(View view, StringBuilder out) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /** The notifications posted, each as "title | text". */
  public static List<String> notifications() {
    List<String> out = new ArrayList<>();
    for (Notification n : shadowOf(context().getSystemService(NotificationManager.class))
        .getAllNotifications()) {
      out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
          + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    return out;
  }

  /** Sets the Phenotype flag {@code key}, as a committed config would. */
  public static void flag(String key, String value) {
    ClientExperimentManager.get().getBaseSharedPreferences().edit().putString(key, value).commit();
  }

  /** This device's entry in the hashed device lists: SHA-1 of "<device>-lpahash", Base64. */
  public static String deviceHash() throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-1")
        .digest((Build.DEVICE + "-lpahash").getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /** Makes a folder under {@code folder} the app location that the flag names, and returns it. */
  public static File appLocation(TemporaryFolder folder) throws IOException {
    File dir = folder.newFolder("app");
    flag("Ota__euicc_support_pixel_app_location", dir.getPath() + "/");
    return dir;
  }

  /** A BER-TLV of {@code tag} and the hex {@code value}, with its length in one to three bytes. */
  public static String tlv(String tag, String value) {
    int n = value.length() / 2;
    String len = n < 0x80 ? String.format("%02X", n)
        : n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n);
    return tag + len + value;
  }

  /** A Thales chip on eSE1: FE/FD/FC versions and the DKA applet version; STORE DATA succeeds. */
  public static void thalesCard(String os, String config, String dka) {
    Card.answer("80CA00FE", tlv("FE", os) + "9000");
    Card.answer("80CA00FD", tlv("FD", "00000000") + "9000");
    Card.answer("80CA00FC", tlv("FC", config) + "9000");
    Card.answer("80CA0080", tlv("80", dka) + "9000");
    Card.answer("80E2", "9000");
  }

  /**
   * The OTA updaters, their applet, access-rule and FeliCa updaters, the APDU helper and the
   * notification managers are process-wide singletons: this drops them, so a test starts afresh.
   */
  public static void resetUpdaters() {
    for (Class<?> c : Arrays.asList(OtaUpdaterGd.class, OtaUpdaterThales.class)) {
      for (String f : Arrays.asList("sInstance", "sAppletUpdater")) {
        ReflectionHelpers.setStaticField(c, f, null);
      }
    }
    ReflectionHelpers.setStaticField(OtaUpdaterThales.class, "sAccessRuleUpdater", null);
    ReflectionHelpers.setStaticField(OtaUpdaterThales.class, "sFelicaSdUpdater", null);
    ReflectionHelpers.setStaticField(OtaNotificationManager.class, "sInstance", null);
    ReflectionHelpers.setStaticField(UpdateNotificationManager.class, "sInstance", null);
    ReflectionHelpers.setStaticField(ApduHelper.class, "sApduHelper", null);
  }

  /**
   * Sets the static final field {@code name} of DevicesFlags, which is read once when the class
   * loads, before the test host could set the build; returns the value it had.
   */
  public static Object setDeviceConstant(String name, Object value) throws Exception {
    Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    Unsafe unsafe = (Unsafe) unsafeField.get(null);
    Field field = DevicesFlags.class.getDeclaredField(name);
    Object was = ReflectionHelpers.getStaticField(field);
    Object base = unsafe.staticFieldBase(field);
    long offset = unsafe.staticFieldOffset(field);
    if (value instanceof Boolean) {
      unsafe.putBoolean(base, offset, (Boolean) value);
    } else {
      unsafe.putObject(base, offset, value);
    }
    return was;
  }

  /** Makes DevicesFlags.IS_USERDEBUG {@code debug}; returns the value it had. */
  public static boolean setDebugBuild(boolean debug) throws Exception {
    return (Boolean) setDeviceConstant("IS_USERDEBUG", debug);
  }
}
