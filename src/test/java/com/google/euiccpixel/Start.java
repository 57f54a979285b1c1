package com.google.euiccpixel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.UiccSlotInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.Configuration;
import app.config.Configurations;
import app.config.Flag;

import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.android.gms.phenotype.Phenotype;
import com.google.euiccpixel.stubs.Card;

import imageserver.ImageServer;

import java.io.File;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: does the host's part in Robolectric. It creates OtaApplication from the
 * manifest, delivers the intent given with -Daction, -Ddata, -Dcomponent and -Dextras (K=V,K=V;
 * true and false are boolean extras), runs the main looper, the jobs that get scheduled, the
 * activities that get started and the app's threads until all is quiet, and prints what came of
 * it. -Dsetup names a file of lines:
 * prop.NAME=VALUE (a system property), flag.NAME=VALUE (a flag override),
 * phenotype.NAME=VALUE (the configuration Phenotype serves), setting.NAME=VALUE (Settings.Global),
 * card.PREFIX=RESPONSE[,NEXT...] (the card's answers), slots=KIND:STATE,... (the card's slots),
 * imageserver=FILE (the image server stand-in serves FILE), feature.NAME=true (a system feature),
 * battery=PERCENT (the charge the device reports), build.DEVICE=... and build.TYPE=....
 * -Dstate=DIR keeps the app's data from one run to the next.
 * -Dclick=TEXT[,TEXT...] taps in order the views in front that show TEXT, -Dtype=VALUE types into
 * the text field of the dialog in front; -Dquery=URI [-Dcaller=PACKAGE] queries a provider.
 * Left out of the default test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
  /** The activities started, in order: the last one that isn't finishing is in front. */
  private static final List<Activity> activities = new ArrayList<>();
  private static int jobsPrinted;
  private static int notificationsPrinted;
  private static int toastsPrinted;
  private static int apdusPrinted;

  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    // -Dstate=DIR keeps the app's data (preferences, files) from one run to the next. It is copied
    // before the app is created (at the first Host.context()), so the app reads what it stored.
    File state = new File(System.getProperty("state", ""));
    if (state.isDirectory()) {
      copy(state, RuntimeEnvironment.getTempDirectory()
          .createIfNotExists(R.class.getPackage().getName() + "-dataDir").toFile());
    }
    String setup = System.getProperty("setup", "");
    if (!setup.isEmpty()) {
      Properties p = new Properties();
      p.load(new InputStreamReader(new FileInputStream(setup), StandardCharsets.UTF_8));
      for (String key : p.stringPropertyNames()) {
        apply(key, p.getProperty(key));
      }
    }
    Host.context(); // creates the app when no setup line did
    Host.runStartedServices();
    Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());

    Intent intent = new Intent();
    String action = System.getProperty("action", "");
    if (!action.isEmpty()) {
      intent.setAction(action);
    }
    String data = System.getProperty("data", "");
    if (!data.isEmpty()) {
      intent.setData(Uri.parse(data));
    }
    String component = System.getProperty("component", "");
    if (!component.isEmpty()) {
      intent.setComponent(ComponentName.createRelative(Host.context(), component));
    }
    for (String extra : System.getProperty("extras", "").split(",")) {
      if (extra.contains("=")) {
        String key = extra.substring(0, extra.indexOf('='));
        String value = extra.substring(extra.indexOf('=') + 1);
        // true and false are boolean extras, as the platform's broadcasts carry them.
        if (value.equals("true") || value.equals("false")) {
          intent.putExtra(key, Boolean.parseBoolean(value));
        } else {
          intent.putExtra(key, value);
        }
      }
    }
    if (intent.getAction() != null || intent.getComponent() != null) {
      System.out.println("== deliver " + intent);
      show(Host.deliver(intent));
    }
    settle(threads);
    print();

    String query = System.getProperty("query", "");
    if (!query.isEmpty()) {
      query(Uri.parse(query), System.getProperty("caller", ""));
    }

    // -Dclick=TEXT,...: taps, in order, the view in front that shows TEXT; -Dtype=VALUE is typed
    // into the text field of the dialog in front before the tap on it.
    String type = System.getProperty("type");
    String missing = null;
    for (String text : System.getProperty("click", "").split(",")) {
      if (text.isEmpty()) {
        continue;
      }
      Dialog dialog = dialog();
      View front = dialog != null ? dialog.getWindow().getDecorView()
          : activity() != null ? activity().getWindow().getDecorView() : null;
      if (type != null && dialog != null && field(front) != null) {
        field(front).setText(type);
        System.out.println("== type " + type);
        type = null;
      }
      if (front == null || !tap(front, text)) {
        missing = text;
        break;
      }
      System.out.println("== click " + text);
      settle(threads);
      print();
    }
    if (!state.getPath().isEmpty()) {
      state.mkdirs();
      copy(Host.context().getDataDir(), state);
    }
    if (missing != null) {
      System.out.println("== nothing shown carries \"" + missing + "\"");
      throw new AssertionError("nothing shown carries \"" + missing + "\"");
    }
  }

  /**
   * Runs the main looper, the started services, the scheduled jobs and the activities that get
   * started until all is quiet: the looper idle, no activity started and every thread that the
   * app started (not in {@code before}) ended or waiting for work, a few rounds in a row.
   */
  private static void settle(Set<Thread> before) throws Exception {
    int max = Integer.parseInt(System.getProperty("jobs", "20"));
    long end = System.currentTimeMillis() + 120_000;
    for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
      Host.idle();
      Host.runStartedServices();
      Host.runJobs(max - Host.jobsRun.size());
      Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (started != null) {
        System.out.println("== activity started: " + started);
        if (started.getComponent() != null
            && started.getComponent().getPackageName().equals(Host.context().getPackageName())) {
          show(Host.deliver(started));
        }
      }
      boolean busy = started != null || !shadowOf(Looper.getMainLooper()).isIdle();
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (!before.contains(thread) && !thread.isDaemon()
            && thread.getState() != Thread.State.WAITING) {
          busy = true;
        }
      }
      quiet = busy ? 0 : quiet + 1;
      Thread.sleep(20);
    }
  }

  private static void show(Activity activity) {
    if (activity != null) {
      activities.add(activity);
    }
  }

  /** The activity in front, or null when none is open. */
  private static Activity activity() {
    for (int i = activities.size() - 1; i >= 0; i--) {
      if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed()) {
        return activities.get(i);
      }
    }
    return null;
  }

  /** The dialog shown over the activity, or null. */
  private static Dialog dialog() {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      if (dialogs.get(i).isShowing()) {
        return dialogs.get(i);
      }
    }
    return null;
  }

  /**
   * Prints the jobs run, notifications, toasts and the card's APDUs since the last print, and what
   * is in front.
   */
  private static void print() {
    System.out.println("== jobs run: " + Host.jobsRun.subList(jobsPrinted, Host.jobsRun.size()));
    jobsPrinted = Host.jobsRun.size();
    for (JobInfo job : Host.context().getSystemService(JobScheduler.class).getAllPendingJobs()) {
      System.out.println("== job pending: " + job.getId() + " " + job.getService().getShortClassName());
    }
    List<String> notifications = Host.notifications();
    for (String n : notifications.subList(Math.min(notificationsPrinted, notifications.size()),
        notifications.size())) {
      System.out.println("== notification: " + n);
    }
    notificationsPrinted = notifications.size();
    if (ShadowToast.shownToastCount() > toastsPrinted) {
      System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
      toastsPrinted = ShadowToast.shownToastCount();
    }
    List<String> apdus = Card.trace();
    for (String apdu : apdus.subList(Math.min(apdusPrinted, apdus.size()), apdus.size())) {
      System.out.println("== card: " + apdu);
    }
    apdusPrinted = apdus.size();
    Dialog dialog = dialog();
    if (dialog != null) {
      System.out.println("== dialog:");
      printTexts(dialog.getWindow().getDecorView());
    } else if (activity() != null) {
      System.out.println("== screen " + activity().getClass().getSimpleName() + ":");
      printTexts(activity().getWindow().getDecorView());
    } else if (!activities.isEmpty()) {
      System.out.println("== screen: none, the activity finished");
    }
  }

  /**
   * Taps the shown view under {@code view} that shows {@code text}: a spinner's item is selected,
   * anything else is clicked. False when nothing shown carries the text.
   */
  private static boolean tap(View view, String text) {
    if (!view.isShown()) {
      return false;
    }
    if (view instanceof Spinner) {
      Spinner spinner = (Spinner) view;
      for (int i = 0; i < spinner.getCount(); i++) {
        if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
          spinner.setSelection(i);
          return true;
        }
      }
      return false;
    }
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view.performClick();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (tap(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  /** The shown text field under {@code view}, or null. */
  private static EditText field(View view) {
    if (view instanceof EditText && view.isShown()) {
      return (EditText) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        EditText field = field(((ViewGroup) view).getChildAt(i));
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Queries {@code uri} through the ContentResolver, as the app {@code caller} would when it is
   * given, and prints the columns and each row.
   */
  private static void query(Uri uri, String caller) throws Exception {
    ContentResolver resolver = Host.context().getContentResolver();
    if (!caller.isEmpty()) {
      // Robolectric installs no signed package: the caller's certificate is its name's bytes.
      PackageInfo info = new PackageInfo();
      info.packageName = caller;
      info.signatures = new Signature[] {new Signature(caller.getBytes(StandardCharsets.UTF_8))};
      shadowOf(Host.context().getPackageManager()).installPackage(info);
      StringBuilder hash = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray())) {
        hash.append(String.format("%02X", b));
      }
      System.out.println("== caller " + caller + ", certificate SHA-256 " + hash);
      try (ContentProviderClient client = resolver.acquireContentProviderClient(uri)) {
        if (client != null) {
          shadowOf(client.getLocalContentProvider()).setCallingPackage(caller);
        }
      }
    }
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      if (cursor == null) {
        System.out.println("== query " + uri + ": null");
        return;
      }
      System.out.println("== query " + uri + ": " + Arrays.toString(cursor.getColumnNames()));
      while (cursor.moveToNext()) {
        List<String> row = new ArrayList<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          row.add(cursor.getString(i));
        }
        System.out.println("== row: " + row);
      }
    }
  }

  private static void copy(File from, File to) throws IOException {
    for (File file : from.listFiles()) {
      File target = new File(to, file.getName());
      if (file.isDirectory()) {
        target.mkdirs();
        copy(file, target);
      } else {
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static final List<Flag> snapshot = new ArrayList<>();

  private static void apply(String key, String value) {
    String name = key.substring(key.indexOf('.') + 1);
    if (key.startsWith("prop.")) {
      ShadowSystemProperties.override(name, value);
    } else if (key.startsWith("flag.")) {
      Host.deliver(new Intent(Host.context().getPackageName() + ".OVERRIDE_EXPERIMENT")
          .putExtra(name, value));
    } else if (key.startsWith("phenotype.")) {
      // The configuration that Phenotype serves, committed by the task the app schedules.
      snapshot.add(new Flag(name, 0, false, 0, value, null, 4, 0));
      Phenotype.setConfigurationSnapshot(Host.context().getPackageName(),
          new Configurations("snapshot", "start", new Configuration[] {
              new Configuration(1, snapshot.toArray(new Flag[0]), new String[0])},
              false, null, 0));
    } else if (key.equals("imageserver")) {
      try {
        ClientExperimentManager.get().getBaseSharedPreferences().edit().putString(
            "Ota__upgrade_image_url",
            ImageServer.start(Host.context(), new File(value)).getUrl()).commit();
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    } else if (key.startsWith("card.")) {
      Card.answers(name, value.split(","));
    } else if (key.equals("slots")) {
      // slots=KIND:STATE,...: slot i holds an "euicc" or a removable "psim" card in state
      // UiccSlotInfo.CARD_STATE_INFO_* (1 absent, 2 present, 3 error), active unless absent.
      String[] slots = value.split(",");
      UiccSlotInfo[] infos = new UiccSlotInfo[slots.length];
      for (int i = 0; i < slots.length; i++) {
        int state = Integer.parseInt(slots[i].split(":")[1]);
        infos[i] = Card.slot(slots[i].startsWith("euicc"),
            state != UiccSlotInfo.CARD_STATE_INFO_ABSENT,
            state != UiccSlotInfo.CARD_STATE_INFO_ABSENT ? i : -1, state);
      }
      Card.slots(infos);
    } else if (key.startsWith("feature.")) {
      shadowOf(Host.context().getPackageManager())
          .setSystemFeature(name, Boolean.parseBoolean(value));
    } else if (key.equals("build.DEVICE")) {
      ShadowBuild.setDevice(value);
    } else if (key.equals("build.TYPE")) {
      ShadowBuild.setType(value);
    } else if (key.equals("battery")) {
      shadowOf(Host.context().getSystemService(BatteryManager.class))
          .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Integer.parseInt(value));
    } else if (key.startsWith("setting.")) {
      android.provider.Settings.Global.putString(Host.context().getContentResolver(), name, value);
    } else {
      Log.w("Start", "unknown setup line " + key);
    }
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("   " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
