/*
 * Drives the recovery jobs through the broadcasts and job intents that start them, with the card
 * stub answering commands and recording a trace. Each test checks the jobs run, the card trace,
 * system properties, counters kept in the "ota" preferences or OtaPrefs, and notifications. setUp
 * resets the card, clears the job log and nulls four singletons, so no state leaks between tests.
 * Counters persist across deliveries within one test, which is how the maximum-count rules are
 * exercised.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.telephony.UiccSlotInfo;

import com.google.euiccpixel.config.SimSlotMapping;
import com.google.euiccpixel.logging.LogHelper;
import com.google.euiccpixel.ota.OtaNotificationManager;
import com.google.euiccpixel.ota.OtaUpdaterThales;
import com.google.euiccpixel.receiver.OtaRedirectReceiver;
import com.google.euiccpixel.service.EsimGcRecoveryService;
import com.google.euiccpixel.service.EuiccRecoverService;
import com.google.euiccpixel.storage.OtaPrefs;
import com.google.euiccpixel.stubs.Card;
import com.google.euiccpixel.ui.HelpCenterActivity;
import com.google.euiccpixel.ui.OtaActivity;

import euicc.metrics.EuiccMetricsRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The SIM slot, eSE and eSIM recovery jobs, the OTA redirect and the OTA info broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryJobsTest {
  private static final String SLOT_CHANGED = "android.telephony.action.SIM_SLOT_STATUS_CHANGED";
  /**
   * The first test sets this to TRUE and expects the check job to rewrite it to FALSE.
   */
  private static final String PSIM_PROP = "vendor.modem.psim_voltage_not_supported";
  // Listed in SimSlotMapping as written: eSIM in slot 0, pSIM in slot 1.
  private static final String DEVICE = "2FvB+6a4dXsVy4XqwkwHY7Y69iw";

  @Before
  public void setUp() {
    Card.reset();
    // Answers are keyed by command prefix; every test needs commands starting 00A40400 to get
    // 9000.
    Card.answer("00A40400", "9000");
    Host.jobsRun.clear();
    ShadowBuild.setDevice(DEVICE);
    // Nulled so each singleton is rebuilt against the device and flags this test sets.
    ReflectionHelpers.setStaticField(SimSlotMapping.class, "sInstance", null);
    ReflectionHelpers.setStaticField(OtaNotificationManager.class, "sInstance", null);
    ReflectionHelpers.setStaticField(OtaUpdaterThales.class, "sInstance", null);
    ReflectionHelpers.setStaticField(LogHelper.class, "mInstance", null);
    // A Pixel has NFC.
    shadowOf(Host.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
  }

  @Test
  public void absentPsimPostsTheHelpNotificationUntilTheSlotIsPresent() throws Exception {
    ShadowSystemProperties.override(PSIM_PROP, "TRUE");
    // Slot 0 holds an active eSIM; slot 1 an inactive removable card in the absent state, with
    // index -1.
    Card.slots(Card.slot(true, true, 0),
        Card.slot(false, false, -1, UiccSlotInfo.CARD_STATE_INFO_ABSENT));

    Host.deliver(new Intent(SLOT_CHANGED));
    Host.runJobs(3);

    assertEquals("[9 PsimVoltageCheckService]", Host.jobsRun.toString());
    // Notification id 2 is the help notification, and its tap opens HelpCenterActivity.
    Intent help = shadowOf(notifications().getNotification(2).contentIntent).getSavedIntent();
    assertEquals(new ComponentName(Host.context(), HelpCenterActivity.class), help.getComponent());
    assertEquals("FALSE", SystemProperties.get(PSIM_PROP));
    assertEquals("11", OtaPrefs.getPsimSupportStatus(Host.context()));

    // Second round: the removable card is now present and active, so the same job removes
    // notification 2.
    ShadowSystemProperties.override(PSIM_PROP, "TRUE");
    Card.slots(Card.slot(true, true, 0), Card.slot(false, true, 1));
    Host.deliver(new Intent(SLOT_CHANGED));
    Host.runJobs(3);

    assertNull(notifications().getNotification(2));
  }

  @Test
  public void euiccInErrorIsResetThroughTheEse() throws Exception {
    // With this flag on and the eSIM in the error state, the slot job also runs
    // EuiccRecoverService as job 5.
    Host.flag("Ota__should_recover_card_state_error", "true");
    Card.slots(Card.slot(true, true, 0, UiccSlotInfo.CARD_STATE_INFO_ERROR),
        Card.slot(false, true, 1));

    Host.deliver(new Intent(SLOT_CHANGED));
    Host.runJobs(3);

    assertEquals("[9 PsimVoltageCheckService, 5 EuiccRecoverService]", Host.jobsRun.toString());
    // The reset goes to the eSE1 reader, the reset property is set to needed and one attempt is
    // counted.
    assertEquals("[eSE1 RESET]", Card.trace().toString());
    assertEquals("needed", SystemProperties.get("persist.vendor.se.reset"));
    assertEquals(1, OtaPrefs.getEuiccRecoveryCounter(Host.context()));
  }

  @Test
  public void euiccRecoveryHoldsBackForItsRules() throws Exception {
    Card.slots(Card.slot(true, true, 0, UiccSlotInfo.CARD_STATE_INFO_ERROR));
    // Another module is at work.
    ShadowSystemProperties.override("persist.vendor.modem.esim.reset", "processing");
    runEuiccRecovery();
    // A Japan SKU waits for the SE to ask for it.
    ShadowSystemProperties.override("persist.vendor.modem.esim.reset", "");
    ShadowBuild.setDevice("oriole");
    ShadowSystemProperties.override("ro.boot.hardware.sku", "GR1YH");
    runEuiccRecovery();
    assertEquals("[]", Card.trace().toString());
    // The third attempt resets; past the maximum count of 3 none does.
    ShadowBuild.setDevice(DEVICE);
    runEuiccRecovery();
    runEuiccRecovery();

    // Every run is counted, held back or not: four runs give 4, while the trace holds a single
    // reset.
    assertEquals(4, OtaPrefs.getEuiccRecoveryCounter(Host.context()));
    assertEquals("[eSE1 RESET]", Card.trace().toString());
  }

  /**
   * Starts EuiccRecoverService directly with job_id "4" as a string extra and runs job 4.
   */
  private static void runEuiccRecovery() throws Exception {
    Host.deliver(new Intent().setComponent(
        new ComponentName(Host.context(), EuiccRecoverService.class)).putExtra("job_id", "4"));
    Host.runJob(4);
  }

  @Test
  public void eseDownIsResetAndTheRecoveryCounted() throws Exception {
    // With the reset property at needed, the eSE1 down broadcast runs SERecoveryService as job 15.
    ShadowSystemProperties.override("persist.vendor.se.reset", "needed");
    Intent seDown = new Intent("android.se.omapi.action.SECURE_ELEMENT_STATE_CHANGED")
        .putExtra("android.se.omapi.extra.READER_STATE", false)
        .putExtra("android.se.omapi.extra.READER_NAME", "eSE1");

    Host.deliver(seDown);
    Host.runJobs(3);

    assertEquals("[15 SERecoveryService]", Host.jobsRun.toString());
    assertEquals("[eSE1 RESET]", Card.trace().toString());
    // The property still asks for recovery, so the attempt counts as failed.
    assertEquals(1, Host.context().getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("se_recovery_counter", 0));
    // The first recorded recovery info is not enabled, matching the failed attempt.
    assertFalse(EuiccMetricsRecorder.getInstance(Host.context()).getRecoveryInfos().get(0).enabled);

    // Past the maximum count no job is scheduled.
    Host.context().getSharedPreferences("ota", Context.MODE_PRIVATE).edit().putInt("se_recovery_counter", 4).commit();
    // With the counter at 4 the same broadcast runs nothing, so the job log keeps its one entry.
    Host.deliver(seDown);
    Host.runJobs(3);
    assertEquals(1, Host.jobsRun.size());
  }

  @Test
  public void esimGcRecoveryAuditsTheIsdUpToItsMaxCount() throws Exception {
    // Any command starting 80CA gets 9000.
    Card.answer("80CA", "9000");
    Intent job = new Intent().putExtra("job_id", "16")
        .setComponent(new ComponentName(Host.context(), EsimGcRecoveryService.class));
    // Four deliveries of job 16; the counter stops at 3, and the runs send nine 80CA commands in
    // all, one of them 80CAFF2100.
    for (int i = 0; i < 4; i++) {
      Host.deliver(job);
      Host.runJobs(1);
    }

    assertEquals(3, Host.context().getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("esim_gc_recovery_counter", 0));
    assertEquals(9, Card.trace().stream().filter(apdu -> apdu.startsWith("eSE1 80CA")).count());
    assertTrue(Card.trace().contains("eSE1 80CAFF2100"));
  }

  @Test
  public void redirectOpensTheOtaScreen() {
    // Delivering the redirect broadcast alone starts OtaActivity; no job is run.
    Host.deliver(new Intent(Host.context(), OtaRedirectReceiver.class));

    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(new ComponentName(Host.context(), OtaActivity.class), started.getComponent());
  }

  @Test
  public void progressAndVersionAreReported() throws Exception {
    // Status 3 is written first so the progress toast reports it with its text.
    OtaApplication.get().getOtaUpdater().updateOtaStatus(3);
    Host.deliver(new Intent("com.android.euicc.telephony.GET_OTA_OS_UPDATE_PROGRESS"));
    assertEquals("OTA update progress: 3 (Update succeed)", ShadowToast.getTextOfLatestToast());

    // One answer per version tag; the expected log line joins the three values.
    Card.answer("80CA00FE", "FE020102" + "9000");
    Card.answer("80CA00FD", "FD0100" + "9000");
    Card.answer("80CA00FC", "FC0103" + "9000");
    Host.deliver(new Intent("com.android.euicc.telephony.GET_EUICC_VERSION"));
    String expected = "eSIM OS version number: [1]0102-00-03 (osVersion-binaryVersion-itlVersion)";
    // The version line appears asynchronously, so the log is polled every 10 ms for up to 10
    // seconds before the final check.
    long end = System.currentTimeMillis() + 10_000;
    while (ShadowLog.getLogsForTag("EuiccSupportPixel").stream()
        .noneMatch(item -> item.msg.equals(expected)) && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertTrue(ShadowLog.getLogsForTag("EuiccSupportPixel").stream()
        .anyMatch(item -> item.msg.equals(expected)));
  }

  private static ShadowNotificationManager notifications() {
    return shadowOf(Host.context().getSystemService(NotificationManager.class));
  }
}
