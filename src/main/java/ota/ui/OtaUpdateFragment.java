/*
 * Starts an OTA update through an OtaUpdateSidecar and turns the sidecar's numeric states into
 * progress redraws or a final result. On first creation it builds a Triplet from the arguments and
 * starts the update; after recreation it only fetches the sidecar again from the child fragment
 * manager, without starting a new run. The listener is registered only between onResume and
 * onPause.
 */
package ota.ui;

import android.os.Bundle;

import app.async.FragmentSidecars;
import app.ese.model.Triplet;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;

import euicc.metrics.EuiccPixelLogger;

/** OTA update progress screen. */
public class OtaUpdateFragment extends OtaUpdateProgressFragment
    implements FragmentSidecars.Listener {

  public OtaUpdateSidecar sidecar;
  public int progress;

  /**
   * A null or empty owner id or part number is left out of the arguments, so onCreate reads it
   * back as "" through its defaults. A null title makes getString fall back to the configured
   * default image type.
   */
  public static OtaUpdateFragment newInstance(
      int requestCode, Triplet firmwareTriplet) {
    Bundle args = new Bundle();
    args.putInt("request_code", requestCode);
    args.putString("IMAGE_TYPE", firmwareTriplet.title);
    if (firmwareTriplet.value != null && !firmwareTriplet.value.isEmpty()) {
      args.putString("OWNER_ID", firmwareTriplet.value);
    }
    if (firmwareTriplet.detail != null && !firmwareTriplet.detail.isEmpty()) {
      args.putString("PART_NUMBER", firmwareTriplet.detail);
    }
    OtaUpdateFragment fragment = new OtaUpdateFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    sidecar = OtaUpdateSidecar.getInstance(getChildFragmentManager());
    // Starting only when savedState is null keeps a configuration change from launching a second
    // update.
    if (savedState == null) {
      sidecar.startUpdate(
          new Triplet(
              getArguments().getString(
                  "IMAGE_TYPE", OtaApplication.instance.getConfig().getDefaultImageType()),
              getArguments().getString("OWNER_ID", ""),
              getArguments().getString("PART_NUMBER", "")));
      progress = 0;
    }
  }

  @Override
  public CharSequence getSubtitle() {
    return getString(R.string.ota_update_subtitle, progress);
  }

  @Override
  public int getProgress() {
    return progress;
  }

  @Override
  public void onStateChange(FragmentSidecars asyncTask) {
    if (asyncTask != sidecar) {
      return;
    }
    EuiccPixelLogger.getInstance().info("OtaUpdateFragment.onStateChange: " + sidecar.state);
    // State 1 copies progress and redraws; state 2 returns 0 with is_ota_successful set to true;
    // states 3, 4 and 5 return 3, 5 and 6. For example, a FAILED_NEED_REBOOT run arrives here as
    // state 4 and returns code 5.
    switch (sidecar.state) {
      case 1:
        sidecar.setState(0, 0);
        progress = sidecar.progress;
        // The views belong to the base class and are only set once its onCreateView has run, so
        // each is checked before use.
        if (subtitleView != null) {
          subtitleView.setText(getSubtitle());
        }
        if (progressBar != null) {
          progressBar.setProgress(getProgress());
        }
        sidecar.setState(0, 0);
        break;
      case 2:
        Bundle result = new Bundle();
        result.putBoolean("is_ota_successful", true);
        sidecar.setState(0, 0);
        returnResult(0, result);
        break;
      case 3:
        returnResult(3, null);
        break;
      case 4:
        returnResult(5, null);
        break;
      case 5:
        returnResult(6, null);
        break;
      default:
    }
  }

  @Override
  public void onPause() {
    sidecar.removeListener(this);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    sidecar.addListener(this);
  }

  /**
   * Result of an OTA update run.
   */
  public enum ExecuteResult {
    /**
     * OtaUpdateSidecar.onPostExecute turns SUCCESS into state 2, FAILED_NEED_REBOOT into 4 and
     * FAILED_NEED_REBOOT_RETRY into 5. Anything else, FAILED included, becomes 3.
     */
    SUCCESS,
    FAILED,
    FAILED_NEED_REBOOT,
    FAILED_NEED_REBOOT_RETRY
  }
}
