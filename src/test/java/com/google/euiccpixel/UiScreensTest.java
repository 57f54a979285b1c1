/*
 * Drives the OTA activity and the OTA debug menu through Host.deliver, with the card's answers
 * scripted per command in Card, and checks the texts and dialog titles that each screen shows.
 * Each test starts from the same state: a charged battery, notifications allowed, a fresh card
 * that accepts selects, and reset updaters. Tests that need a card version call cardRuns before
 * the screen reads the card. Flow steps are driven directly through the activity's
 * FlowController.onNext with a result bundle, followed by Host.idle so the new screen is shown
 * before the asserts.
 */
package com.google.euiccpixel;

import static com.google.euiccpixel.Host.deviceHash;
import static com.google.euiccpixel.Host.texts;
import static com.google.euiccpixel.Host.tlv;
import static com.google.euiccpixel.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.stubs.Card;
import com.google.euiccpixel.ui.BaseFragment;
import com.google.euiccpixel.ui.OtaActivity;
import com.google.euiccpixel.ui.OtaUpdateMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The OTA screens, the consent checks and the flow's outcomes. */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {
  /**
   * Used both as the requested image and, through the FE and FC tags below, as the image the card
   * reports, which is what makes imageTheCardAlreadyRunsIsNotInstalledAgain reach "Already up to
   * date".
   */
  private static final String ST54_IMAGE = "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0";
  /**
   * Requesting this image leads the flow to check the eSIM slot, as
   * inactiveEsimSlotStopsTheEsimUpdate shows.
   */
  private static final String ST33_IMAGE = "GGLP22_ST33J_GSMALIVE_DVT1.0";
  // The OS version (FE) and configuration (FC) tags of ST54_IMAGE.
  private static final String ST54_OS = "060C2B060104012A026E010301000607D0026A159B0109";
  private static final String ST54_CONFIG = "443135393632303141";

  /**
   * Runs before every test; lowBatteryStopsTheUpdate overrides the capacity of 80 with 9.
   */
  @Before
  public void chargedBatteryAndNotificationsAllowed() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    BatteryManager battery = Host.context().getSystemService(BatteryManager.class);
    shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    // Clears answers scripted by an earlier test, then answers any select command with the success
    // status 9000.
    Card.reset();
    Card.answer("00A40400", "9000");
    Host.resetUpdaters();
  }

  @Test
  public void consentScreenShowsTheNewAndTheCurrentImage() {
    cardRuns(ST54_OS, ST54_CONFIG);
    Activity activity = Host.deliver(ota(ST54_IMAGE));

    // The current-image text appears only once the card has been read, so the test waits for it
    // before reading the screen.
    waitFor(() -> texts(activity).contains("Current image:"));
    String texts = texts(activity);
    assertTrue(texts, texts.contains("New image: " + ST54_IMAGE));
    assertTrue(texts, texts.contains("Current image: " + ST54_IMAGE));
    // 0102 is the value of the FD answer that cardRuns scripts, FD020102, whose tag is FD and
    // length 02.
    assertTrue(texts, texts.contains("Current patch: 0102"));
  }

  @Test
  public void lowBatteryStopsTheUpdate() {
    BatteryManager battery = Host.context().getSystemService(BatteryManager.class);
    shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 9);

    assertEquals("Battery too low", continueAndGetDialogTitle(Host.deliver(ota(ST54_IMAGE))));
  }

  @Test
  public void noNetworkStopsTheUpdate() {
    // A null active network makes the device look offline.
    shadowOf(Host.context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

    assertEquals("No network", continueAndGetDialogTitle(Host.deliver(ota(ST54_IMAGE))));
  }

  @Test
  public void inactiveEsimSlotStopsTheEsimUpdate() {
    // This slot layout leaves the eSIM slot inactive for the ST33 image.
    Card.slots(Card.slot(false, true, 0), Card.slot(true, false, 1));

    assertEquals("eSIM slot inactive", continueAndGetDialogTitle(Host.deliver(ota(ST33_IMAGE))));
  }

  @Test
  public void imageOfAnotherGenerationIsNotCompliant() throws Exception {
    // This device (Build.DEVICE) becomes a gen 23 device; the image is a gen 22 one.
    ClientExperimentManager.get()
        .applyOverride(new Intent().putExtra("gen23_devices", deviceHash()));

    Activity activity = Host.deliver(ota("GGL_P22_ST54K_GSMALIVE_DVT"));

    // The warning is already on the consent screen, and continuing then opens the dialog.
    assertTrue(texts(activity).contains("Warning: the new image is not compliant."));
    assertEquals("Image not compliant", continueAndGetDialogTitle(activity));
  }

  @Test
  public void imageTheCardAlreadyRunsIsNotInstalledAgain() {
    cardRuns(ST54_OS, ST54_CONFIG);

    assertEquals("Already up to date", continueAndGetDialogTitle(Host.deliver(ota(ST54_IMAGE))));
  }

  @Test
  public void updateOutcomesLeadToTheirScreens() {
    Activity activity = Host.deliver(ota(ST54_IMAGE));
    // Step 2 takes the update result from the bundle's "result" value: 3 leads to "Try again
    // later", 5 to "Restart your phone to finish", and 6 to "Restart your phone and try again".
    BaseFragment.FlowController flow = (BaseFragment.FlowController) activity;

    flow.onNext(2, result(3));
    // Runs the queued main-thread work so that the screen for this result is shown before the
    // check.
    Host.idle();
    assertTrue(texts(activity).contains("The update failed. Try again later."));

    flow.onNext(2, result(5));
    Host.idle();
    assertTrue(texts(activity).contains("The update failed. Restart your phone to finish."));

    flow.onNext(2, result(6));
    Host.idle();
    assertTrue(texts(activity).contains("The update failed. Restart your phone and try again."));

    // Continue on the last error screen closes the activity with result code 2.
    activity.findViewById(R.id.continue_button).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(2, shadowOf(activity).getResultCode());
  }

  @Test
  public void completeScreenShowsTheVersionTheCardReports() {
    Activity activity = Host.deliver(ota(ST54_IMAGE));
    // The card reports its version only after the update.
    cardRuns(ST54_OS, ST54_CONFIG);

    ((BaseFragment.FlowController) activity).onNext(2, result(0));
    Host.idle();

    // The complete screen shows the image name and the version joined by dashes: the FE value, the
    // FD patch 0102 and the FC value.
    waitFor(() -> texts(activity).contains(ST54_IMAGE));
    assertTrue(texts(activity).contains(ST54_OS + "-0102-" + ST54_CONFIG));
  }

  @Test
  public void menuStartsTheUpdateWithOwnerIdAndPartNumber() {
    Activity menu = Host.deliver(new Intent(Host.context(), OtaUpdateMenu.class));
    // The menu preselects the first ST54 image.
    String firstImage = OsVersion.getST54ImageList().get(0);
    assertTrue(texts(menu).contains("Image: " + firstImage));

    ((EditText) menu.findViewById(R.id.owner_id_edit_text)).setText("OWNER1");
    ((EditText) menu.findViewById(R.id.part_number_edit_text)).setText("PART1");
    // The configurations are loaded before the start button, so the started intent carries the
    // owner id and part number typed above.
    menu.findViewById(R.id.load_configurations_button).performClick();
    menu.findViewById(R.id.start_se_firmware_upgrade_button).performClick();
    Intent start = shadowOf(menu).getNextStartedActivity();

    Activity activity = Host.deliver(start);
    // The upgrade itself is not run here.
    List<Runnable> upgrades = new ArrayList<>();
    // AsyncTasks queue their runnables here and don't run, so the progress screen shows without an
    // upgrade taking place; the last assert expects exactly one queued task.
    ShadowPausedAsyncTask.overrideExecutor(upgrades::add);
    Bundle consent = result(0);
    // Step 1 with result 0 and user_choice 0 moves from consent to the progress screen, which is
    // what "0% done" shows.
    consent.putInt("user_choice", 0);
    ((BaseFragment.FlowController) activity).onNext(1, consent);
    Host.idle();

    assertTrue(texts(activity).contains("0% done"));
    // The progress fragment gets the image, owner and part number from the menu through its
    // arguments.
    Bundle args = activity.getFragmentManager().findFragmentById(R.id.fragment_container)
        .getArguments();
    assertEquals(firstImage, args.getString("IMAGE_TYPE"));
    assertEquals("OWNER1", args.getString("OWNER_ID"));
    assertEquals("PART1", args.getString("PART_NUMBER"));
    assertEquals(1, upgrades.size());
  }

  @Test
  public void menuShowsTheChipMode() {
    // No bootloader applet answers: the chip runs its OS.
    Card.answer("00A4040008A00000001850424C", "6A82");
    Activity menu = Host.deliver(new Intent(Host.context(), OtaUpdateMenu.class));

    // Reading the version first makes the chip known as ST54 before its mode is asked.
    menu.findViewById(R.id.view_version_button).performClick();
    Host.idle();
    assertTrue(texts(menu).contains("ST54"));
    menu.findViewById(R.id.get_se_mode_button).performClick();

    waitFor(() -> texts(menu).contains("MODE_OS"));
  }

  /** The card on eSE1 reports these OS version and configuration tags. */
  private static void cardRuns(String os, String config) {
    // Answers the GET DATA commands for the FE, FD and FC tags, each with a TLV followed by 9000.
    Card.answer("80CA00FE", tlv("FE", os) + "9000");
    Card.answer("80CA00FD", "FD020102" + "9000");
    Card.answer("80CA00FC", tlv("FC", config) + "9000");
  }

  private static Intent ota(String imageType) {
    return new Intent(Host.context(), OtaActivity.class).putExtra("IMAGE_TYPE", imageType);
  }

  /**
   * Bundles the update result under the "result" key that onNext reads.
   */
  private static Bundle result(int result) {
    Bundle bundle = new Bundle();
    bundle.putInt("result", result);
    return bundle;
  }

  /** Presses continue on the consent screen and returns the title of the dialog it shows. */
  private static String continueAndGetDialogTitle(Activity activity) {
    waitFor(() -> texts(activity).contains("Current image:"));
    // No dialog may be shown before the press, so the one read afterwards is the one the press
    // opened.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    activity.findViewById(R.id.continue_button).performClick();
    Host.idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    return shadowOf(dialog).getTitle().toString();
  }
}
