/*
 * Runs the eSE debug upgrade directly through UpgradeManager, the way the app's updater does,
 * against scripted card answers and a local image server. setUp scripts the PBL side of the card,
 * sets the cold reset delay to zero and starts the server from the image.json resource, pointing
 * the image URL flag at it. Each test then scripts the mode probe's answers, runs upgrade, and
 * checks the card trace, the server's recorded requests and, for failures, the OtaException error
 * code. Trace entries carry the reader name "eSE1 " in front of each command, while Card.answer
 * takes the command alone.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.euiccpixel.model.ImageParameters;
import com.google.euiccpixel.ota.ChipHelper;
import com.google.euiccpixel.ota.OtaException;
import com.google.euiccpixel.ota.thales.UpgradeManager;
import com.google.euiccpixel.ota.thales.UpgradeParameters;
import com.google.euiccpixel.stubs.Card;

import imageserver.ImageServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The debug upgrade of the eSE (ota/thales/UpgradeManager over the COS upgrade library): mode
 * switch, the image fetched from the image server stand-in and loaded into the card stand-in by
 * HCP commands tunnelled in APDUs, and the way back to OS mode.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpgradeTest {
  /**
   * Sent to the server as imageType, and used to choose the chip helper.
   */
  private static final String IMAGE_TYPE = "GGL_B3_ST54K_EVT1.1_V2";
  /**
   * The card returns this in the read-back after loading; imageReadBackUnderAnotherUuidFails swaps
   * it for HM1 to make the check fail.
   */
  private static final String UUID = "0123456789ABCDEF0123456789ABCDEF";
  /** The mode probe: 6D00 in OS mode, 6204 in PBL mode. */
  private static final String MODE = "eSE1 80D4000003F00201";
  private static final String BACKUP_SWITCH = "80E29000028300";
  // PBL session credential (registry 06): 4 bytes, ATK block and certificate (each ending with
  // a 5F37 signature, lengths in short and long form), M1, then the 16-byte HM1.
  private static final String ATK = "7F2111930200014402AABB9402CCDD5F3702EEFF";
  private static final String CERT = "7F2181095F2001115F37021234";
  private static final String M1 = "5566";
  private static final String HM1 = "00112233445566778899AABBCCDDEEFF";

  /**
   * Holds the image files the server serves, created fresh for each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private ImageServer server;

  @Before
  public void setUp() throws Exception {
    Card.reset();
    Card.answer("00A4040008A00000001850424C", "9000");
    // PBL side: HCP commands end in "data pending", polled with 80B40000xx.
    Card.answer("80D40000", "6202");
    Card.answer("80B4000002", "F0809000");
    Card.answer("80D4000003F00206", "6239");
    // The poll length 39 (hex) is 57 bytes: 6 of F08000000000, 20 of ATK, 13 of CERT, 2 of M1 and
    // 16 of HM1.
    Card.answer("80B4000039", "F08000000000" + ATK + CERT + M1 + HM1 + "9000");
    Card.answer("80D4000003F0020B", "6212");
    // Poll length 12 (hex) is 18 bytes: F080 and the 16-byte UUID.
    Card.answer("80B4000012", "F080" + UUID + "9000");
    Card.answer(BACKUP_SWITCH, "9000");
    // A zero cold reset delay keeps the upgrade from waiting.
    flags().putLong("Ota__st33_upgrade_cold_reset_delay_millis", 0).commit();
    serve("image.json");
  }

  @After
  public void tearDown() {
    // Stops the current server, which is the replacement when a test calls serve again.
    server.stop();
  }

  @Test
  public void upgradeLoadsTheServersImageAndReturnsToOsMode() throws Exception {
    // Successive probe answers: OS mode before the switch, PBL mode after it, and OS mode after
    // the way back.
    Card.answers(MODE.substring(5), "6D00", "6204", "6D00");

    upgrade();

    // Each APDU length byte matches its data: 32 (hex) is 50, F010 plus 48 bytes; 82 is 130, F012
    // plus 128 bytes of A5; 06 is F011CAFEBABE.
    assertInOrder(MODE, "eSE1 " + BACKUP_SWITCH, MODE,
        "eSE1 80D40000FCF00107", "eSE1 80D4000003F00206",
        "eSE1 80D4000032F010303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F"
            + "505152535455565758595A5B5C5D5E5F",
        "eSE1 80D4000082F012" + "A5".repeat(128),
        "eSE1 80D4000006F011CAFEBABE",
        "eSE1 80D4000003F0020B", "eSE1 80D4000002F013", MODE);
    // The image request carries the session credential the card gave, in Base64.
    assertEquals(1, server.getRequests().size());
    JSONObject request = new JSONObject(server.getRequests().get(0));
    assertEquals(base64(ATK), request.getString("atkPblEcdsa"));
    assertEquals(base64(CERT), request.getString("certPnEcdsa"));
    assertEquals(base64(M1), request.getString("m1"));
    assertEquals(base64(HM1), request.getString("hm1"));
    // Joining the three fields checks owner, part number and image type in one assert.
    assertEquals("GGL STM074 " + IMAGE_TYPE, request.getString("imageOwnerId") + " "
        + request.getString("pn") + " " + request.getString("imageType"));
  }

  @Test
  public void chipStillInOsModeAfterTheSwitchNeedsARebootAndRetry() throws Exception {
    // A single answer for every probe keeps the chip in OS mode after the switch, giving error 22
    // before any image is requested.
    Card.answer(MODE.substring(5), "6D00");

    upgradeFails(22);
    assertEquals(0, server.getRequests().size());
  }

  @Test
  public void chipLeftInPblModeAfterTheLoadNeedsAReboot() throws Exception {
    // The chip reports PBL mode on every probe, so no switch is sent and the way back (F013) is
    // sent twice before error 21.
    Card.answer(MODE.substring(5), "6204");

    upgradeFails(21);

    // Already in PBL mode: no switch; after the load, a second way back is tried.
    assertTrue(Card.trace().stream().noneMatch(a -> a.contains("80E290")));
    assertEquals(2, Card.trace().stream().filter(a -> a.endsWith("F013")).count());
  }

  @Test
  public void noImageForTheOwnerFailsAndTakesTheChipBackToOsMode() throws Exception {
    Card.answers(MODE.substring(5), "6D00", "6204");
    File image = folder.newFile("other-owner.json");
    // Rewrites the owner id in the served JSON so that no image matches the requested owner, and
    // the server answers 404.
    Files.writeString(image.toPath(),
        read("image.json").replace("\"imageOwnerId\": \"GGL\"", "\"imageOwnerId\": \"THA\""));
    server.stop();
    serve(image);

    OtaException e = upgradeFails(5);

    assertTrue(e.getMessage(), e.getMessage().contains("No image available (HTTP code 404)"));
    // No load command (F011) is sent, yet the way back follows the session read.
    assertTrue(Card.trace().stream().noneMatch(a -> a.contains("F011")));
    assertInOrder("eSE1 80D4000003F00206", "eSE1 80D4000002F013");
  }

  @Test
  public void imageReadBackUnderAnotherUuidFails() throws Exception {
    Card.answers(MODE.substring(5), "6D00", "6204", "6D00");
    Card.answer("80B4000012", "F080" + HM1 + "9000");

    OtaException e = upgradeFails(5);

    assertTrue(e.getMessage(), e.getMessage().contains(
        "Wrong UUID value : " + HM1 + " expected :" + UUID));
  }

  @Test
  public void pblRefusingACommandFails() throws Exception {
    Card.answers(MODE.substring(5), "6D00", "6204", "6D00");
    // A poll answer of F083 in place of F080 makes the PBL refuse, so the upgrade fails with code
    // 5 before any image is requested.
    Card.answer("80B4000002", "F0839000");

    OtaException e = upgradeFails(5);

    assertTrue(e.getMessage(), e.getMessage().contains("TRC has returned ANY_NOK HCP response"));
    assertEquals(0, server.getRequests().size());
  }

  /** Runs the upgrade as OtaUpdaterThales.startUpgrade does, on chip 1 (reader eSE1). */
  private void upgrade() throws Exception {
    ImageParameters image = new ImageParameters(IMAGE_TYPE, null, null);
    // The parameters give the SPI device node and reader name that UpgradeManager must be
    // initialized with before doUpgrade.
    UpgradeParameters params = new UpgradeParameters(image);
    ChipHelper chipHelper = OtaApplication.get().getChipHelper(IMAGE_TYPE);
    UpgradeManager upgradeManager = new UpgradeManager();
    upgradeManager.initialize(Host.context(), params.getSpiDevNode(), params.getReaderName());
    upgradeManager.doUpgrade(params, chipHelper);
  }

  /**
   * Returns the exception after checking its code; fail throws, so the return after it is never
   * reached.
   */
  private OtaException upgradeFails(int errorCode) throws Exception {
    try {
      upgrade();
    } catch (OtaException e) {
      assertEquals(e.getMessage(), errorCode, e.getErrorCode());
      return e;
    }
    fail("upgrade succeeded");
    return null;
  }

  /**
   * Copies a classpath resource into a new temporary file and serves that.
   */
  private void serve(String resource) throws Exception {
    File image = folder.newFile();
    Files.writeString(image.toPath(), read(resource));
    serve(image);
  }

  private void serve(File image) throws Exception {
    server = ImageServer.start(Host.context(), image);
    // Points the upgrade at this server, so each restart replaces the URL flag.
    Host.flag("Ota__upgrade_image_url", server.getUrl());
  }

  private static SharedPreferences.Editor flags() {
    return ClientExperimentManager.get().getBaseSharedPreferences().edit();
  }

  private static String read(String resource) throws Exception {
    try (InputStream in = UpgradeTest.class.getResourceAsStream("/upgrade/" + resource)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Turns each hex pair into a byte, e.g. "5566" gives 0x55 0x66 and then "VWY="; the hex must
   * have even length, since an odd last character is dropped.
   */
  private static String base64(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return Base64.getEncoder().encodeToString(bytes);
  }

  /** Each expected entry starts a trace entry, in this order. */
  private static void assertInOrder(String... expected) {
    List<String> trace = Card.trace();
    int at = 0;
    for (String e : expected) {
      while (at < trace.size() && !trace.get(at).startsWith(e)) {
        at++;
      }
      assertTrue("not in order: " + e + " in " + trace, at < trace.size());
      // Moves past the match, so the same entry can't satisfy the next expected value; a repeated
      // MODE therefore needs its own probe in the trace.
      at++;
    }
  }
}
