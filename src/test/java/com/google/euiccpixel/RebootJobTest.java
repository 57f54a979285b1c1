/*
 * Checks that the reboot broadcast to OtaRebootReceiver leads to exactly one job, RebootService
 * with id 1, and that this job asks PowerManager to reboot with the reason euicc_update.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import com.google.euiccpixel.receiver.OtaRebootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RebootJobTest {
  @Test
  public void rebootBroadcastRebootsWithItsReason() throws Exception {
    Host.deliver(new Intent(Host.context(), OtaRebootReceiver.class));
    Host.runJobs(5);

    assertEquals("[1 RebootService]", Host.jobsRun.toString());
    PowerManager power = Host.context().getSystemService(PowerManager.class);
    assertEquals("[euicc_update]", shadowOf(power).getRebootReasons().toString());
  }
}
