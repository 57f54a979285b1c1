/*
 * Drives the update-in-progress screen by starting OtaUpdateSidecar and turning its state changes
 * into screen updates and results. The sidecar is looked up through the child fragment manager,
 * and run is only called when there is no saved state, so recreation does not start a second
 * upgrade. Listening is limited to the span between onResume and onPause. Progress states copy the
 * sidecar's progress into mProgress and refresh the bar and subtitle through ProgressFragment.
 * Final states end the screen with a handleResult code.
 */
package com.google.euiccpixel.ui;

import android.os.Bundle;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.ImageParameters;
import com.google.euiccpixel.sidecar.SidecarFragment;

public class OtaUpdateFragment extends ProgressFragment

        implements SidecarFragment.Listener {

  /**
   * Owner id and part number are stored only when present; getImageParams turns missing ones into
   * empty strings.
   */
  public static OtaUpdateFragment newInstance(int requestCode, ImageParameters imageParams) {

    Bundle args = new Bundle();
    args.putInt("request_code", requestCode);
    args.putString("IMAGE_TYPE", imageParams.getImageType());
    if (imageParams.hasOwnerId()) {
      args.putString("OWNER_ID", imageParams.getOwnerId());
    }
    if (imageParams.hasPartNumber()) {
      args.putString("PART_NUMBER", imageParams.getPartNumber());
    }

    OtaUpdateFragment fragment = new OtaUpdateFragment();
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * The same sidecar instance is used for run, for listener registration and for the identity
   * check in onStateChange.
   */
  private OtaUpdateSidecar mOtaUpdateSidecar;

  /**
   * Shown both as the bar value and, through the subtitle format string, as text; the sidecar
   * keeps it in the 0 to 100 range and forces 100 on success.
   */
  private int mProgress;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mOtaUpdateSidecar = OtaUpdateSidecar.get(getChildFragmentManager());
    if (savedInstanceState == null) {
      mOtaUpdateSidecar.run(getImageParams());
      mProgress = 0;
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    mOtaUpdateSidecar.addListener(this);
  }

  @Override
  public void onPause() {
    mOtaUpdateSidecar.removeListener(this);
    super.onPause();
  }

  @Override
  public void onStateChange(SidecarFragment fragment) {
    if (fragment == mOtaUpdateSidecar) {
      OtaLog.get().i("OtaUpdateFragment.onStateChange: " + mOtaUpdateSidecar.getState());
      // State 2 ends with code 0 and an output bundle with is_ota_successful set to true; states
      // 3, 4 and 5 end with codes 3, 5 and 6 and no output.
      switch (mOtaUpdateSidecar.getState()) {
        case 1:
          // Progress update
          mOtaUpdateSidecar.reset();
          mProgress = mOtaUpdateSidecar.getProgress();
          updateProgressInfo();
          mOtaUpdateSidecar.reset();
          break;
        case 2:
          Bundle output = new Bundle();
          output.putBoolean("is_ota_successful", true);
          mOtaUpdateSidecar.reset();
          handleResult(0, output);
          break;
        case 3:
          handleResult(3, null);
          break;
        case 4:
          handleResult(5, null);
          break;
      case 5:
        handleResult(6, null);
        break;
      default:
          // Other states are ignored.
          break;
      }
    }
  }
  @Override
  protected String getProgressTitle() {
    return getString(R.string.ota_update_title);
  }

  @Override
  protected CharSequence getProgressInfo() {
    return getString(R.string.ota_update_subtitle, mProgress);
  }
  @Override
  protected int getProgressValue() {
    return mProgress;
  }
  private ImageParameters getImageParams() {
    // A missing image type falls back to the flags' default chip 1 image, and missing owner id or
    // part number become empty strings.
    String imageType = getArguments().getString("IMAGE_TYPE", OtaApplication.get().getOtaFlags().getDefaultImageChip1());
    String ownId = getArguments().getString("OWNER_ID", "");
    String partNum = getArguments().getString("PART_NUMBER", "");
    return new ImageParameters(imageType, ownId, partNum);
  }

  /**
   * The outcome returned by the background upgrade; OtaUpdateSidecar maps each value to its own
   * state.
   */
  public enum ExecuteResult {
    SUCCESS,
    FAILED,
    FAILED_NEED_REBOOT,
    FAILED_NEED_REBOOT_RETRY
  }
}
