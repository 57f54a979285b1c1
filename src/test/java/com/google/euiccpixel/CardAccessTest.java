/*
 * Exercises the card channels directly: ApduHelper running a script file over OMAPI on eSE1,
 * UiccLogicalChannel and PassThroughLogicalChannel over TelephonyManager slots, a reader reset,
 * and the eSIM slot state from UiccSlotsManager. Card answers are set by command prefix, and each
 * test checks the exact trace Card records, in which the reader or SIM is named before each
 * command.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.euiccpixel.ota.OtaException;
import com.google.euiccpixel.stubs.Card;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.PassThroughLogicalChannel;
import com.google.euiccpixel.telephony.TelephonyManagerUiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelException;
import com.google.euiccpixel.telephony.UiccLogicalChannel;
import com.google.euiccpixel.telephony.UiccSlotsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card access through OMAPI and TelephonyManager channels, on the card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardAccessTest {
  private static final String AID = "A0000005591010FFFFFFFF8900000100";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() {
    Card.reset();
    Card.answer("00A40400", "9000");
  }

  @Test
  public void scriptFileRunsOnEse1ThroughOmapi() throws Exception {
    // Any 80E291 command is answered 6102, and the following 00C0 command gets AABB with 9000.
    Card.answer("80E291", "6102");
    Card.answer("00C0", "AABB9000");
    File script = folder.newFile("script.apdu");
    Files.write(script.toPath(), Arrays.asList("80E2910003AABBCC", "80E2910102DDEE"));

    OtaApplication.get().getApduHelper().executeApduFromFile(script.getPath(), AID, "eSE1");

    // Each 61xx answer is followed by a GET RESPONSE for its length.
    assertEquals(Arrays.asList(
        "eSE1 00A4040010" + AID,
        "eSE1 80E2910003AABBCC", "eSE1 00C0000002",
        "eSE1 80E2910102DDEE", "eSE1 00C0000002",
        "eSE1 CLOSE"), Card.trace());
  }

  @Test
  public void errorStatusStopsTheScript() throws Exception {
    // Every 80E2 command is refused with 6A80.
    Card.answer("80E2", "6A80");
    File script = folder.newFile("script.apdu");
    Files.write(script.toPath(), Arrays.asList("80E2910003AABBCC", "80E2910102DDEE"));

    try {
      OtaApplication.get().getApduHelper().executeApduFromFile(script.getPath(), "A001", "eSE1");
      fail();
    } catch (OtaException e) {
      // The helper wraps the channel error in an OtaException whose cause keeps the status word.
      assertEquals(0x6A80, ((UiccChannelException) e.getCause()).getApduStatus());
    }
    assertTrue(Card.trace().contains("eSE1 80E2910003AABBCC"));
    assertFalse(Card.trace().contains("eSE1 80E2910102DDEE"));
  }

  @Test
  public void channelOnSim1ThroughTelephonyCarriesCommandsAndThrowsOnErrorStatus()
      throws Exception {
    // Slot index 0 shows up as SIM1 in the trace.
    Card.answer("81CA00FE", "BF2E039000");
    Card.answer("81E2", "6A88");
    UiccLogicalChannel ch = UiccLogicalChannel.open(
        new TelephonyManagerUiccChannelApi(OtaApplication.get(), 0), AID);

    // The channel number from the open is put in the CLA, and the status word is cut off.
    assertEquals("BF2E03", ch.execApdu(0x80, 0xCA, 0x00, 0xFE, ""));
    try {
      // This command also goes out on channel 1, with CLA 81, and the card refuses it with 6A88.
      ch.execApdu(0x80, 0xE2, 0x91, 0x00, "BF2D00");
      fail();
    } catch (UiccChannelException e) {
      assertEquals(0x6A88, e.getApduStatus());
    }
    ch.close();

    assertEquals(Arrays.asList("SIM1 00A4040010" + AID, "SIM1 81CA00FE00",
        "SIM1 81E2910003BF2D00", "SIM1 CLOSE"), Card.trace());
  }

  @Test
  public void passThroughChannelUsesTheNumberTheCardGives() throws Exception {
    // The first command's answer 02 becomes the channel number: the select then goes out with CLA
    // 02, the read with 82, and the closing command names channel 02; slot index 1 shows up as
    // SIM2.
    Card.answer("0070000001", "029000");
    Card.answer("00708002", "9000");
    Card.answer("02A40400", "9000");
    Card.answer("82CA", "019000");
    PassThroughLogicalChannel ch = PassThroughLogicalChannel.open(
        new TelephonyManagerUiccChannelApi(OtaApplication.get(), 1), AID);

    assertEquals("01", ch.execApdu(0x80, 0xCA, 0x00, 0xFE, ""));
    ch.close();

    assertEquals(Arrays.asList("SIM2 0070000001", "SIM2 02A4040010" + AID,
        "SIM2 82CA00FE00", "SIM2 0070800200"), Card.trace());
  }

  @Test
  public void readerResetReachesTheNamedReaderOnly() {
    // Resetting the eSE1 reader returns true and adds one trace entry, while a reader named eSE9
    // returns false and adds none.
    assertTrue(new OmapiUiccChannelApi(OtaApplication.get(), "eSE1").reset());
    assertFalse(new OmapiUiccChannelApi(OtaApplication.get(), "eSE9").reset());
    assertEquals(Arrays.asList("eSE1 RESET"), Card.trace());
  }

  @Test
  public void esimSlotIsActiveOnlyWhileTheCardSaysSo() {
    UiccSlotsManager slots = OtaApplication.get().getUiccSlotsManager();
    // Only the second slot's entries change between the two setups, and that change alone turns
    // the answer from true to false.
    Card.slots(Card.slot(false, true, 0), Card.slot(true, true, 1));
    assertTrue(slots.isEsimSlotActive());

    Card.slots(Card.slot(false, true, 0), Card.slot(true, false, -1));
    assertFalse(slots.isEsimSlotActive());
  }
}
