/*
 * Checks the LTPL sideload job end to end: each test schedules SideloadLtplService under JOB_ID,
 * runs it, then compares the card trace and the notifications posted. setUp resets the card stub,
 * makes commands starting 00A40400 answer 9000 and turns developer options on. With these defaults
 * the job selects ISDR on SIM1, sends STORE_DATA and closes the channel. Tests vary the card's
 * answer, the OS version property, developer options and the subscriptions present.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import com.google.euiccpixel.service.SideloadLtplService;
import com.google.euiccpixel.stubs.Card;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The LTPL sideload job. Nothing in the app schedules SideloadLtplService, so the test does the
 * host's part: it schedules the job and runs it as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
public class SideloadLtplJobTest {
  private static final int JOB_ID = 1000;
  /**
   * The AID selected on SIM1; its 16 bytes appear in the trace after the length byte 10.
   */
  private static final String ISDR = "A0000005591010FFFFFFFF8900000100";
  /** apdu/install_ts48_0WX.apdu, the asset of the default OS version SN300_A3_00305758. */
  private static final String STORE_DATA =
      "80E2910018BF3615BF25125A0A98001032547698103214920454533438";

  @Before
  public void setUp() {
    Card.reset();
    Card.answer("00A40400", "9000");
    Settings.Global.putInt(Host.context().getContentResolver(),
        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
  }

  private static void runLtplJob() throws Exception {
    // An override deadline of 0 makes the job due at once, so Host.runJob can run it.
    Host.context().getSystemService(JobScheduler.class).schedule(
        new JobInfo.Builder(JOB_ID, new ComponentName(Host.context(), SideloadLtplService.class))
            .setOverrideDeadline(0)
            .build());
    Host.runJob(JOB_ID);
  }

  @Test
  public void assetOfTheOsVersionRunsOnSim1AndPostsInstalled() throws Exception {
    // Commands starting 80E291 get 9000, so the store data succeeds.
    Card.answer("80E291", "9000");

    runLtplJob();

    // The channel is closed after the store data, just as in the card-error test.
    assertEquals(Arrays.asList("SIM1 00A4040010" + ISDR, "SIM1 " + STORE_DATA, "SIM1 CLOSE"),
        Card.trace());
    assertEquals(Arrays.asList(
        "Test profile installed | The test profile was installed on the eSIM."),
        Host.notifications());
  }

  @Test
  public void cardErrorPostsFailedWithTheStatus() throws Exception {
    // 6A80 answers the store data, and the failure notification carries the status in lower case.
    Card.answer("80E291", "6A80");

    runLtplJob();

    assertEquals(Arrays.asList("SIM1 00A4040010" + ISDR, "SIM1 " + STORE_DATA, "SIM1 CLOSE"),
        Card.trace());
    List<String> posted = Host.notifications();
    assertEquals(1, posted.size());
    assertTrue(posted.get(0), posted.get(0).startsWith("Test profile not installed | "));
    assertTrue(posted.get(0), posted.get(0).contains("6a80"));
  }

  @Test
  public void osVersionWithoutAssetFailsWithoutTouchingTheCard() throws Exception {
    // 413132 decodes to A12, and no apdu/install_ts48 asset carries that tag.
    ShadowSystemProperties.override("persist.vendor.se.osversion", "SN300_A3_00413132");

    // No asset matches, so the job fails before touching the card and posts a single failure.
    runLtplJob();

    assertEquals(Arrays.asList(), Card.trace());
    assertEquals(1, Host.notifications().size());
    assertTrue(Host.notifications().get(0).startsWith("Test profile not installed | "));
  }

  @Test
  public void developerOptionsOffSendsNothing() throws Exception {
    Settings.Global.putInt(Host.context().getContentResolver(),
        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

    // With developer options off, the job neither touches the card nor posts anything.
    runLtplJob();

    assertEquals(Arrays.asList(), Card.trace());
    assertEquals(Arrays.asList(), Host.notifications());
  }

  @Test
  public void presentTestProfileSkipsTheInstall() throws Exception {
    // A testing-class subscription is already present, so the job reports installed without
    // sending any command.
    shadowOf(Host.context().getSystemService(SubscriptionManager.class))
        .setAvailableSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
            .setIccId("89000123456789012341")
            .setProfileClass(SubscriptionManager.PROFILE_CLASS_TESTING)
            .buildSubscriptionInfo());

    runLtplJob();

    assertEquals(Arrays.asList(), Card.trace());
    assertEquals(Arrays.asList(
        "Test profile installed | The test profile was installed on the eSIM."),
        Host.notifications());
  }
}
