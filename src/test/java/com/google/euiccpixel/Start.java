package com.google.euiccpixel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.telephony.UiccSlotInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: does the host's part in Robolectric. It creates OtaApplication from the
 * manifest, delivers the intent given with -Daction, -Ddata, -Dcomponent and -Dextras (K=V,K=V),
 * runs the jobs that get scheduled and the main looper until idle, and prints what came of it.
 * -Dsetup names a file of lines:
 * prop.NAME=VALUE (a system property), flag.NAME=VALUE (a flag override),
 * phenotype.NAME=VALUE (the configuration Phenotype serves), setting.NAME=VALUE (Settings.Global),
 * card.PREFIX=RESPONSE[,NEXT...] (the card's answers), slots=KIND:STATE,... (the card's slots),
 * imageserver=FILE (the image server stand-in serves FILE), feature.NAME=true (a system feature),
 * build.DEVICE=... and build.TYPE=....
 * -Dstate=DIR keeps the app's data from one run to the next.
 * Left out of the default test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    // -Dstate=DIR keeps the app's data (preferences, files) from one run to the next.
    File state = new File(System.getProperty("state", ""));
    if (state.isDirectory()) {
      copy(state, Host.context().getDataDir());
    }
    String setup = System.getProperty("setup", "");
    if (!setup.isEmpty()) {
      Properties p = new Properties();
      p.load(new InputStreamReader(new FileInputStream(setup), StandardCharsets.UTF_8));
      for (String key : p.stringPropertyNames()) {
        apply(key, p.getProperty(key));
      }
    }

    Host.runStartedServices();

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
        intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
      }
    }
    System.out.println("== deliver " + intent);
    Activity activity = Host.deliver(intent);
    Host.runJobs(Integer.parseInt(System.getProperty("jobs", "20")));

    System.out.println("== jobs run: " + Host.jobsRun);
    for (JobInfo job : Host.context().getSystemService(JobScheduler.class).getAllPendingJobs()) {
      System.out.println("== job pending: " + job.getId() + " " + job.getService().getShortClassName());
    }
    for (Notification n : shadowOf(Host.context().getSystemService(NotificationManager.class))
        .getAllNotifications()) {
      System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    if (ShadowToast.getTextOfLatestToast() != null) {
      System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
    }
    Activity shown = activity;
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (shown == null && started != null) {
      System.out.println("== activity started: " + started);
      shown = Host.deliver(started);
    }
    if (shown != null) {
      System.out.println("== screen " + shown.getClass().getSimpleName() + ":");
      printTexts(shown.getWindow().getDecorView());
    }
    for (String apdu : Card.trace()) {
      System.out.println("== card: " + apdu);
    }
    if (!state.getPath().isEmpty()) {
      copy(Host.context().getDataDir(), state);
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
        infos[i] = Card.slot(slots[i].startsWith("euicc"), state != 1, state != 1 ? i : -1, state);
      }
      Card.slots(infos);
    } else if (key.startsWith("feature.")) {
      shadowOf(Host.context().getPackageManager())
          .setSystemFeature(name, Boolean.parseBoolean(value));
    } else if (key.equals("build.DEVICE")) {
      ShadowBuild.setDevice(value);
    } else if (key.equals("build.TYPE")) {
      ShadowBuild.setType(value);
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
