/*
 * Shows a fixed error message with one button. Tapping the button sends result code 0 with no
 * extras back through returnResult, which is the same code and shape the success screen uses.
 */
package ota.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.euiccpixel.R;

/** Displays the OTA update error screen. */
public class OtaUpdateErrorFragment extends BaseFragment implements View.OnClickListener {

  /**
   * The request code goes into the fragment arguments under "request_code", so it survives when
   * the fragment is recreated.
   */
  public static OtaUpdateErrorFragment newInstance(int requestCode) {
    Bundle args = new Bundle();
    args.putInt("request_code", requestCode);
    OtaUpdateErrorFragment fragment = new OtaUpdateErrorFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.ota_update_error_screen, container, false);
    TextView infoTextView = view.findViewById(R.id.ota_update_error_msg1);
    infoTextView.setText(getString(R.string.ota_update_error_msg1));
    View retryButton = view.findViewById(R.id.continue_button);
    retryButton.setOnClickListener(this);
    return view;
  }

  @Override
  public void onClick(View v) {
    returnResult(0, null);
  }
}
