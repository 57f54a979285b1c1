/*
 * Checks the metrics job: collect and upload broadcasts each run job 11, MetricsService, which
 * Host.runJobs runs to its end. An upload writes one serialized EuiccPixelMetrics message under
 * files/clearcut, stores the upload time in SettingsStore under metrics_timer and clears the pSIM
 * status in OtaPrefs. Further tests cover the usage-reporting opt-out, the skipped second upload
 * within the interval, the boot receiver that waits out the rest of the interval before periodic
 * job 12, and the flag that turns all of it off. setUp clears the logging singletons and
 * SettingsStore, which would otherwise carry one test's records and timer into the next.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import app.nfc.SettingsStore;

import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.common.logging.nano.Euiccpixel$EuiccPixelMetrics;
import com.google.euiccpixel.logging.ClearcutLogManager;
import com.google.euiccpixel.logging.LogHelper;
import com.google.euiccpixel.receiver.MetricsReceiver;
import com.google.euiccpixel.storage.OtaPrefs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MetricsJobTest {
  /**
   * Collect only records; upload collects and then sends, so the first test sees no file after
   * collect alone.
   */
  private static final String COLLECT = "com.google.euiccpixel.COLLECT_METRICS_DATA";
  private static final String UPLOAD = "com.google.euiccpixel.COLLECT_AND_UPLOAD_METRICS_DATA";

  private Context context;

  @Before
  public void setUp() throws Exception {
    // The app's singletons outlive a test in Robolectric's class loader; each test starts afresh.
    for (Class<?> cls : new Class<?>[] {ClearcutLogManager.class, LogHelper.class}) {
      // mInstance is private, so reflection opens it; clearing it drops data an earlier test
      // recorded through LogHelper.
      java.lang.reflect.Field field = cls.getDeclaredField("mInstance");
      field.setAccessible(true);
      field.set(null, null);
    }
    // SettingsStore keeps its instance in a public static field, cleared here so the timer of an
    // earlier test is not read.
    SettingsStore.instance = null;
    // jobsRun is static in Host, so without clearing, the expected run lists would include earlier
    // tests' jobs.
    Host.jobsRun.clear();
    context = Host.context();
    // Turns metrics upload on for every test; metricsOffSchedulesNothing turns it off again.
    ClientExperimentManager.get()
        .applyOverride(new Intent().putExtra("Ota__support_metrics_upload", true));
  }

  private File[] uploads() {
    // Each upload leaves one file here; listFiles returns null when the folder does not exist,
    // which counts as no uploads.
    File[] files = new File(context.getFilesDir(), "clearcut/PIXEL_EUICCSUPPORT_ANDROID").listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  public void collectThenUploadLogsOneEventWithTheRecordedData() throws Exception {
    // Upload needs this opt-in property; optedOutUserUploadsNothing leaves it unset and nothing is
    // written.
    ShadowSystemProperties.override("debug.usagereporting.opted_in", "true");
    // The OS and DKA version properties come back in the event as euiccOsVersions and dkaVersion.
    ShadowSystemProperties.override("persist.vendor.se.osversion", "OS-54-7");
    ShadowSystemProperties.override("persist.vendor.se.dkaversion", "DKA-3");
    // One pSIM record goes in before collect and another before upload, so both must survive the
    // collect run to be sent.
    LogHelper.get(context).addPsimSupportStatus(true, false);
    LogHelper.get(context).addChipMode(OtaApplication.get().getOtaFlags().getDefaultChipId(), 2);

    Host.deliver(new Intent(COLLECT));
    // Runs at most three pending jobs; each action here leads to one run of job 11.
    Host.runJobs(3);
    assertEquals(0, uploads().length);
    LogHelper.get(context).addPsimSupportStatus(false, true);
    Host.deliver(new Intent(UPLOAD));
    Host.runJobs(3);

    // One run per action, recorded as "id SimpleName" by Host.runJob.
    assertEquals("[11 MetricsService, 11 MetricsService]", Host.jobsRun.toString());
    File[] uploads = uploads();
    assertEquals(1, uploads.length);
    Euiccpixel$EuiccPixelMetrics sent =
        Euiccpixel$EuiccPixelMetrics.parseFrom(Files.readAllBytes(uploads[0].toPath()));
    assertEquals("19195", sent.getEuiccPixelVersion());
    assertArrayEquals(new String[] {"OS-54-7"}, sent.euiccVersion.euiccOsVersions);
    assertEquals("DKA-3", sent.euiccVersion.getDkaVersion());
    assertEquals(2, sent.euiccVersion.getChipMode());
    // The two pSIM records are sent in the order they were added.
    assertEquals(2, sent.psimVoltageSupportNotifications.length);
    assertTrue(sent.psimVoltageSupportNotifications[0].getPsimPresentWithModemNotSupport());
    assertTrue(sent.psimVoltageSupportNotifications[1].getNotSupportNotifyToUser());
    // The upload time goes to the store that the boot receiver reads; the sent records are reset.
    long uploadedAt = SettingsStore.getInstance(context).getTimerValue("metrics_timer");
    // A one-minute tolerance allows for the time the jobs took.
    assertTrue(Math.abs(System.currentTimeMillis() - uploadedAt) < 60_000);
    // The sent pSIM records are cleared, leaving an empty string, so the next event starts without
    // them.
    assertEquals("", OtaPrefs.getPsimSupportStatus(context));

    // Within the minimal interval a second upload is skipped.
    Host.deliver(new Intent(UPLOAD));
    Host.runJobs(3);
    // Still one file: the stored upload time is within the interval, so this run writes nothing.
    assertEquals(1, uploads().length);
  }

  @Test
  public void optedOutUserUploadsNothing() throws Exception {
    LogHelper.get(context).addPsimSupportStatus(true, true);

    Host.deliver(new Intent(UPLOAD));
    Host.runJobs(3);

    // The job still runs once; only the upload inside it is skipped.
    assertEquals("[11 MetricsService]", Host.jobsRun.toString());
    assertEquals(0, uploads().length);
    // No upload time is stored; the store answers -1.
    assertEquals(-1, SettingsStore.getInstance(context).getTimerValue("metrics_timer"));
  }

  @Test
  public void bootSchedulesThePeriodicUploadAfterTheRestOfTheInterval() throws Exception {
    long interval = Duration.ofHours(24).toMillis();
    // Last upload 20 hours ago with a 24-hour interval: the first job should wait 24 - 20 = 4
    // hours, checked within a minute.
    long lastUpload = System.currentTimeMillis() - Duration.ofHours(20).toMillis();
    // Written straight to the store's preferences under the key the upload itself writes.
    SettingsStore.getInstance(context).prefs.edit().putLong("metrics_timer", lastUpload).commit();

    // Aimed at MetricsReceiver by class; without data, Host.deliver sends it as a broadcast.
    Host.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, MetricsReceiver.class));
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    JobInfo first = scheduler.getPendingJob(11);
    long delay = first.getMinLatencyMillis();
    assertTrue("delay " + delay, Math.abs(delay - Duration.ofHours(4).toMillis()) < 60_000);

    // Running job 11 schedules job 12 with the full interval and the collect-and-upload operation,
    // and writes no upload here.
    Host.runJob(11);
    JobInfo periodic = scheduler.getPendingJob(12);
    assertTrue(periodic.isPeriodic());
    assertEquals(interval, periodic.getIntervalMillis());
    assertEquals("op_collect_and_upload_metrics_data",
        periodic.getExtras().getString("METRICS_OPERATION"));
    assertEquals(0, uploads().length);
  }

  @Test
  public void metricsOffSchedulesNothing() throws Exception {
    ClientExperimentManager.get()
        .applyOverride(new Intent().putExtra("Ota__support_metrics_upload", false));

    // Each action goes to the receiver by class; none may schedule job 11 or create the clearcut
    // folder.
    for (String action : Arrays.asList(Intent.ACTION_BOOT_COMPLETED, COLLECT, UPLOAD)) {
      Host.deliver(new Intent(action).setClass(context, MetricsReceiver.class));
    }

    assertNull(context.getSystemService(JobScheduler.class).getPendingJob(11));
    assertFalse(new File(context.getFilesDir(), "clearcut").exists());
  }
}
