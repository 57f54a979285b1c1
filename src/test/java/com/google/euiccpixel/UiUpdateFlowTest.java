package com.google.euiccpixel;

import static com.google.euiccpixel.Host.texts;
import static com.google.euiccpixel.Host.tlv;
import static com.google.euiccpixel.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.euiccpixel.stubs.Card;
import com.google.euiccpixel.ui.OtaActivity;
import com.google.euiccpixel.ui.OtaUpdateMenu;

import imageserver.ImageServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The OTA flow through the app's own route on a debug build of a Thales device: consent, the
 * upgrade run by the sidecar over the card stand-in and the image server stand-in, and the
 * screen it ends on; and the debug menu's mode switches.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UiUpdateFlowTest {
  private static final String IMAGE = "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0";
  // The OS version (FE) and configuration (FC) tags of IMAGE, and an older OS.
  private static final String OS = "060C2B060104012A026E010301000607D0026A159B0109";
  private static final String OLD_OS = "060C2B060104012A026E010301000607D0026A159B0100";
  private static final String CONFIG = "443135393632303141";
  /** The mode probe: 6D00 in OS mode, 6204 in PBL mode. */
  private static final String MODE = "80D4000003F00201";
  private static final String BACKUP_SWITCH = "80E29000028300";

  private ImageServer server;
  private boolean userdebug;

  @Before
  public void debugThalesDeviceAndUpgradeCard() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    BatteryManager battery = Host.context().getSystemService(BatteryManager.class);
    shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    Host.resetUpdaters();
    userdebug = Host.setDebugBuild(true);
    Host.flag("thales_supported_devices", Host.deviceHash());
    flags().putLong("Ota__st33_upgrade_cold_reset_delay_millis", 0).commit();
    server = ImageServer.start(Host.context(),
        new File(getClass().getResource("/upgrade/image.json").toURI()));
    Host.flag("Ota__upgrade_image_url", server.getUrl());

    Card.reset();
    Card.answer("00A40400", "9000");
    // PBL side, as in UpgradeTest: HCP commands end in "data pending", polled with 80B40000xx.
    Card.answer("80D40000", "6202");
    Card.answer("80B4000002", "F0809000");
    Card.answer("80D4000003F00206", "6239");
    Card.answer("80B4000039", "F08000000000"
        + "7F2111930200014402AABB9402CCDD5F3702EEFF" + "7F2181095F2001115F37021234"
        + "5566" + "00112233445566778899AABBCCDDEEFF" + "9000");
    Card.answer("80D4000003F0020B", "6212");
    Card.answer("80B4000012", "F080" + "0123456789ABCDEF0123456789ABCDEF" + "9000");
    Card.answer(BACKUP_SWITCH, "9000");
    Card.answer("80E29000028000", "9000");
    Card.answer("80CA00FD", "FD020102" + "9000");
    Card.answer("80CA00FC", tlv("FC", CONFIG) + "9000");
  }

  @After
  public void tearDown() throws Exception {
    server.stop();
    Host.setDebugBuild(userdebug);
  }

  @Test
  public void continueOnConsentUpgradesTheChipAndShowsItsNewVersion() {
    Card.answers(MODE, "6D00", "6204", "6D00");
    // The card runs an older OS until the upgrade.
    Card.answers("80CA00FE", tlv("FE", OLD_OS) + "9000", tlv("FE", OS) + "9000");

    Activity activity = continueOnConsent();

    waitFor(() -> texts(activity).contains(OS + "-0102-" + CONFIG));
    assertTrue(texts(activity).contains(IMAGE));
    assertEquals(1, server.getRequests().size());
    // The image the server answered is loaded into the card.
    assertTrue(Card.trace().contains("eSE1 80D4000006F011CAFEBABE"));
  }

  @Test
  public void failingCardEndsOnTheErrorScreen() {
    Card.answers("80CA00FE", tlv("FE", OLD_OS) + "9000");
    Card.answer(BACKUP_SWITCH, "6A88");
    Card.answer("80E29000028000", "6A04");

    Activity activity = continueOnConsent();

    waitFor(() -> texts(activity).contains("The update failed. Try again later."));
    // Without backup support the switch is retried without backup.
    assertTrue(Card.trace().contains("eSE1 80E29000028000"));
    assertEquals(0, server.getRequests().size());
  }

  @Test
  public void menuSwitchesTheChipsMode() {
    Activity menu = Host.deliver(new Intent(Host.context(), OtaUpdateMenu.class));
    menu.findViewById(R.id.view_version_button).performClick();
    Host.idle();

    menu.findViewById(R.id.switch_to_ofl_button).performClick();
    waitFor(() -> "Mode switched".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(Card.trace().contains("eSE1 80E29000028000"));

    // The PBL refuses the command that takes it back to OS mode.
    Card.answer("80B4000002", "F0839000");
    menu.findViewById(R.id.switch_to_os_button).performClick();
    waitFor(() -> "Mode switch failed".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(Card.trace().contains("eSE1 80D4000002F013"));
  }

  /** Opens the OTA screen for IMAGE and presses continue on the consent screen. */
  private static Activity continueOnConsent() {
    Activity activity = Host.deliver(
        new Intent(Host.context(), OtaActivity.class).putExtra("IMAGE_TYPE", IMAGE));
    waitFor(() -> texts(activity).contains("Current image:"));
    activity.findViewById(R.id.continue_button).performClick();
    Host.idle();
    return activity;
  }

  private static android.content.SharedPreferences.Editor flags() {
    return ClientExperimentManager.get().getBaseSharedPreferences().edit();
  }
}
