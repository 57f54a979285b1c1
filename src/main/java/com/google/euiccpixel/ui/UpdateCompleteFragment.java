/*
 * Shows the success screen with a layered icon and the OS version that OsVersionSidecar fetches
 * for the image type stored in the arguments. The sidecar is started only on first creation and is
 * listened to between onResume and onPause. State 1 shows the running text, state 2 fills the
 * version number and label, and state 3 shows the error text. Tapping continue ends the screen
 * with result 0 and no output.
 */
package com.google.euiccpixel.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.sidecar.SidecarFragment;

public class UpdateCompleteFragment extends BaseFragment
        implements View.OnClickListener, SidecarFragment.Listener {

  /**
   * A null image type is stored as-is, and getImageType then falls back to the default chip 1
   * image.
   */
  public static UpdateCompleteFragment newInstance(int requestCode, String imageType) {

    Bundle args = new Bundle();
    args.putInt("request_code", requestCode);
    args.putString("IMAGE_TYPE", imageType);
    UpdateCompleteFragment fragment = new UpdateCompleteFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Assigned in onCreateView and updated from onStateChange; the label title is set once, and the
   * other two change with the sidecar's state.
   */
  private TextView mOsVersionNumberTextView;
  private TextView mOsVersionLabelTitleTextView;
  private TextView mOsVersionLabelTextView;

  private OsVersionSidecar mOsVersionSidecar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mOsVersionSidecar = OsVersionSidecar.get(getChildFragmentManager());
    // With saved state, no new run is started; the screen relies on the state changes delivered
    // once the listener is added in onResume.
    if (savedInstanceState == null) {
      mOsVersionSidecar.run(getImageType());
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    mOsVersionSidecar.addListener(this);
  }

  @Override
  public void onPause() {
    mOsVersionSidecar.removeListener(this);

    super.onPause();
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.ota_update_success_screen, container, false);
    View continuebtn = view.findViewById(R.id.continue_button);
    continuebtn.setOnClickListener(this);
    ImageView imageIcon = view.findViewById(R.id.ota_update_complete_image);
    imageIcon.setImageDrawable(getIcon());
    mOsVersionNumberTextView = view.findViewById(R.id.ota_update_complete_version_number);
    mOsVersionLabelTitleTextView = view.findViewById(R.id.ota_update_complete_version_label_title);
    mOsVersionLabelTitleTextView.setText(getString(R.string.information_os_version_label_title));
    mOsVersionLabelTextView = view.findViewById(R.id.ota_update_complete_version_label);
    return view;
  }

  @Override
  protected Drawable getIcon() {
    Drawable[] layers = new Drawable[2];

    layers[0] = ContextCompat.getDrawable(getContext(), R.drawable.ic_system_update_24dp);
    layers[1] = ContextCompat.getDrawable(getContext(), R.drawable.ic_check_circle_green_16dp);

    LayerDrawable icons = new LayerDrawable(layers);
    // Layer 0 is the update icon, pulled in 2 pixels from the right edge, and layer 1 is the green
    // check badge placed at the bottom end corner.
    icons.setLayerInsetRight(0, 2);
    icons.setLayerGravity(1, Gravity.END | Gravity.BOTTOM);
    return icons;
  }

  @Override
  public void onClick(View v) {
    handleResult(0, null);
  }


  @Override
  public void onStateChange(SidecarFragment fragment) {
    if (fragment == mOsVersionSidecar) {
      switch (mOsVersionSidecar.getState()) {
        case 1:
          mOsVersionNumberTextView.setText(
                  getString(R.string.information_os_version_running));
          break;
        case 2:
          OsVersion osVersion = mOsVersionSidecar.getOsVersion();
          // A null version leaves both text views as they were, so the running text from state 1
          // stays visible.
          if (osVersion != null) {
            mOsVersionNumberTextView.setText(osVersion.getVersionNumber());
            mOsVersionLabelTextView.setText(osVersion.getLabel());
          }
          break;
        case 3:
          mOsVersionNumberTextView.setText(
                  getString(R.string.information_os_version_error));
          break;
        default:
          // The other states can be ignored.
          break;
      }
    }
  }
  private String getImageType() {
    // Falls back to the flags' default chip 1 image type when the arguments carry none.
    return getArguments().getString("IMAGE_TYPE", OtaApplication.get().getOtaFlags().getDefaultImageChip1());
  }
}
