/*
 * Checks the access rules stored on the embedded secure element and, when required ones are
 * missing, writes them from a script file and then resets the reader. writeAccessRules proceeds
 * only for devices whose hashed Build.DEVICE is in the configured supported list, and only on
 * debug builds running on EVT or PROTO hardware. It reads every rule over an OMAPI logical channel
 * to the getAidFour application and tests the joined hex text against regexes built from three
 * configured AIDs and fixed certificate hashes. If the required set is incomplete and the cert
 * type allows it, writeRulesFromFile sends "<certType>.ar" through ApduRunner. After that, NFC is
 * switched off, the OMAPI reader is reset and NFC is put back. cardInfo is filled lazily by
 * writeAccessRules and must be set before writeRulesFromFile runs.
 */
package app.ese.apdu;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;

import app.device.DeviceSupport;
import app.device.EuiccOtaConfig;
import euicc.metrics.EuiccPixelLogger;
import com.google.euiccpixel.util.NfcHelper;
import app.ese.uicc.ChannelException;
import app.uicc.OmapiTransport;
import app.uicc.UiccLogicalChannel;

import com.google.euiccpixel.OtaApplication;

import text.MessageBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class AccessRuleWriter {
  public Context appContext;
  /**
   * Source of the OS version name and config name per slot. It stays null until writeAccessRules
   * takes the debug-hardware path, and writeRulesFromFile calls it directly, so it must be set
   * first.
   */
  public SeUpdater cardInfo;
  public EuiccOtaConfig accessConfig;

  public AccessRuleWriter(Context appContext) {
    this.appContext = appContext;
    // Supplies the AIDs and the default slot id that both methods use.
    this.accessConfig = OtaApplication.instance.getConfig();
  }

  // Each rule regex matches an AID (tag 4F) followed by a certificate hash (tag C1).
  public void writeAccessRules() throws OtaException {
    boolean allAccessRulesFound = false;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Created before the try so that the finally at the end disposes it on every exit, including
    // the early return when NFC cannot be disabled and any OtaException thrown inside.
    OmapiTransport omapiTransport = new OmapiTransport(appContext, "eSE1");
    try {
    ArrayList<String> supportedDevices;
    // The configured list is a comma-separated string; contains then compares each entry by exact
    // string equality.
    supportedDevices = new ArrayList<String>(Arrays.asList(DeviceSupport.arSupportedDevices.getValue().split(",")));

    // Gate on the hashed device name. For example, a list "a,b" becomes ["a","b"], and the hash of
    // Build.DEVICE must equal one of those entries exactly.
    if (supportedDevices.contains(DeviceSupport.hashDeviceId(Build.DEVICE))) {
      StringBuilder sb = null;
      String matchRegexAidSevenDev = "";
      String matchRegexAidFiveDev = "";
      String matchRegexAidTenDev = "";

      // MS DKA DEV rule
      sb = MessageBuilder.start(".*4F..");
      sb.append(accessConfig.getAidSeven());
      sb.append("C1..");
      sb.append("58E1C4133F7441EC3D2C270270A14802DA47BA0E");
      sb.append(".*");
      // Each pattern reads: anything, tag 4F with one length byte (two hex chars), the AID, tag C1
      // with its length byte, the fixed 40-hex-char hash, then anything. With an AID "A0000001" it
      // becomes ".*4F..A0000001C1..<hash>.*". The leading and trailing ".*" are needed because
      // String.matches must match the whole input.
      matchRegexAidSevenDev = sb.toString();

      // MS DKA REL rule
      sb = MessageBuilder.start(".*4F..");
      sb.append(accessConfig.getAidSeven());
      sb.append("C1..");
      sb.append("38918A453D07199354F8B19AF05EC6562CED5788");
      sb.append(".*");
      String matchRegexAidSevenRel = sb.toString();

      // CASD DEV rule
      sb = MessageBuilder.start(".*4F..");
      sb.append(accessConfig.getAidFive());
      sb.append("C1..");
      sb.append("58E1C4133F7441EC3D2C270270A14802DA47BA0E");
      sb.append(".*");
      matchRegexAidFiveDev = sb.toString();

      // CASD REL rule
      sb = MessageBuilder.start(".*4F..");
      sb.append(accessConfig.getAidFive());
      sb.append("C1..");
      sb.append("38918A453D07199354F8B19AF05EC6562CED5788");
      sb.append(".*");
      String matchRegexAidFiveRel = sb.toString();

      // SRA DEV rule
      sb = MessageBuilder.start(".*4F..");
      sb.append(accessConfig.getAidTen());
      sb.append("C1..");
      sb.append("64E46B9F32EAF603FEDFDC7655D006CB40A7D824");
      sb.append(".*");
      matchRegexAidTenDev = sb.toString();

      // SRA REL rule
      sb = MessageBuilder.start(".*4F..");
      sb.append(accessConfig.getAidTen());
      sb.append("C1..");
      sb.append("7D94B10A993F09BE3EB7F82F9EC6CC16153FC801");
      sb.append(".*");
      String matchRegexAidTenRel = sb.toString();

      // SRA PFM rule
      sb = MessageBuilder.start(".*4F..");
      sb.append(accessConfig.getAidTen());
      sb.append("C1..");
      sb.append("CD21AB22D1D1B6388AACEAA52B82BE3FA4E60C58");
      sb.append(".*");
      // The PFM pattern is only logged below and has no effect on allAccessRulesFound.
      String matchRegexAidTenPfm = sb.toString();

      String hwRev = DeviceSupport.hardwareRevision;

      // Rules are read and written only on debug builds whose hardware revision contains EVT or
      // PROTO; on other hardware the method just logs and falls through to the finally.
      if (DeviceSupport.isDebugBuild() && (hwRev.contains("EVT") || hwRev.contains("PROTO"))) {
        EuiccPixelLogger.getInstance().info("Debug build on %s HW", hwRev);

        if (cardInfo == null) {
          // Fetched only here, and writeRulesFromFile relies on it being set.
          cardInfo = SeUpdater.getInstance(appContext);
        }

        try {
          String aidSpecV3 = accessConfig.getAidFour();
          UiccLogicalChannel ch = new UiccLogicalChannel(omapiTransport);
          // A ChannelException from select is turned into OtaException code 14 by the outer catch.
          ch.selectChannel(aidSpecV3);

          // The channel is closed automatically only once it has been selected
          try (UiccLogicalChannel selectedChannel = ch) {
            int rulesLength = 0; // length of the last chunk received
            while (true) {
              // P2 is 40 for the first chunk and 60 for the following ones
              int p2 = rulesLength == 0 ? 0x40 : 0x60;
              // GET DATA with CLA 80, INS CA, P1 FF. The response is a hex string, so halving its
              // length gives the byte count.
              String rawAccessRules = ch.transmitWithGetResponses(0x80, 0xCA, 0xFF, p2, ""); // gp access rules

              // A 512-char hex chunk gives 256 bytes, so another request follows with P2 60. A
              // 300-char chunk gives 150 and ends the loop. Because rulesLength starts at 0, the
              // first request uses P2 40.
              rulesLength = rawAccessRules.length() / 2;
              // The hex text itself is stored, not decoded bytes, so baos.toString() later yields
              // all chunks' hex joined in order.
              baos.write(rawAccessRules.getBytes());

              EuiccPixelLogger.getInstance().verbose("ARA-M Get (%d B): %s", rulesLength, rawAccessRules);

              // continue receiving if chunk is full
              if (rulesLength != 128 + 128) break;
            }

            try {
              // Releases the channel before the matching and reset steps. Failures to close are
              // only logged.
              ch.close();
            } catch (IllegalStateException e) {
              EuiccPixelLogger.getInstance().error("ch.close IllegalStateException");
            } catch (IllegalArgumentException e) {
              EuiccPixelLogger.getInstance().error("ch.close IllegalArgumentException");
            }

            // Decodes with the same default charset that getBytes used, so the ASCII hex comes
            // back unchanged.
            String rawAccessRules = baos.toString();
            EuiccPixelLogger.getInstance().verbose("rawAccessRules = %s", rawAccessRules);

            boolean gMsDkaDevFound = false;
            boolean gMsDkaRelFound = false;
            boolean gMsCasdDevFound = false;
            boolean gMsCasdRelFound = false;
            boolean uWbSraDevFound = false;
            boolean uWbSraRelFound = false;

            if (rawAccessRules.matches(matchRegexAidSevenDev)) {
              gMsDkaDevFound = true;
              EuiccPixelLogger.getInstance().info("gMsDkaDevFound");
            }
            if (rawAccessRules.matches(matchRegexAidSevenRel)) {
              gMsDkaRelFound = true;
              EuiccPixelLogger.getInstance().info("gMsDkaRelFound");
            }
            if (rawAccessRules.matches(matchRegexAidFiveDev)) {
              gMsCasdDevFound = true;
              EuiccPixelLogger.getInstance().info("gMsCasdDevFound");
            }
            if (rawAccessRules.matches(matchRegexAidFiveRel)) {
              gMsCasdRelFound = true;
              EuiccPixelLogger.getInstance().info("gMsCasdRelFound");
            }
            if (rawAccessRules.matches(matchRegexAidTenDev)) {
              uWbSraDevFound = true;
              EuiccPixelLogger.getInstance().info("uWbSraDevFound");
            }
            if (rawAccessRules.matches(matchRegexAidTenRel)) {
              uWbSraRelFound = true;
              EuiccPixelLogger.getInstance().info("uWbSraRelFound");
            }
            if (rawAccessRules.matches(matchRegexAidTenPfm)) {
              EuiccPixelLogger.getInstance().info("uWbSraPfmFound");
            }

            // REL rules are always required, DEV rules only on Gen21 / Gen22 devices
            if (((gMsDkaDevFound && gMsCasdDevFound && uWbSraDevFound) ||
              (!DeviceSupport.isGen21Device() && !DeviceSupport.isGen22Device())) &&
              (gMsDkaRelFound && gMsCasdRelFound && uWbSraRelFound)) {
              // On a Gen21 device that has all three REL rules but no SRA DEV rule, the DEV group
              // is false and a write follows. On other devices the DEV group is ignored and the
              // three REL rules suffice.
              allAccessRulesFound = true;
            }

            if (!allAccessRulesFound) {
              EuiccPixelLogger.getInstance().info("All DEV rules %s All REL rules %s",
                gMsDkaDevFound && gMsCasdDevFound && uWbSraDevFound ? "found" : "not found",
                gMsDkaRelFound && gMsCasdRelFound && uWbSraRelFound ? "found" : "not found");
            } else {
              EuiccPixelLogger.getInstance().info("All access rules found");
            }

            if (!allAccessRulesFound) {
              // The cert type comes from the default slot's OS version and config name. A null
              // type, or one containing P22 or 24, skips the write without throwing.
              int slotId = accessConfig.getDefaultSlotId();
              String certType = SpiStateUtils.getCertType(cardInfo.getOsVersionName(slotId),
                cardInfo.getConfigName(slotId));

              if (certType == null) {
                EuiccPixelLogger.getInstance().error("Unsupported eOS, config or cert, skip AR write");
              } else if (certType.contains("P22") || certType.contains("24")) {
                EuiccPixelLogger.getInstance().info("Skip AR write on %s cert type", certType);
              } else {
                EuiccPixelLogger.getInstance().info("Writing ARs");
                // The NFC toggle and reader reset happen only when the script was actually sent. A
                // false return comes from a missing version, config or cert type, before any APDU
                // goes out.
                if (writeRulesFromFile()) {
                  NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(appContext);

                  if (nfcAdapter == null) {
                    // Code 16 is not caught by the outer catch, which handles only
                    // ChannelException and IOException; the finally still disposes the transport.
                    throw new OtaException(false, 16, "Error accessing NFC adapter.");
                  }

                  // Saved so that NFC returns to its previous state after the reset, rather than
                  // being forced on.
                  boolean nfcOn = nfcAdapter.isEnabled();

                  // Turn NFC off while the OMAPI connection is reset
                  EuiccPixelLogger.getInstance().info("Disabling NFC");
                  if (!NfcHelper.setNfcState(appContext, false)) {
                    EuiccPixelLogger.getInstance().error("Failed to disable NFC.");
                    // Returns without resetting the reader even though the rules were already
                    // written, and no exception reaches the caller.
                    return;
                  }

                  // Reset the OMAPI connection
                  EuiccPixelLogger.getInstance().info("OMAPI Reset");
                  // The reset uses a separate transport instance, which is disposed right after
                  // and is independent of omapiTransport.
                  OmapiTransport omapiTransportReset = new OmapiTransport(appContext, "eSE1");

                  boolean resetSuccess = false;
                  resetSuccess = omapiTransportReset.resetReader();
                  omapiTransportReset.dispose();

                  // A failed reset is only logged; NFC is restored either way.
                  if (!resetSuccess) {
                    EuiccPixelLogger.getInstance().error("Failed to trigger eSE reset.");
                  }

                  EuiccPixelLogger.getInstance().info("Restoring NFC");
                  if (!NfcHelper.setNfcState(appContext, nfcOn)) {
                    EuiccPixelLogger.getInstance().error("Failed to restore NFC setting: " + nfcOn);
                  }
                } // writeRulesFromFile
              }
            } // if (!allAccessRulesFound)
          }
        } catch (ChannelException | IOException e) {
          throw new OtaException(false, 14, "Error reading access rules.", e);
        }
      } else {
        EuiccPixelLogger.getInstance().info("Skip AR update on %s HW", hwRev);
      }
    } // if (supportedDevices.contains(DeviceSupport.hashDeviceId(Build.DEVICE)))
    else {
      EuiccPixelLogger.getInstance().info("AR Write not allowed");
    }
    } finally {
      omapiTransport.dispose();
    }
  } // writeAccessRules

  /***
   * Writes access rules from the file appropriate to the eOS & config versions.
   * @return true if the access rules have been written.
   * @throws OtaException if running the access rule script fails.
   */
  public final boolean writeRulesFromFile() throws OtaException {
    // Uses the same default slot that writeAccessRules checks when it derives the cert type.
    int slotId = accessConfig.getDefaultSlotId();

    String eOsVersion = cardInfo.getOsVersionName(slotId);
    String eOsConfig = cardInfo.getConfigName(slotId);

    // A null version or config returns false before any APDU is sent, so the caller skips the NFC
    // and reset steps.
    if (eOsVersion == null) {
      EuiccPixelLogger.getInstance().error("eOsVersion is NULL, skipping AR write");
      return false;
    }

    if (eOsConfig == null) {
      EuiccPixelLogger.getInstance().error("eOsConfig is NULL, skipping AR write");
      return false;
    }

    EuiccPixelLogger.getInstance().info("eOsVersion %s eOsConfig %s", eOsVersion, eOsConfig);

    String scriptFileName = null;

    String certType = SpiStateUtils.getCertType(eOsVersion, eOsConfig);

    if (certType != null) {
      // A cert type "X" maps to the script "X.ar". runFileScript opens it as a file path, not as
      // an asset.
      scriptFileName = String.format("%s.ar", certType);
    } else {
      EuiccPixelLogger.getInstance().error("Error writeAccessRules: Unsupported eOS / config.");
      return false;
    }

    try {
      ApduRunner.getInstance(appContext).runFileScript(scriptFileName,
        accessConfig.getAidFour(),
        "eSE1");
    } catch (OtaException e) {
      // The code 17 OtaException from runFileScript is rewrapped as code 14, the same code used
      // for read failures in writeAccessRules.
      throw new OtaException(false, 14, "Error writing access rules from file.", e);
    }

    return true;
  }
}
