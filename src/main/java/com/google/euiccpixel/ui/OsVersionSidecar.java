package com.google.euiccpixel.ui;

import android.app.FragmentManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.sidecar.AsyncTaskSidecar;
import com.google.euiccpixel.sidecar.SidecarFragment;

/**
 * A task that queries the eSE for the version of its operating system. The result can be retrieved
 * via {@link #getOsVersion()}.
 *
 * <p>The task takes an image type, which selects the chip to query.
 */
public class OsVersionSidecar extends AsyncTaskSidecar<String, OsVersion> {

  private OsVersion mOsVersion;

  public static OsVersionSidecar get(FragmentManager fragmentManager) {
    return SidecarFragment.get(fragmentManager, "OsVersionSidecar", OsVersionSidecar.class, null);
  }

  @Override
  protected OsVersion doInBackground(String imageType) {
    // imageType selects the chip helper. This runs off the main thread.
    int chipId = OtaApplication.get().getChipHelper(imageType).getChipId();

    return OtaApplication.get().getOtaUpdater().getOsVersion(chipId);
  }

  @Override
  protected void onPostExecute(OsVersion osVersion) {
    mOsVersion = osVersion;

    // State 2: finished, state 3: failed.
    if (mOsVersion.hasVersionNumber()) {
      setState(2, 0);
    } else {
      setState(3, 0);
    }
  }

  /** Retrieves the result of the version check. */
  public OsVersion getOsVersion() {
    // Null until onPostExecute has run.
    return mOsVersion;
  }
}
