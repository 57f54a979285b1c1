/*
 * Drives TalvaToManager through a fenbeza patch file built in memory, with each XML script and
 * audit script embedded as Base64, against scripted card answers on eSE1. It then checks the
 * return code and the APDUs the card received. Card's answers and trace are static: setUp resets
 * them before each test, but within a test they accumulate across run calls. That is why the sent
 * counts grow from run to run. Two tests call the fenbeza and script loaders directly to check
 * which headers, formats and sequence names they reject.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.google.euiccpixel.Host;
import com.google.euiccpixel.ota.thales.SEMediaApduForUpdate;
import com.google.euiccpixel.ota.thales.UpgradeManagerLog;
import com.google.euiccpixel.stubs.Card;
import com.welrotec.handsetdev.se.fenbeza.FenbezaException;
import com.welrotec.handsetdev.se.fenbeza.FenbezaFileLoader;
import com.welrotec.handsetdev.se.fenbeza.FenbezaUpdateType;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptLoader;
import com.welrotec.handsetdev.se.script.ESIMXMLPatchScriptDuplicateSequenceNameException;
import com.welrotec.handsetdev.se.script.ESIMXMLPatchScriptUnsupportedFileFormatException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The rules of the fenbeza 2.0 patch file, its XML 2.0 scripts and audit scripts, run by
 * TalvaToManager on eSE1 of the card stand-in; a patch applied at boot is BootOtaJobTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchScriptTest {
  /**
   * Gives each test a fresh directory for the patch files that file() writes.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String APPLET_AID = "A0000000871002FF";
  static final String SCRIPT_AID = "A0000000620001";
  static final String PATCH_APDU = "80E2900003010203";

  @Before
  public void setUp() {
    // The tests rely on a later Card.answer for the same APDU taking over from an earlier one, as
    // the retries in failedApduStopsTheSequenceAndTheUpdateFails do.
    Card.reset();
    // A general answer for SELECT; tests that need a SELECT to fail set a more specific answer for
    // select(SCRIPT_AID) or select(APPLET_AID).
    Card.answer("00A40400", "9000");
    // The value after the FE02 header is 0102, the same platformId_FE that fenbeza() writes into
    // SEOrigin.
    Card.answer("80CA00FE", "FE020102" + "9000");
  }

  /** The card at FD version {@code fdValue}. */
  static void version(String fdValue) {
    // The length byte is fixed at 04, so fdValue must be eight hex digits; version("00020000")
    // answers "FD04000200009000".
    Card.answer("80CA00FD", "FD04" + fdValue + "9000");
  }

  static String select(String aid) {
    // Appends the AID length in bytes as two hex digits: SCRIPT_AID has 14 hex digits, so this
    // gives "00A4040007A0000000620001".
    return String.format("00A40400%02X", aid.length() / 2) + aid;
  }

  /** The APDUs starting with {@code prefix} that eSE1 received, without the reader name. */
  static List<String> sent(String prefix) {
    // Trace entries carry the reader name and a space, five characters in all, which substring(5)
    // strips; the list spans every run since setUp.
    return Card.trace().stream().filter(a -> a.startsWith("eSE1 " + prefix))
        .map(a -> a.substring(5)).collect(Collectors.toList());
  }

  static String b64(String xml) {
    // NO_WRAP keeps the Base64 text on one line inside its XML element.
    return Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  /** An XML script (format 2.0): switch-open on SCRIPT_AID, then sequence "patch". */
  static String script(String sequenceBody) {
    // The init step selects SCRIPT_AID and jumps to sequence "patch" only on a 9000 response;
    // sequenceBody follows init, so passing PATCH_SEQUENCE twice yields two sequences of the same
    // name.
    return "<GTOScript format=\"2.0\"><description>test</description>"
        + "<context><protocol>apdu</protocol></context>"
        + "<init><switch-open><aid>" + SCRIPT_AID + "</aid><response onMatch=\"patch\">9000</response>"
        + "</switch-open></init>" + sequenceBody + "</GTOScript>";
  }

  /**
   * Opens APPLET_AID and expects 9000, so the audit passes exactly when the applet is selectable.
   */
  static final String AUDIT = "<AuditScript format=\"1.0\" description=\"applet\"><open><aid>"
      + APPLET_AID + "</aid><receive>9000</receive></open></AuditScript>";

  /**
   * Two transmits, and only the first is PATCH_APDU; when the card fails the first, the second is
   * never sent.
   */
  static final String PATCH_SEQUENCE = "<sequence name=\"patch\"><transmit><send>" + PATCH_APDU
      + "</send><receive>9000</receive></transmit><transmit><send>80E2900103040506</send>"
      + "<receive>9000</receive></transmit></sequence>";

  /** A fenbeza file (format 2.0) with one manifest, its script and optional audit scripts. */
  static String fenbeza(String format, String manifestAttrs, String patchVersion, String script,
      String audit) {
    // manifestAttrs go into the manifest tag as written; a null audit leaves out the Audit
    // element, and auditScriptName="A1" refers to the one audit script written here.
    return "<?xml version=\"1.0\"?><GTOFenbeZa format=\"" + format + "\" version=\"1\"><FenbeZa>"
        + "<Description>test patch</Description><Metadata>"
        + "<GTOScriptManifest gtoScriptName=\"S1\" " + manifestAttrs + ">"
        + "<SEOrigin platformId_FE=\"0102\" patchVersion_FD=\"" + patchVersion + "\"/>"
        + "</GTOScriptManifest></Metadata>"
        + "<GTOScript name=\"S1\">" + b64(script) + "</GTOScript>"
        + (audit == null ? "" : "<Audit><AuditScript name=\"A1\">" + b64(audit)
            + "</AuditScript></Audit>")
        + "</FenbeZa></GTOFenbeZa>";
  }

  File file(String content) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** initialize, isUpdateAvailable, doUpdate as thales.UpdateManager runs them; -2 when none. */
  static int run(File patch) throws TalvaToManagerException {
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("COS_UPDATE_MANAGER_SECONTEXT_CONFIG", 0);
    ICOSUpdateManager manager = new TalvaToManager(params);
    manager.initialize(patch, new SEMediaApduForUpdate(Host.context(), "eSE1",
        new UpgradeManagerLog()));
    try {
      // -2 is this helper's marker for no available update, apart from doUpdate's -1 (failure) and
      // 1 (success) seen in these tests.
      return manager.isUpdateAvailable() ? manager.doUpdate() : -2;
    } finally {
      // Releases the manager even when doUpdate throws, before the next run in the same test.
      manager.release();
    }
  }

  @Test
  public void failedApduStopsTheSequenceAndTheUpdateFails() throws Exception {
    File patch = file(fenbeza("2.0", "updateType=\"patch\"", "0002", script(PATCH_SEQUENCE), null));
    version("00020000");
    Card.answer(PATCH_APDU, "6A80");

    // The 6A80 answer fails the first transmit, so exactly one 80E2 APDU reaches the card.
    assertEquals(-1, run(patch));
    assertEquals("[80E2900003010203]", sent("80E2").toString());

    // A switch response that matches nothing runs no sequence.
    Card.answer(select(SCRIPT_AID), "6A82");
    assertEquals(-1, run(patch));
    // Still one: the sequence was skipped, so this run sent no 80E2 APDU.
    assertEquals(1, sent("80E2").size());

    // The script ran but the card still reports the old version: the update failed.
    Card.answer(select(SCRIPT_AID), "9000");
    // The prefix answer covers the second transmit, 80E2900103040506.
    Card.answer("80E2", "9000");
    Card.answer(PATCH_APDU, "9000");
    assertEquals(-1, run(patch));
    // Three is the one from the first run plus both transmits of this run.
    assertEquals(3, sent("80E2").size());
  }

  @Test
  public void serviceRunsUnlessItsAuditPassesAndMustPassItAfterwards() throws Exception {
    String install = "<sequence name=\"patch\"><transmit><send>80E60C0003A1B2C3</send>"
        + "<receive>9000</receive></transmit></sequence>";
    File service = file(fenbeza("2.0", "updateType=\"service\" auditScriptName=\"A1\"", "0002",
        script(install), AUDIT));
    version("00020000");
    Card.answer("80E6", "9000");

    // The applet is selectable once the script has run.
    Card.answers(select(APPLET_AID), "6A82", "9000");
    assertEquals(1, run(service));
    assertEquals("[80E60C0003A1B2C3]", sent("80E6").toString());

    // Installed already: nothing is sent.
    assertEquals(-2, run(service));
    assertEquals(1, sent("80E6").size());

    // Still not selectable after the script: the update failed.
    Card.answer(select(APPLET_AID), "6A82");
    // The audit fails both before and after the install, so the update is attempted and reported
    // as failed.
    assertEquals(-1, run(service));
  }

  @Test
  public void fenbezaHeaderRulesRejectOldFormatsAndUnknownUpdateTypes() throws Exception {
    FenbezaFileLoader loader = new FenbezaFileLoader(null);
    loader.setFenbezaSystemCall(new COSSystemCall());
    String s = script(PATCH_SEQUENCE);

    // Spaces around the updateType value are accepted.
    IFenbeza ok = loader.load(stream(fenbeza("2.0", "updateType=\" service \" auditScriptName=\"A1\"",
        "0002", s, AUDIT)));
    assertEquals(FenbezaUpdateType.SERVICE, ok.getScriptManifestList().get(0).getUpdateType());

    // Each row gives the file format, the manifest attributes, and text that the error message or
    // its cause must contain; the capitalised "Patch" row shows updateType is case sensitive.
    for (String[] c : new String[][] {
        {"1.1", "", "1.1 is no more supported"},
        {"1.2", "", "1.2 is no more supported"},
        {"2.0", "updateType=\"Patch\"", "'updateType'"},
        {"2.0", "auditScriptName=\"A1\"", "'updateType' attribute must be present"}}) {
      try {
        loader.load(stream(fenbeza(c[0], c[1], "0002", s, null)));
        fail(c[0] + " " + c[1]);
      } catch (FenbezaException e) {
        // Joins the cause's message because the expected text may be on either exception.
        String msg = e.getMessage() + (e.getCause() == null ? "" : e.getCause().getMessage());
        assertTrue(msg, msg.contains(c[2]));
      }
    }

    try {
      run(file("not xml"));
      fail();
    } catch (TalvaToManagerException e) {
      // A file that is not XML makes run throw instead of returning a code.
      assertEquals("Unable to load fenbeza file", e.getMessage());
    }
  }

  @Test
  public void scriptLoaderRejectsOldFormatsAndDuplicateSequences() throws Exception {
    ICOSLog log = new TalvaToManagerLog();
    ESIMPatchScriptLoader loader = new ESIMPatchScriptLoader(
        new COSTask(log).new LogPatcherWrapper(log));
    // Two commands, the two transmits of PATCH_SEQUENCE.
    assertEquals(2, loader.loadXMLPatch(stream(script(PATCH_SEQUENCE)))
        .getPatchScriptSequenceList().get(0).getSequenceCommandList().size());
    try {
      // Only the header's format changes, so the rejection is due to format 1.0.2 alone.
      loader.loadXMLPatch(stream(script(PATCH_SEQUENCE).replace("format=\"2.0\"", "format=\"1.0.2\"")));
      fail();
    } catch (ESIMXMLPatchScriptUnsupportedFileFormatException expected) {
    }
    try {
      // Two sequences both named "patch".
      loader.loadXMLPatch(stream(script(PATCH_SEQUENCE + PATCH_SEQUENCE)));
      fail();
    } catch (ESIMXMLPatchScriptDuplicateSequenceNameException expected) {
    }
  }

  static ByteArrayInputStream stream(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }
}
