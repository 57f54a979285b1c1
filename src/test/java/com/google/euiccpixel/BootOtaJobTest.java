/*
 * Runs the OTA path at boot from start to end. boot() delivers BOOT_COMPLETED and runs the single
 * job it must schedule, while startOtaJob() runs job 3 directly through Host.runJobService so the
 * test can read how it finished. thalesCard sets the answers that the updater and the patch
 * manager read, and writePatch builds a fenbeza image holding a Base64 GTOScript. The assertions
 * check Card.trace, the OtaPrefs progress and counter, the progress log, the patch manager's log
 * lines and the pending jobs.
 */
package com.google.euiccpixel;

import static com.google.euiccpixel.Host.deviceHash;
import static com.google.euiccpixel.Host.flag;
import static com.google.euiccpixel.Host.tlv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import com.google.euiccpixel.service.StartOtaService;
import com.google.euiccpixel.storage.OtaPrefs;
import com.google.euiccpixel.stubs.Card;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The OTA check at boot: StartOtaReceiver schedules job 3, StartOtaService starts StartOtaJob,
 * which runs the device's updater against the card stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BootOtaJobTest {
  /**
   * The one command in the patch sequence that writePatch builds; finding it in the trace shows
   * the patch ran.
   */
  private static final String PATCH_APDU = "80E2900003010203";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() {
    Card.reset();
    Card.answer("00A40400", "9000");
    Host.resetUpdaters();
    Host.jobsRun.clear();
    // The device is provisioned by default, so BOOT_COMPLETED schedules job 3 directly;
    // unprovisionedDeviceChecksOnceSetupCompletes sets 0 instead.
    provisioned(1);
  }

  @Test
  public void patchForTheCardVersionIsAppliedAtBootThenTheAppletJobIsScheduled()
      throws Exception {
    // The card is at FD 0002 and reports 0003 after the patch, which matches the patch written for
    // 0002.
    thalesCard("0002", "0003");
    writePatch("0002");

    boot();

    assertTrue(Card.trace().toString(), Card.trace().contains("eSE1 " + PATCH_APDU));
    // Progress 3 is the value left after a patch that applied, and the last line of the progress
    // log carries the same status.
    assertEquals(3, OtaPrefs.getOtaUpdateProgress(Host.context()));
    List<String> log = Files.readAllLines(progressLog().toPath());
    assertTrue(log.toString(), log.get(log.size() - 1).endsWith("status: 3"));
    assertEquals("16 StartOtaAppletService", pending());
    assertTrue(patchLogged("sequenceName='patch' -> Result=SUCCESS"));
  }

  @Test
  public void patchForAnotherVersionIsNotNeeded() throws Exception {
    // The card is already at 0003, while the only patch targets 0002.
    thalesCard("0003", "0003");
    writePatch("0002");

    boot();

    assertFalse(Card.trace().contains("eSE1 " + PATCH_APDU));
    assertEquals(4, OtaPrefs.getOtaUpdateProgress(Host.context()));
  }

  @Test
  public void cardRefusingThePatchEndsInFailure() throws Exception {
    thalesCard("0002", "0002");
    // The patch command is answered 6A80, so the patch sequence fails.
    Card.answer(PATCH_APDU, "6A80");
    writePatch("0002");

    boot();

    assertEquals(2, OtaPrefs.getOtaUpdateProgress(Host.context()));
    assertTrue(patchLogged("sequenceName='patch' -> Result=FAILED"));
    // By default a failed chip gets no second try: the job gives up and the applet job follows.
    assertEquals("16 StartOtaAppletService", pending());
  }

  @Test
  public void gdImageIsPushedAsStoreDataAtBoot() throws Exception {
    flag("gd_supported_devices", deviceHash());
    Card.answer("80CA00FE02DF31", "BF3112B10400020000B20400000001B304000100089000");
    Card.answer("80E2", "9000");
    // A G&D image one OS version up: versions (81 OS, 82 binary, 84 minimum OS), then BF36.
    String element = tlv("86", "5A".repeat(300));
    String a3Head = "A3820133";
    String bf36Head = "BF36820140" + tlv("BF23", "0102");
    // Nested 30 TLVs hold a version block under A1, followed by the BF36 header, A2, the A3 header
    // and one 86 element.
    String image = tlv("30", tlv("30", tlv("A1", tlv("81", "00020001") + tlv("82", "00000001")
        + tlv("84", "00020000"))) + bf36Head + "A2020403" + a3Head + "860111" + element);
    File file = folder.newFile("esim.img");
    // The image file holds the ASCII hex text itself, not decoded bytes, and the flag below points
    // the updater at that file.
    Files.write(file.toPath(), image.getBytes(StandardCharsets.US_ASCII));
    flag("Ota__euicc_image_v1_location", file.getPath());

    boot();

    // Header with the secure-channel request, A2, the A3 header, then each element; SPI blocks
    // carry 253 bytes, P2 counts the blocks and P1 90 marks the last one.
    List<String> storeData = new ArrayList<>();
    for (String apdu : Card.trace()) {
      if (apdu.startsWith("eSE1 80E2")) {
        // In an "eSE1 80E2" entry, characters 9 to 12 are P1 and P2, and the data starts at
        // character 15, after the one-byte length; so "eSE1 80E2100003..." yields the key "1000".
        storeData.add(apdu.substring(9, 13) + " " + apdu.substring(15));
      }
    }
    // The 86 element is split after 506 hex characters, which is 253 bytes. The first part goes in
    // the block with P2 04, and the rest goes in the last block, with P1 90 and P2 05.
    assertEquals(Arrays.asList("1000 " + bf36Head, "1001 A2020403", "1002 " + a3Head,
        "1003 860111", "1004 " + element.substring(0, 506), "9005 " + element.substring(506)),
        storeData);
    assertTrue(Card.trace().contains("eSE1 RESET"));
    assertEquals(3, OtaPrefs.getOtaUpdateProgress(Host.context()));
  }

  @Test
  public void unprovisionedDeviceChecksOnceSetupCompletes() throws Exception {
    flag("thales_supported_devices", deviceHash());
    provisioned(0);

    Host.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Without provisioning, the boot schedules the pre-setup job 6 and the observer job 13 instead
    // of job 3.
    assertEquals("6 StartPreSetupWizardUpdateService, 13 SetupWizardObserverService", pending());
    Host.runJob(6);
    assertTrue(Host.jobsRun.contains("6 StartPreSetupWizardUpdateService"));
    // Setup completes while the observer job waits.
    Uri provisioned = Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED);
    // The thread polls every 10 ms until job 13 has registered its observer on DEVICE_PROVISIONED,
    // and only then sets the value to 1; a change made before registration would come before
    // anyone is listening.
    Thread setupWizard = new Thread(() -> {
      while (shadowOf(Host.context().getContentResolver()).getContentObservers(provisioned)
          .isEmpty()) {
        SystemClock.sleep(10);
      }
      provisioned(1);
    });
    setupWizard.start();
    Host.runJob(13);
    // join makes sure the thread has finished before the checks run.
    setupWizard.join();

    // The observer job leaves job 6 pending again, now for StartOtaService, with the observer's
    // name as the trigger.
    assertEquals("6 StartOtaService", pending());
    assertEquals("SetupWizardObserverService", Host.context().getSystemService(
        JobScheduler.class).getPendingJob(6).getExtras().getString("OTA_TRIGGER_ACTION"));
  }

  @Test
  public void jobPastItsRetriesOnlySchedulesTheAppletJob() throws Exception {
    thalesCard("0002", "0003");
    // A counter of 3 means the OTA retries are used up before this run starts.
    OtaPrefs.setOtaCounter(Host.context(), 3);

    ShadowJobService job = startOtaJob();

    assertFalse(job.getIsRescheduleNeeded());
    assertTrue(Card.trace().isEmpty());
    assertEquals("16 StartOtaAppletService", pending());
  }

  @Test
  public void ongoingCatProfileDelaysTheJobWithoutUsingARetry() throws Exception {
    // While this property reads true, the job defers.
    ShadowSystemProperties.override("vendor.modem.cat_profile_ongoing_1", "true");

    ShadowJobService job = startOtaJob();

    assertTrue(job.getIsRescheduleNeeded());
    assertEquals(0, OtaPrefs.getOtaCounter(Host.context()));
    assertTrue(Card.trace().isEmpty());
  }

  @Test
  public void failureWithChipRetriesLeftAsksForAReschedule() throws Exception {
    // A maximum of 2 leaves a retry after the first failure, unlike the default case in
    // cardRefusingThePatchEndsInFailure.
    flag("Ota__ota_max_reschedule_count", "2");
    thalesCard("0002", "0002");
    Card.answer(PATCH_APDU, "6A80");
    writePatch("0002");

    ShadowJobService job = startOtaJob();

    assertTrue(job.getIsRescheduleNeeded());
    // The retry comes from the reschedule answer, so the job itself leaves nothing pending, not
    // even job 16.
    assertEquals("", pending());
  }

  /**
   * Delivers BOOT_COMPLETED, runs one job, and requires that the job which ran was job 3 alone.
   */
  private static void boot() throws Exception {
    Host.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Host.runJobs(1);
    assertEquals(Arrays.asList("3 StartOtaService"), Host.jobsRun);
  }

  /** Runs job 3 as the platform does, and hands back how it finished. */
  private static ShadowJobService startOtaJob() throws Exception {
    PersistableBundle extras = new PersistableBundle();
    extras.putString("OTA_TRIGGER_ACTION", Intent.ACTION_BOOT_COMPLETED);
    return Host.runJobService(StartOtaService.class, 3, extras);
  }

  /**
   * Lists the pending jobs as id and simple class name joined by ", ". The greedy pattern drops
   * everything up to the last dot, so com.google.euiccpixel.service.StartOtaService becomes
   * StartOtaService.
   */
  private static String pending() {
    StringBuilder sb = new StringBuilder();
    for (JobInfo job : Host.context().getSystemService(JobScheduler.class).getAllPendingJobs()) {
      sb.append(sb.length() > 0 ? ", " : "").append(job.getId()).append(' ')
          .append(job.getService().getClassName().replaceAll(".*\\.", ""));
    }
    return sb.toString();
  }

  /** Whether the patch manager logged a line holding {@code text}. */
  private static boolean patchLogged(String text) {
    return ShadowLog.getLogsForTag("[GTOCOSUpdateManager]").stream()
        .anyMatch(l -> l.msg.contains(text));
  }

  /**
   * The progress log sits under the data directory, at the path the OTA flags give.
   */
  private static File progressLog() {
    return new File(android.os.Environment.getDataDirectory(),
        OtaApplication.get().getOtaFlags().getOtaProgressLogPath());
  }

  private static void provisioned(int value) {
    Settings.Global.putInt(Host.context().getContentResolver(),
        Settings.Global.DEVICE_PROVISIONED, value);
  }

  /** A Thales card at FD version {@code fd}, reporting {@code after} once a patch ran. */
  private static void thalesCard(String fd, String after) throws Exception {
    flag("thales_supported_devices", deviceHash());
    // Every FE and FC read gets a fixed answer, and every 80E2 command gets 9000.
    Card.answer("80CA00FE", "FE0201029000");
    Card.answer("80CA00FC", "FC094431353637373034419000");
    // For fd "0002", this answer is "FD04000200009000".
    String before = "FD04" + fd + "00009000";
    // The updater reads the version, then the patch manager before and after the script.
    Card.answers("80CA00FD", before, before, "FD04" + after + "00009000");
    Card.answer("80E2", "9000");
  }

  /** A fenbeza 2.0 patch for FD {@code version}, at the V1 image path under the app location. */
  private void writePatch(String version) throws Exception {
    File dir = Host.appLocation(folder);
    // The script's init selects an AID and, on a 9000 answer, runs the sequence named patch, which
    // sends PATCH_APDU and expects 9000.
    String script = "<GTOScript format=\"2.0\"><description>t</description>"
        + "<context><protocol>apdu</protocol></context><init><switch-open><aid>A0000000620001"
        + "</aid><response onMatch=\"patch\">9000</response></switch-open></init>"
        + "<sequence name=\"patch\"><transmit><send>" + PATCH_APDU + "</send><receive>9000"
        + "</receive></transmit></sequence></GTOScript>";
    // The fenbeza wrapper names the script S1 in a patch manifest that carries the FD version, and
    // holds the script itself as Base64 without line breaks.
    String patch = "<?xml version=\"1.0\"?><GTOFenbeZa format=\"2.0\" version=\"1\"><FenbeZa>"
        + "<Description>boot</Description><Metadata><GTOScriptManifest gtoScriptName=\"S1\" "
        + "updateType=\"patch\"><SEOrigin platformId_FE=\"0102\" patchVersion_FD=\"" + version
        + "\"/></GTOScriptManifest></Metadata><GTOScript name=\"S1\">"
        + Base64.encodeToString(script.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
        + "</GTOScript></FenbeZa></GTOFenbeZa>";
    // The image is written as esim-full-v1.img in the app location directory.
    Files.write(new File(dir, "esim-full-v1.img").toPath(),
        patch.getBytes(StandardCharsets.UTF_8));
  }
}
