/*
 * Runs the app's OtaUpdater against Card on reader eSE1 for two kinds of chip. For a device in
 * gd_supported_devices, the updater reads versions with GET DATA DF31, compares them with an image
 * file named by a flag and sends the image as STORE DATA blocks when it is newer. For the chip set
 * up by Host.thalesCard, the updater reads FE/FD/FC and the applet version, and an applet below
 * the minimum release gets the script files in the app location folder. setUp clears the card and
 * the updater singletons; runOnWorker runs the update off the main thread, and results are read
 * from the trace, OtaPrefs, notifications and system properties.
 */
package com.google.euiccpixel;

import static com.google.euiccpixel.Host.deviceHash;
import static com.google.euiccpixel.Host.flag;
import static com.google.euiccpixel.Host.tlv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemProperties;

import com.google.euiccpixel.ota.OtaUpdater;
import com.google.euiccpixel.storage.OtaPrefs;
import com.google.euiccpixel.stubs.Card;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OS update and applet jobs of the OTA updaters, on the card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdaterTest {
  // Thales eOS P22 ST54 DVT1.0 with config 5.3: cert type P22_DVT.
  private static final String P22_OS = "060A2B060104012A026E01030607D0023F15460110";
  private static final String P22_CONFIG = "443135363737303441";
  /**
   * The tests treat DKA_RC04 as below the minimum release and DKA_RC07 as at it.
   */
  private static final String DKA_RC04 = "0102000100";
  private static final String DKA_RC07 = "0105000200";

  /**
   * A fresh folder per test holds the image file and the app location.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() {
    // Clears earlier answers and the trace; the SELECT registered next succeeds for any applet.
    Card.reset();
    Card.answer("00A40400", "9000");
    // The updaters, helpers and notification managers are static singletons that outlive a test,
    // so they are dropped here.
    Host.resetUpdaters();
  }

  @Test
  public void gdImageAtTheCardVersionIsNotPushed() throws Exception {
    // Only a device on this list takes the DF31 path.
    flag("gd_supported_devices", deviceHash());
    // The card reports OS 00020000, the same as the image below, so nothing is pushed.
    gdCard("00020000", "00000001", "00010008");
    // The flag holds the path of the image file, written as hex text.
    flag("Ota__euicc_image_v1_location",
        writeImage(gdImage("00020000", tlv("BF36", tlv("A3", tlv("86", "11"))))));

    runOnWorker(OtaApplication.get().getOtaUpdater());

    // The card's versions were read with GET DATA DF31.
    assertTrue(Card.trace().contains("eSE1 80CA00FE02DF31"));
    assertEquals(Collections.emptyList(), storeDataSent());
    // Progress 4 is what a run that needs no push leaves; a refused push leaves 2.
    assertEquals(4, OtaPrefs.getOtaUpdateProgress(Host.context()));
  }

  @Test
  public void gdCardRefusingTheImageEndsInFailureWithTheErrorNotification() throws Exception {
    flag("gd_supported_devices", deviceHash());
    gdCard("00020000", "00000001", "00010008");
    // Registered after gdCard's 80E2 answer, it wins, so every STORE DATA now gets 6A80.
    Card.answer("80E2", "6A80");
    // Image OS 00020001 is above the card's 00020000, so a push starts; BF36 holds BF23, A2 and A3
    // children.
    flag("Ota__euicc_image_v1_location",
        writeImage(gdImage("00020001", tlv("BF36", tlv("BF23", "01") + tlv("A2", "02")
            + tlv("A3", tlv("86", "11"))))));

    runOnWorker(OtaApplication.get().getOtaUpdater());

    // The push stops at the refused block and is not retried.
    assertEquals(Collections.singletonList(storeData("10", "00", "BF360CBF230101")),
        storeDataSent());
    assertEquals(2, OtaPrefs.getOtaUpdateProgress(Host.context()));
    NotificationManager notifications = Host.context().getSystemService(NotificationManager.class);
    // Notification id 1 carries the OTA error title.
    Notification shown = shadowOf(notifications).getNotification(1);
    assertEquals(Host.context().getString(R.string.ota_error_notification_title),
        shadowOf(shown).getContentTitle());
  }

  @Test
  public void thalesAppletBelowTheMinimumRcGetsItsUpgradeScript() throws Exception {
    Host.thalesCard(P22_OS, P22_CONFIG, DKA_RC04);
    // Points the app-location flag at a new folder and returns it.
    File dir = Host.appLocation(folder);
    // The upgrade script, one APDU per line; both lines must appear in the trace as written.
    Files.write(new File(dir, "DKA_RC7_P22_DVT.up").toPath(),
        Arrays.asList("80E2900003AABBCC", "80E2910002DDEE"));

    // The applet reads its version again, on the next logical channel, after the upgrade.
    Card.answer("81CA0080", tlv("80", DKA_RC07) + "9000");

    runOnWorker(OtaApplication.get().getOtaUpdater());

    List<String> trace = Card.trace();
    assertTrue(trace.toString(), trace.contains("eSE1 80E2900003AABBCC"));
    assertTrue(trace.contains("eSE1 80E2910002DDEE"));
    // The property takes the version read again after the upgrade.
    assertEquals(DKA_RC07, SystemProperties.get("persist.vendor.se.dkaversion"));
    // The OS property joins the FE value, the FD value 00000000 and the FC value with commas.
    assertEquals(P22_OS + ",00000000," + P22_CONFIG,
        SystemProperties.get("persist.vendor.se.osversion"));
  }

  @Test
  public void thalesAppletAtTheMinimumRcGetsNothing() throws Exception {
    Host.thalesCard(P22_OS, P22_CONFIG, DKA_RC07);
    Files.write(new File(Host.appLocation(folder), "DKA_RC7_P22_DVT.up").toPath(),
        Collections.singletonList("80E2900003AABBCC"));

    runOnWorker(OtaApplication.get().getOtaUpdater());

    // The version is read with Le 00; at the minimum the script is not sent, though it exists.
    assertTrue(Card.trace().contains("eSE1 80CA008000"));
    assertFalse(Card.trace().contains("eSE1 80E2900003AABBCC"));
    assertEquals(DKA_RC07, SystemProperties.get("persist.vendor.se.dkaversion"));
  }

  @Test
  public void unreachableThalesAppletIsUpgradedThenInstalled() throws Exception {
    Host.thalesCard(P22_OS, P22_CONFIG, DKA_RC04);
    // Replaces thalesCard's tag-80 answer with 6A82, so the applet's version cannot be read.
    Card.answer("80CA0080", "6A82");
    File dir = Host.appLocation(folder);
    Files.write(new File(dir, "DKA_RC7_P22_DVT.up").toPath(),
        Collections.singletonList("80E2900003AABBCC"));
    // The install script, which must follow the upgrade script.
    Files.write(new File(dir, "DKA_RC7_P22_DVT.in").toPath(),
        Collections.singletonList("80E6020003DDEEFF"));

    runOnWorker(OtaApplication.get().getOtaUpdater());

    List<String> trace = Card.trace();
    assertTrue(trace.toString(), trace.contains("eSE1 80E2900003AABBCC"));
    assertTrue(trace.contains("eSE1 80E6020003DDEEFF"));
    assertTrue(trace.indexOf("eSE1 80E2900003AABBCC") < trace.indexOf("eSE1 80E6020003DDEEFF"));
    // No version was read, so the property reads notset.
    assertEquals("notset", SystemProperties.get("persist.vendor.se.dkaversion"));
  }

  /** A G&D card answering GET DATA DF31 with its OS, binary and ITL versions. */
  private static void gdCard(String os, String binary, String itl) {
    // The BF31 answer carries B1, B2 and B3 for OS, binary and ITL versions, then status 9000.
    Card.answer("80CA00FE02DF31",
        tlv("BF31", tlv("B1", os) + tlv("B2", binary) + tlv("B3", itl)) + "9000");
    Card.answer("80E2", "9000");
  }

  /** A G&D image: versions 30/A1/81 (OS), 82 (binary), 84 (minimum OS), then the BF36 image. */
  private static String gdImage(String os, String bf36) {
    // The image needs at least OS 00020000, which both cards in these tests report.
    return tlv("30", tlv("30", tlv("A1",
        tlv("81", os) + tlv("82", "00000001") + tlv("84", "00020000"))) + bf36);
  }

  private String writeImage(String hex) throws Exception {
    // newFile fails if the file exists, so each test writes one image.
    File image = folder.newFile("esim.img");
    // The file holds the ASCII of the hex text, not the bytes it spells.
    Files.write(image.toPath(), hex.getBytes(StandardCharsets.US_ASCII));
    return image.getPath();
  }

  /** The OS update refuses the main thread; the platform runs it from a job's thread. */
  private static void runOnWorker(OtaUpdater updater) throws Exception {
    // The worker runs the update while this loop idles the main looper every 10 ms, so work posted
    // to the main thread runs until the worker ends.
    Thread worker = new Thread(updater::startOtaIfNecessary);
    worker.start();
    while (worker.isAlive()) {
      Host.idle();
      worker.join(10);
    }
    // Runs work the worker posted just before it ended.
    Host.idle();
  }

  private static List<String> storeDataSent() {
    List<String> sent = new ArrayList<>();
    for (String entry : Card.trace()) {
      // Keeps the STORE DATA commands sent on eSE1, in sent order.
      if (entry.startsWith("eSE1 80E2")) {
        sent.add(entry);
      }
    }
    return sent;
  }

  private static String storeData(String p1, String p2, String data) {
    // Builds the expected entry: storeData("10", "00", "BF360CBF230101") gives "eSE1
    // 80E2100007BF360CBF230101", 14 hex digits being 7 bytes.
    return "eSE1 80E2" + p1 + p2 + String.format("%02X", data.length() / 2) + data;
  }
}
