/*
 * Checks and applies a Felica SD tag patch on the "eSE1" secure element. isDeviceImpacted limits
 * the patch to Gen24 devices whose OS version tag is in a flag-provided set. isUpdateNeeded first
 * trusts a persistent system property; otherwise it reads tag 0x66 from three applets over OMAPI
 * and compares each reading with the expected hex string from OtaFlags, setting the property once
 * all three match. update replays APDUs from a flag-supplied file through ApduHelper, and
 * GeneralUpdater.startUpdate then calls isUpdateNeeded to confirm the patch took effect.
 */
package com.google.euiccpixel.ota;

import android.content.Context;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelException;
import com.google.euiccpixel.telephony.UiccLogicalChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** OTA Updater for Felica SD tag patch. */
public class FelicaSdUpdater extends GeneralUpdater {
  private Context mContext;
  private OtaFlags mOtaFlag;

  FelicaSdUpdater(Context context) {
    mContext = context;
    mOtaFlag = OtaApplication.get().getOtaFlags();
  }

  @Override
  protected String getUpdaterName() {
    return "Felica SD updater";
  }

  public static boolean isDeviceImpacted(OsVersion osVersion) {
    // A fresh OtaFlags is built here because this static check has no instance flags, and a null
    // version is treated as not impacted.
    OtaFlags flags = new OtaFlags();
    return DevicesFlags.isGen24Device()
        && osVersion != null
        && flags.getFelicaSdTagPatchFcSet().contains(osVersion.getVersionTagFC());
  }

  @Override
  public boolean isUpdateNeeded() {
    if (isFelicaSdPatched()) {
      OtaLog.get().i("Felica SD is already updated...");
      return false;
    }

    // The && chain checks the three applets in order, so the first mismatch skips opening channels
    // to the rest.
    boolean isUpdated =
        isTag66Expected(mOtaFlag.getFelicaAmsdAid(), mOtaFlag.getExpectedFelicaAmsd())
            && isTag66Expected(mOtaFlag.getFelicaSdClfdbAid(), mOtaFlag.getExpectedFelicaSdClfdb())
            && isTag66Expected(mOtaFlag.getFelicaSdAid(), mOtaFlag.getExpectedFelicaSd());
    if (isUpdated) {
      OtaLog.get().i("Felica SD is updated...");
      // Recording the property makes later calls return early without any OMAPI reads.
      setFelicaSdPatched();
    } else {
      OtaLog.get().i("Felica SD needs update...");
    }
    return !isUpdated;
  }

  @Override
  public boolean update() {
    try {
      String flagFile = mOtaFlag.getFelicaSdTagPatchLocation();
      ApduHelper apduHelper = ApduHelper.getApduHelper(mContext);
      // An OtaException is caught below and turned into false, which makes startUpdate try again
      // until its retry limit.
      apduHelper.executeApduFromFile(flagFile, mOtaFlag.getSdPatchAid(), "eSE1");
      return true;
    } catch (OtaException e) {
      OtaLog.get().e(e, "Failed to update Felica SD tag.");
      return false;
    }
  }

  /*
   * Get the Tag-66 response using OMAPI API and compare with the expected value
   * provided in OTA flag.
   */
  private boolean isTag66Expected(String felicaAid, String expectedVal) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    OmapiUiccChannelApi omapiSlot0 = new OmapiUiccChannelApi(mContext, "eSE1");

    // try-with-resources closes the logical channel even when a read throws.
    try (UiccLogicalChannel channel = UiccLogicalChannel.open(omapiSlot0, felicaAid)) {
      // Keep reading the tag66 response while the bytes responded are 256.
      int length;
      do {
        // CLA 0x80, INS 0xCA, P2 0x66 asks the applet for tag 0x66. The reply is hex text, two
        // characters per byte, so a 512-character reply is 256 bytes and another read follows,
        // while a 300-character (150-byte) reply ends the loop.
        String response = channel.execApdu(0x80, 0xCA, 0, 0x66, "");
        length = response.length() / 2;
        os.write(response.getBytes());
      } while (length == 256);
    } catch (UiccChannelException | IOException e) {
      OtaLog.get().e(e, "Failed to check Felica Tag66");
    }
    // The stored chunks are hex characters, so this string is every reply joined together, and it
    // is compared case-sensitively with the expected value.
    String responseHex = os.toString();
    return expectedVal.equals(responseHex);
  }

  /**
   * Set the system property to mark Felica SD has been patched.
   */
  public static void setFelicaSdPatched() {
    SystemPropertiesReflector.set("persist.vendor.se.felica_sd_patched", "true");
  }

  /**
   * Reset the system property to mark Felica SD has not been patched.
   */
  public static void resetFelicaSdPatched() {
    SystemPropertiesReflector.set("persist.vendor.se.felica_sd_patched", "false");
  }

  /** Check if Felica SD tag has been patched. */
  public static boolean isFelicaSdPatched() {
    // A missing property reads as "false", so only an exact "true" counts as patched.
    return "true"
        .equals(SystemPropertiesReflector.get("persist.vendor.se.felica_sd_patched", "false"));
  }
}
