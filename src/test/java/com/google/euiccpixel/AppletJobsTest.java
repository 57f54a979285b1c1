/*
 * Drives each job the way the platform would: receivers get intents through Host.deliver, pending
 * jobs are read from the JobScheduler, and Host.runJobs or Host.runJob executes them, adding "id
 * ClassName" entries to Host.jobsRun. Before a run, each test sets Card answers by command prefix
 * and sets flags by device hash. Afterwards it checks Card.trace, system properties, counters in
 * the "ota" shared preferences and log lines. setUp clears the Card, the updaters and the job
 * record and saves two static DevicesFlags constants, which tearDown writes back, so no state
 * crosses from one test to the next.
 */
package com.google.euiccpixel;

import static com.google.euiccpixel.Host.deviceHash;
import static com.google.euiccpixel.Host.flag;
import static com.google.euiccpixel.Host.tlv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;

import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.service.StartAccessRuleService;
import com.google.euiccpixel.service.StartAppletUpdateService;
import com.google.euiccpixel.service.StartOtaAppletService;
import com.google.euiccpixel.service.StartPreSetupWizardUpdateService;
import com.google.euiccpixel.stubs.Card;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The version-check, applet, access-rule and FeliCa jobs, from the receiver or scheduler that
 * starts each of them, on the card stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletJobsTest {
  private static final String LOCKED_BOOT = Intent.ACTION_LOCKED_BOOT_COMPLETED;
  // Thales eOS P22 ST54 DVT1.0, config 5.3; DKA RC04.
  private static final String P22_OS = "060A2B060104012A026E01030607D0023F15460110";
  private static final String P22_CONFIG = "443135363737303441";
  private static final String DKA_RC04 = "0102000100";
  // Thales eOS P23 ST54L PROTO1.0: cert type 23.
  private static final String P23_OS = "060A2B060104012A026E01030607D0026A159B0100";
  // A gen24 config whose FeliCa SD tag needs the patch.
  private static final String GEN24_CONFIG = "443136303938353741";
  /**
   * Answered 6A82 and then 9000 in the mini-applet tests, so the applet reads as missing at its
   * first select and present after the script line has gone out.
   */
  private static final String SELECT_MINI_APPLET = "00A4040010D2760001180001FF34108389C002D201";
  /**
   * The single line of the mini-applet script file; sent() counts how often it reached eSE1.
   */
  private static final String MINI_APPLET_LINE = "80E60C0003AABBCC";

  /**
   * Script files go under Host.appLocation(folder), so the rule deletes each test's files when the
   * test ends.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Context context;
  /**
   * Holds the IS_USERDEBUG and HARDWARE_REVISION values read in setUp; tearDown writes them back
   * so a Host.setDeviceConstant change made by one test does not reach the next.
   */
  private final Object[] constants = new Object[2];

  @Before
  public void setUp() throws Exception {
    Card.reset();
    // Every command starting 00A40400 gets 9000 unless a test answers a longer prefix, as the
    // mini-applet select does with 6A82.
    Card.answer("00A40400", "9000");
    Host.resetUpdaters();
    Host.jobsRun.clear();
    context = Host.context();
    constants[0] = ReflectionHelpers.getStaticField(DevicesFlags.class, "IS_USERDEBUG");
    constants[1] = ReflectionHelpers.getStaticField(DevicesFlags.class, "HARDWARE_REVISION");
  }

  @After
  public void tearDown() throws Exception {
    Host.setDeviceConstant("IS_USERDEBUG", constants[0]);
    Host.setDeviceConstant("HARDWARE_REVISION", constants[1]);
  }

  @Test
  public void lockedBootReadsTheThalesVersionsIntoThePropertiesAndInstallsNoApplet()
      throws Exception {
    flag("thales_supported_devices", deviceHash());
    Host.thalesCard(P22_OS, P22_CONFIG, DKA_RC04);

    Host.deliver(new Intent(LOCKED_BOOT));
    // Job 8 is read while it is still pending, before runJobs takes it off the scheduler.
    JobInfo applet = scheduler().getPendingJob(8);
    assertNotNull(scheduler().getPendingJob(7));
    assertTrue(applet.isRequireBatteryNotLow());
    Host.runJobs(5);

    // Job 7 runs before job 8, and the boot schedules no other job.
    assertEquals("[7 StartVersionCheckService, 8 StartAppletUpdateService]",
        Host.jobsRun.toString());
    // The OS version property joins the OS string, eight zeros and the config string with commas.
    assertEquals(P22_OS + ",00000000," + P22_CONFIG,
        SystemProperties.get("persist.vendor.se.osversion"));
    assertEquals(DKA_RC04, SystemProperties.get("persist.vendor.se.dkaversion"));
    assertTrue(logged("P22_ST54_DVT1.0"));
    assertTrue(logged("DKA_1_2_BUILD_001_RC04_DEFAULT"));
    // A Thales applet is only installed by the OS update, with its versions: the job sends only
    // the version reads.
    for (String apdu : Card.trace()) {
      // Each card command must be a select starting 00A404, one of the three 80CA00F reads ending
      // FE, FD or FC, the 80CA008000 read, or a close on eSE1; any install command would fail this
      // match.
      assertTrue(apdu, apdu.matches("eSE1 (00A404.*|80CA00F[EDC]00|80CA008000|CLOSE)"));
    }
  }

  @Test
  public void gdMiniAppletMissingAtBootIsInstalledFromItsScriptOnce() throws Exception {
    gdGen20PvtDevice();
    writeMiniAppletScript();
    // Not selectable until the script has run.
    Card.answers(SELECT_MINI_APPLET, "6A82", "9000");

    // The first boot finds the applet missing, runs the script and records the applet in
    // persist.vendor.se.osapresent.
    Host.deliver(new Intent(LOCKED_BOOT));
    Host.runJobs(5);

    assertEquals("[7 StartVersionCheckService, 8 StartAppletUpdateService]",
        Host.jobsRun.toString());
    // The trace holds the version read whose BF31 answer gdGen20PvtDevice sets.
    assertTrue(Card.trace().contains("eSE1 80CA00FE02DF31"));
    assertEquals(1, sent(MINI_APPLET_LINE));
    assertEquals("1", SystemProperties.get("persist.vendor.se.osapresent"));

    // At the next boot the recorded applet sends nothing.
    Host.deliver(new Intent(LOCKED_BOOT));
    Host.runJobs(5);
    // Two boots that each run jobs 7 and 8 give four entries, and the script-line count staying at
    // 1 shows that the second run of job 8 sent nothing.
    assertEquals(4, Host.jobsRun.size());
    assertEquals(1, sent(MINI_APPLET_LINE));
  }

  @Test
  public void lockedBootSchedulesEachJobUnderItsOwnConditions() throws Exception {
    // A device on neither list gets no version check, and a pending job 8 keeps its place.
    PersistableBundle mine = new PersistableBundle();
    mine.putString("APPLET_UPDATE_TRIGGER_ACTION", "earlier");
    // This job 8 carries its own trigger extra. After the boot the extra still reads "earlier", so
    // the receiver left the pending job as it was instead of replacing it.
    scheduler().schedule(new JobInfo.Builder(8,
        new ComponentName(context, StartAppletUpdateService.class)).setExtras(mine).build());
    Host.deliver(new Intent(LOCKED_BOOT));
    assertNull(scheduler().getPendingJob(7));
    assertEquals("earlier",
        scheduler().getPendingJob(8).getExtras().getString("APPLET_UPDATE_TRIGGER_ACTION"));

    // schedule_applet_updates off: the version check only; the battery flag reaches job 8.
    scheduler().cancelAll();
    flag("thales_supported_devices", deviceHash());
    flag("Ota__schedule_applet_updates", "false");
    Host.deliver(new Intent(LOCKED_BOOT));
    assertEquals(LOCKED_BOOT,
        scheduler().getPendingJob(7).getExtras().getString("VERSION_CHECK_TRIGGER_ACTION"));
    assertNull(scheduler().getPendingJob(8));
    flag("Ota__schedule_applet_updates", "true");
    // With applet updates turned back on, job 8 is scheduled again, now without the battery
    // requirement seen in the first test.
    flag("Ota__should_check_battery_status_before_upgrade", "false");
    Host.deliver(new Intent(LOCKED_BOOT));
    assertFalse(scheduler().getPendingJob(8).isRequireBatteryNotLow());

    // A device without OMAPI gets neither.
    scheduler().cancelAll();
    ShadowBuild.setDevice("walleye");
    flag("thales_supported_devices", deviceHash());
    Host.deliver(new Intent(LOCKED_BOOT));
    assertTrue(scheduler().getAllPendingJobs().isEmpty());
  }

  @Test
  public void jobsOfANonSystemUserEndAtOnce() throws Exception {
    flag("thales_supported_devices", deviceHash());
    Host.thalesCard(P22_OS, P22_CONFIG, DKA_RC04);
    // Only the user check differs from the first test; the card answers are set up so that any job
    // that did run would reach the card.
    shadowOf(context.getSystemService(UserManager.class)).setIsSystemUser(false);

    Host.deliver(new Intent(LOCKED_BOOT));
    // Each delivered job gets its own id through the job_id string extra: 20, 21 and 22.
    int id = 20;
    for (Class<?> job : Arrays.asList(StartAccessRuleService.class,
        StartPreSetupWizardUpdateService.class, StartOtaAppletService.class)) {
      Host.deliver(new Intent().setClass(context, job).putExtra("job_id", "" + id++));
    }
    Host.runJobs(10);

    // Jobs 7 and 8 from the boot plus the three delivered jobs make 5; all of them ran and ended
    // without a single card command or counter change.
    assertEquals(5, Host.jobsRun.size());
    assertEquals(Collections.emptyList(), Card.trace());
    assertEquals(0, context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("ota_applet_counter", 0));
  }

  @Test
  public void exhaustedOtaRetriesScheduleTheAppletJobThatInstallsTheMiniApplet()
      throws Exception {
    gdGen20PvtDevice();
    writeMiniAppletScript();
    Card.answers(SELECT_MINI_APPLET, "6A82", "9000");
    flag("Ota__ota_applet_minimum_latency_millis", "60000");
    // An ota_counter of 3 is the used-up retry count this test starts from, so job 3 only
    // schedules job 16.
    context.getSharedPreferences("ota", Context.MODE_PRIVATE).edit().putInt("ota_counter", 3).commit();

    Host.deliver(new Intent().setClassName(context, "com.google.euiccpixel.service.StartOtaService")
        .putExtra("job_id", "3").putExtra("OTA_TRIGGER_ACTION", "boot"));
    Host.runJob(3);
    JobInfo applet = scheduler().getPendingJob(16);
    // The minimum latency is the 60000 set by the flag above.
    assertEquals(60000, applet.getMinLatencyMillis());
    assertEquals(120000, applet.getInitialBackoffMillis());
    assertEquals(JobInfo.BACKOFF_POLICY_LINEAR, applet.getBackoffPolicy());
    assertTrue(applet.isRequireBatteryNotLow());
    // Job 16 then runs the mini-applet script and adds one to ota_applet_counter.
    Host.runJob(16);

    assertEquals("[3 StartOtaService, 16 StartOtaAppletService]", Host.jobsRun.toString());
    assertEquals(1, sent(MINI_APPLET_LINE));
    assertEquals("1", SystemProperties.get("persist.vendor.se.osapresent"));
    assertEquals(1, context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("ota_applet_counter", 0));
  }

  @Test
  public void anAppletJobForIdleTimeIsScheduledWithoutBackoff() throws Exception {
    gdGen20PvtDevice();
    flag("Ota__should_applet_update_during_idle", "true");
    // This starts from the same counter as above, so job 3 goes straight to scheduling job 16,
    // this time with the idle flag on.
    context.getSharedPreferences("ota", Context.MODE_PRIVATE).edit().putInt("ota_counter", 3).commit();

    Host.deliver(new Intent().setClassName(context, "com.google.euiccpixel.service.StartOtaService")
        .putExtra("job_id", "3").putExtra("OTA_TRIGGER_ACTION", "boot"));
    Host.runJob(3);

    assertTrue(scheduler().getPendingJob(16).isRequireDeviceIdle());
  }

  @Test
  public void appletJobCountsOnlyTheAttemptsThatRun() throws Exception {
    gdGen20PvtDevice();
    writeMiniAppletScript();
    // Here the select always answers 6A82, so every attempt finds the applet missing.
    Card.answer(SELECT_MINI_APPLET, "6A82");
    flag("Ota__ota_applet_max_reschedule_count", "2");

    // A CAT profile operation defers the job without using an attempt.
    ShadowSystemProperties.override("vendor.modem.cat_profile_ongoing_1", "true");
    // The deferred run asks for a reschedule but sends no script line and leaves the counter at 0.
    assertTrue(runAppletService().getIsRescheduleNeeded());
    assertEquals(0, sent(MINI_APPLET_LINE));
    assertEquals(0, context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("ota_applet_counter", 0));
    ShadowSystemProperties.override("vendor.modem.cat_profile_ongoing_1", "false");

    // A failed applet update is retried below the maximum, not at it.
    context.getSharedPreferences("ota", Context.MODE_PRIVATE).edit().putInt("applet_update_progress", 2).commit();
    // Traced: the first run makes the counter 1, below the maximum of 2, so it asks to be
    // rescheduled; the second makes it 2, at the maximum, so it does not.
    assertTrue(runAppletService().getIsRescheduleNeeded());
    assertFalse(runAppletService().getIsRescheduleNeeded());
    assertEquals(2, context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("ota_applet_counter", 0));
    int sent = sent(MINI_APPLET_LINE);
    assertTrue(sent > 0);

    // Past the maximum the job ends before the card is touched.
    ShadowJobService third = runAppletService();
    assertTrue(third.getIsJobFinished());
    assertFalse(third.getIsRescheduleNeeded());
    assertEquals(sent, sent(MINI_APPLET_LINE));
    assertEquals(2, context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("ota_applet_counter", 0));
  }

  @Test
  public void bootBeforeSetupPatchesTheFelicaSdFromItsScriptAndRecordsIt() throws Exception {
    flag("thales_supported_devices", deviceHash());
    // The device is on both the Thales and gen24 lists, and the card reports the gen24 config.
    flag("gen24_devices", deviceHash());
    Host.thalesCard(P22_OS, GEN24_CONFIG, DKA_RC04);
    // The FeliCa patch script has two lines; the second is a header and length with no data.
    Files.write(new File(Host.appLocation(folder), "Felica_Tag_66_Changer.apdu").toPath(),
        Arrays.asList("80E2900003F1F2F3", "80CA9F7F00"));
    // The tags differ from the expected ones until the patch has run.
    String amsd = OtaApplication.get().getOtaFlags().getExpectedFelicaAmsd();
    String sd = OtaApplication.get().getOtaFlags().getExpectedFelicaSd();
    Card.answers("80CA0066", "66009000", amsd + "9000", sd + "9000", sd + "9000");
    Card.answer("80CA9F7F", "9000");
    // With DEVICE_PROVISIONED at 0, the boot schedules job 6, the pre-setup update, which is the
    // only job run here.
    Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);

    Host.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Host.runJob(6);

    assertEquals("[6 StartPreSetupWizardUpdateService]", Host.jobsRun.toString());
    assertTrue(Card.trace().contains("eSE1 80E2900003F1F2F3"));
    // A line of header and length alone goes to the card as it stands.
    assertTrue(Card.trace().toString(), Card.trace().contains("eSE1 80CA9F7F00"));
    // The patch is recorded in persist.vendor.se.felica_sd_patched, and the OS version property is
    // written with the gen24 config.
    assertEquals("true", SystemProperties.get("persist.vendor.se.felica_sd_patched"));
    assertEquals(P22_OS + ",00000000," + GEN24_CONFIG,
        SystemProperties.get("persist.vendor.se.osversion"));
  }

  @Test
  public void accessRuleJobWritesTheMissingRulesForTheVersionsReadAtBoot() throws Exception {
    flag("thales_supported_devices", deviceHash());
    // The P23 OS string is paired with the P22 config; the rule file name 23.ar matches the cert
    // type 23 noted for P23_OS.
    Host.thalesCard(P23_OS, P22_CONFIG, DKA_RC04);
    Card.answer("80CAFF40", "FF40009000");
    Files.write(new File(Host.appLocation(folder), "23.ar").toPath(),
        Collections.singletonList("80E2900003A1B2C3"));
    // The debug build, the EVT1.0 revision and the NFC feature are all set before the boot, so
    // both the boot jobs and the access-rule job run under them.
    Host.setDebugBuild(true);
    Host.setDeviceConstant("HARDWARE_REVISION", "EVT1.0");
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);

    Host.deliver(new Intent(LOCKED_BOOT));
    // The boot jobs run first so the versions they read are there when job 30 runs.
    Host.runJobs(5);
    Host.deliver(new Intent().setClass(context, StartAccessRuleService.class)
        .putExtra("job_id", "30"));
    Host.runJobs(1);

    // Entries 0 and 1 are jobs 7 and 8 from the boot, so index 2 is the access-rule job.
    assertEquals("30 StartAccessRuleService", Host.jobsRun.get(2));
    assertTrue(Card.trace().toString(), Card.trace().contains("eSE1 80E2900003A1B2C3"));
    assertTrue(Card.trace().contains("eSE1 RESET"));
  }

  /**
   * Runs job 16 directly through Host.runJobService with a test trigger and returns its
   * ShadowJobService, so callers can read whether it finished and whether it asked for a
   * reschedule.
   */
  private ShadowJobService runAppletService() throws Exception {
    PersistableBundle extras = new PersistableBundle();
    extras.putString("OTA_TRIGGER_ACTION", "test");
    return Host.runJobService(StartOtaAppletService.class, 16, extras);
  }

  /**
   * Marks the device as G&D and gen20 at revision PVT1.0, answers the version read with a BF31 TLV
   * built by Host.tlv, and answers every 80E6 command with 9000.
   */
  private void gdGen20PvtDevice() throws Exception {
    flag("gd_supported_devices", deviceHash());
    flag("gen20_devices", deviceHash());
    Host.setDeviceConstant("HARDWARE_REVISION", "PVT1.0");
    Card.answer("80CA00FE02DF31",
        tlv("BF31", tlv("B1", "00020000") + tlv("B2", "00000001") + tlv("B3", "00010008"))
            + "9000");
    Card.answer("80E6", "9000");
  }

  /**
   * Writes the one-line mini-applet script under the app location, using the file name the applet
   * job reads.
   */
  private void writeMiniAppletScript() throws Exception {
    Files.write(new File(Host.appLocation(folder), "P20_Mini-Applet_dsem.apdu").toPath(),
        Collections.singletonList(MINI_APPLET_LINE));
  }

  private JobScheduler scheduler() {
    return context.getSystemService(JobScheduler.class);
  }

  /**
   * Counts only eSE1 entries that match the whole command exactly, so each repeat of the line adds
   * one.
   */
  private static int sent(String apdu) {
    return Collections.frequency(Card.trace(), "eSE1 " + apdu);
  }

  /**
   * True when any captured log message holds the text, whatever its tag.
   */
  private static boolean logged(String text) {
    return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
  }
}
