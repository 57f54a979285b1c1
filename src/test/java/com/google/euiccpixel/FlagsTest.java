/*
 * Checks how flag values reach the app's OtaFlags reader: the built-in default, then a value
 * pushed by an override broadcast, then a Phenotype configuration snapshot committed by the
 * scheduled commit task. Tests share the Robolectric application and the package's Phenotype
 * snapshot, so the snapshot is cleared after each test. runScheduledCommitTask runs the commit
 * service that the app started and reads the service's result from the log. Other tests cover a
 * broadcast whose action the receiver drops, the hashed device list that gates a secret code, and
 * a device group whose minimum an override does not replace.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import app.config.Configuration;
import app.config.Configurations;
import app.config.Flag;

import com.google.android.flib.phenotype.receivers.OverrideReceiver;
import com.google.android.flib.phenotype.services.PhenotypeExperimentCommitService;
import com.google.android.gms.phenotype.Phenotype;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Flags: defaults, override broadcasts and Phenotype commits, as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class FlagsTest {
  /**
   * Carries flag values as extras keyed by flag name; with no component and no data, Host.deliver
   * sends it as an ordinary broadcast.
   */
  private static final String OVERRIDE = "com.google.euiccpixel.OVERRIDE_EXPERIMENT";

  @After
  public void clearSnapshot() {
    // The snapshot is set per package through a static call, so without this reset a committed
    // snapshot could reach the next test's commit run.
    Phenotype.setConfigurationSnapshot(Host.context().getPackageName(), null);
  }

  @Test
  public void overrideThenCommitChangeWhatOtaFlagsReturns() throws Exception {
    // With no override or commit yet, the reader returns the default GGL.
    assertEquals("GGL", OtaApplication.get().getOtaFlags().getDefaultOwnerId());

    // Host.deliver idles the main looper after sending, so the override is in place before the
    // next read.
    Host.deliver(new Intent(OVERRIDE).putExtra("Ota__default_owner_id", "OVR"));
    assertEquals("OVR", OtaApplication.get().getOtaFlags().getDefaultOwnerId());

    // The snapshot holds a string flag and a numeric one, so the commit is shown both replacing an
    // override and setting a value that had none.
    Flag owner = new Flag("Ota__default_owner_id", 0, false, 0, "PHX", null, 4, 0);
    Flag retries = new Flag("Ota__ota_max_retry_count", 7, false, 0, null, null, 1, 0);
    Phenotype.setConfigurationSnapshot(Host.context().getPackageName(),
        new Configurations("snapshot", "server-token", new Configuration[] {
            new Configuration(1, new Flag[] {owner, retries}, new String[0])}, false, null, 0));
    // The commit task reports 0 with a snapshot present; without one it reports 1, as
    // commitWithoutSnapshotIsRescheduledAndChangesNothing checks.
    assertEquals(0, runScheduledCommitTask());

    // The committed PHX replaces the earlier override OVR, so a commit outranks an override.
    assertEquals("PHX", OtaApplication.get().getOtaFlags().getDefaultOwnerId());
    assertEquals(7, OtaApplication.get().getOtaFlags().getOtaMaxRetryCount());
  }

  @Test
  public void overrideWithAnotherActionIsDropped() {
    // Aimed at OverrideReceiver by class, the intent reaches the receiver despite its other
    // action, so the receiver itself must check the action and ignore the extras.
    Host.deliver(new Intent("com.google.euiccpixel.OTHER")
        .setClass(Host.context(), OverrideReceiver.class)
        .putExtra("Ota__default_owner_id", "OVR"));

    assertEquals("GGL", OtaApplication.get().getOtaFlags().getDefaultOwnerId());
  }

  @Test
  public void commitWithoutSnapshotIsRescheduledAndChangesNothing() throws Exception {
    Host.deliver(new Intent(OVERRIDE).putExtra("Ota__default_owner_id", "OVR"));

    // With no snapshot the task returns 1, and the override stays in force.
    assertEquals(1, runScheduledCommitTask());
    assertEquals("OVR", OtaApplication.get().getOtaFlags().getDefaultOwnerId());
  }

  @Test
  public void thalesListDecidesWhetherTheSecretCodeActs() throws Exception {
    // The code travels as data, so Host.deliver resolves the receivers through the package
    // manager's data filters instead of a plain broadcast.
    Intent code = new Intent("android.provider.Telephony.SECRET_CODE",
        Uri.parse("android_secret_code://8748"));
    JobScheduler jobs = Host.context().getSystemService(JobScheduler.class);

    Host.deliver(code);
    // Job 10 is the job this code schedules; it stays absent while this device's hash is missing
    // from the list.
    assertNull(jobs.getPendingJob(10));

    // Host.deviceHash gives this device's entry in the hashed lists, so the override adds the
    // device to the list.
    Host.deliver(new Intent(OVERRIDE).putExtra("thales_supported_devices", Host.deviceHash()));
    Host.deliver(code);
    assertNotNull(jobs.getPendingJob(10));
  }

  @Test
  public void gen23AndGen24KeepTheirOwnMdkMinimum() throws Exception {
    Host.deliver(new Intent(OVERRIDE).putExtra("gen23_devices", Host.deviceHash())
        .putExtra("Ota__min_mdk_rc_num", 9));

    // Although the override sets the minimum to 9, a device in the gen23 list still gets 4.
    assertEquals(4, OtaApplication.get().getOtaFlags().getMinMdkRcNumber());
  }

  /** Runs the commit task that the app scheduled at start; returns its GCM result. */
  private static int runScheduledCommitTask() throws Exception {
    // getNextStartedService removes the intent it returns, so this takes the first service the app
    // started; the class check fails fast if a different service heads the queue.
    Intent task = shadowOf(OtaApplication.get()).getNextStartedService();
    assertEquals(PhenotypeExperimentCommitService.class.getName(),
        task.getComponent().getClassName());
    // Flags 0 and start id 1; the task's result is known only from its log line, polled below.
    Robolectric.buildService(PhenotypeExperimentCommitService.class, task)
        .create().startCommand(0, 1);
    // Polls the GcmTaskService log every 10 ms for up to 10 seconds.
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GcmTaskService")) {
        if (item.msg.startsWith("Task PhenotypeExpCommitSvc ended with result ")) {
          // Idles the main looper so work posted as the task ends is done before the caller reads
          // flags.
          Host.idle();
          // The result is the last space-separated word: "Task PhenotypeExpCommitSvc ended with
          // result 0" gives 0.
          return Integer.parseInt(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("The commit task did not end");
  }
}
