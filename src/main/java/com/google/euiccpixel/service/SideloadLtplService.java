/*
 * Runs an LTPL sideload as a job. It proceeds only for the system user with developer options on,
 * then stores the app's OtaFlags and hands the job to a SideloadLtplThread. The static accessors
 * expose that config and the asset lookup for a given instance. findApduAsset turns the secure
 * element OS version property into a short ASCII tag and returns the bundled APDU asset whose name
 * carries it.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.UserManager;
import android.provider.Settings;

import c.a.b.jobs.SideloadLtplThread;
import app.log.Logger;
import c.a.b.system.SystemPropertiesReflector;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.OtaFlags;

import java.io.IOException;

/**
 * A service class to sideload LTPL.
 */
public class SideloadLtplService extends JobService {

  /**
   * Null until onStartJob passes both checks; it is set before the worker thread starts.
   */
  public OtaFlags installer;

  @Override
  public boolean onStartJob(JobParameters params) {
    if (!getSystemService(UserManager.class).isSystemUser()) {
      Logger.getInstance()
          .info("Ending SideloadLtplService because of non-system user");
      return false;
    }

    // A missing setting defaults to 0, which counts as disabled.
    boolean enabled =
        Settings.Global.getInt(
            OtaApplication.instance.getContentResolver(),
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
            != 0;
    if (!enabled) {
      Logger.getInstance().info("Skip sideloading OPL because developer option is not enabled");
      return false;
    }

    Logger.getInstance().info("Sideload LTPL service started");
    installer = OtaApplication.instance.getOtaFlags();
    new SideloadLtplThread(this, params).start();
    // Returning true keeps the job active after this method returns; it ends only when jobFinished
    // is called for these params.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }

  public static String findApduAssetOf(SideloadLtplService service) {
    return service.findApduAsset();
  }

  public static OtaFlags getInstaller(SideloadLtplService service) {
    return service.installer;
  }

  public final String findApduAsset() {
    // Convert the real version to ASCII
    String osVersion = SystemPropertiesReflector.getProperty("persist.vendor.se.osversion",
        "SN300_A3_00305758");
    String osVersionAscii = "";
    // The last six characters are read as three hex pairs, each becoming one character; a tail of
    // 413132 gives A12. A non-hex pair makes parseInt throw NumberFormatException, which this
    // method does not catch.
    if (osVersion != null && osVersion.length() >= 6) {
      String lastSixChars = osVersion.substring(osVersion.length() - 6);
      StringBuilder asciiVersion = new StringBuilder();
      for (int i = 0; i < lastSixChars.length(); i += 2) {
        int charCode = Integer.parseInt(lastSixChars.substring(i, i + 2), 16);
        asciiVersion.append((char) charCode);
      }
      osVersionAscii = asciiVersion.toString();
    } else {
      Logger.getInstance().warn("Invalid OS version: %s", osVersion);
    }

    // Search the APDU file
    if (!osVersionAscii.isEmpty()) {
      try {
        String[] assetList = getAssets()
            .list("apdu");
        if (assetList != null) {
          String osVersionAsciiToMatch = osVersionAscii;
          for (String name : assetList) {
            // The first name in the order list returns that starts with install_ts48 and contains
            // the tag wins; the returned path is relative to the assets root.
            if (name.startsWith("install_ts48") &&
                name.contains(osVersionAsciiToMatch)) {
              Logger.getInstance().info("Matched APDU file found for OS version: %s",
                  osVersionAsciiToMatch);
              return "apdu/" + name;
            }
          }
        }
      } catch (IOException ex) {
        Logger.getInstance().errorWithThrowable(ex, "Error listing asset files");
      }
      Logger.getInstance().warn("No matching APDU file found for OS version: %s",
          osVersionAscii);
    } else {
      Logger.getInstance().warn("Decoded OS version is empty.");
    }
    // Null covers a null or too-short version, a listing error and no matching asset.
    return null;
  }

  /**
   * An enumeration to define the sideloading state of LTPL.
   */
  public enum LtplSideloadState {
    INSTALLING,
    INSTALLED,
    FAILED
  }
}
