/*
 * Checks the OPL sideload: a secret code sent with data reaches the receiver, which schedules job
 * 10, and dial runs that job to its end. The job selects the ISD-R on the active eSIM's reader,
 * sends one STORE DATA holding the code's asset, closes the channel and posts an installed or
 * failed notification. Card answers each command from the responses given to Card.answer and logs
 * each as "reader hex". setUp picks a device from the slot mapping, puts it on the hashed device
 * list and turns developer options on; the tests then vary the card's answers, the slots, the
 * build type, developer options and existing subscriptions.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import com.google.euiccpixel.config.SimSlotMapping;
import com.google.euiccpixel.ota.OtaNotificationManager;
import com.google.euiccpixel.stubs.Card;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The OPL sideload: a secret code schedules job 10, which installs the test profile's asset. */
@RunWith(RobolectricTestRunner.class)
public class OplSideloadJobTest {
  /**
   * 32 hex digits, 16 bytes, matching the 10 before it in the SELECT the trace expects.
   */
  private static final String ISDR = "A0000005591010FFFFFFFF8900000100";
  /**
   * As Host.notifications formats a notification: "title | text".
   */
  private static final String INSTALLED =
      "Test profile installed | The test profile was installed on the eSIM.";

  @Before
  public void setUp() throws Exception {
    // A device of the SIM slot mapping whose eSIM is slot 1, written as listed.
    ShadowBuild.setDevice("xvFwP5tnJ2FD+7sQJfbGWkvK0xU");
    // Both singletons could keep an earlier test's device or notifications, so they are dropped
    // after the device is set.
    ReflectionHelpers.setStaticField(SimSlotMapping.class, "sInstance", null);
    ReflectionHelpers.setStaticField(OtaNotificationManager.class, "sInstance", null);
    // Puts this device on the list that the secret code is checked against.
    Host.flag("thales_supported_devices", Host.deviceHash());
    // developerOptionsOffSendsNothing turns this back off to show the job needs it.
    Settings.Global.putInt(Host.context().getContentResolver(),
        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
  }

  /** The pSIM in slot 0, the active eUICC in slot 1 on logical slot 1: its reader is SIM2. */
  private static void card(String storeDataResponse) {
    // Clears earlier answers and the trace, so each pass of the first test starts with an empty
    // trace.
    Card.reset();
    Card.answer("00A40400", "9000");
    // Every STORE DATA starting 80E291 gets this answer: 9000 for success, or an error status.
    Card.answer("80E291", storeDataResponse);
    Card.slots(Card.slot(false, false, -1), Card.slot(true, true, 1));
  }

  private static void dial(String code) throws Exception {
    Host.deliver(new Intent("android.provider.Telephony.SECRET_CODE",
        Uri.parse("android_secret_code://" + code)));
    // Delivery only schedules job 10; running it here makes the trace and notifications final when
    // dial returns.
    Host.runJob(10);
  }

  @Test
  public void eachCodeSendsItsAssetToTheEsimAndPostsInstalled() throws Exception {
    // Each row is a code and the STORE DATA it must send; 8748 and 874800 send the same command.
    String[][] codes = {
        {"8748", "80E291001FBF361CBF25195A0A98001032547698103214920B5453343820563420435453"},
        {"874800", "80E291001FBF361CBF25195A0A98001032547698103214920B5453343820563420435453"},
        {"874801", "80E2910018BF3615BF25125A0A98109909002143658739920443525443"},
        {"874802", "80E291001BBF3618BF25155A0A98001032547698103214920754533438205635"}};
    for (String[] code : codes) {
      card("9000");
      // 874802 acts on debug builds only; the build type is read once, when DevicesFlags loads.
      boolean debug = Host.setDebugBuild(code[0].equals("874802"));
      try {
        dial(code[0]);
      } finally {
        Host.setDebugBuild(debug);
      }

      // The code is the assertion message, so a failure names the row.
      assertEquals(code[0], Arrays.asList("SIM2 00A4040010" + ISDR, "SIM2 " + code[1],
          "SIM2 CLOSE"), Card.trace());
      // Notifications are not cleared between passes, yet each pass expects exactly one, so each
      // pass's notification replaces the last.
      assertEquals(code[0], Arrays.asList(INSTALLED), Host.notifications());
    }
  }

  @Test
  public void cardErrorPostsFailed() throws Exception {
    // The card refuses the STORE DATA with an error status.
    card("6A80");

    dial("8748");

    // SELECT, STORE DATA and CLOSE are all still sent: the refusal does not skip the close.
    assertEquals(3, Card.trace().size());
    List<String> posted = Host.notifications();
    assertEquals(1, posted.size());
    assertTrue(posted.get(0), posted.get(0).startsWith("Test profile not installed | "));
  }

  @Test
  public void withoutAnActiveEsimNothingIsSentAndFailedSaysWhy() throws Exception {
    card("9000");
    // The pSIM in slot 0 is now the active one and the eUICC in slot 1 is inactive, so no reader
    // is opened.
    Card.slots(Card.slot(false, true, 0), Card.slot(true, false, -1));

    dial("8748");

    assertEquals(Arrays.asList(), Card.trace());
    List<String> posted = Host.notifications();
    assertEquals(1, posted.size());
    assertTrue(posted.get(0), posted.get(0).endsWith("Error Message: eSIM is not active"));
  }

  @Test
  public void developerOptionsOffSendsNothing() throws Exception {
    card("9000");
    Settings.Global.putInt(Host.context().getContentResolver(),
        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

    dial("8748");

    assertEquals(Arrays.asList(), Card.trace());
    // No command and no notification: with developer options off the job stops before reporting
    // anything.
    assertEquals(Arrays.asList(), Host.notifications());
  }

  @Test
  public void presentTestProfileSkipsTheInstall() throws Exception {
    card("9000");
    // A testing-class subscription with this ICCID counts as the profile already present, so
    // nothing is sent but installed is still posted.
    shadowOf(Host.context().getSystemService(SubscriptionManager.class))
        .setAvailableSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
            .setIccId("89019990001234567893")
            .setProfileClass(SubscriptionManager.PROFILE_CLASS_TESTING)
            .buildSubscriptionInfo());

    dial("874801");

    assertEquals(Arrays.asList(), Card.trace());
    assertEquals(Arrays.asList(INSTALLED), Host.notifications());
  }
}
