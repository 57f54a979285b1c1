/*
 * Error screen that asks for a reboot, picking one of two messages by request code, and reports
 * result 0 to the flow controller when continue is tapped.
 */
package com.google.euiccpixel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.euiccpixel.R;

/** OTA error screen asking for a manual reboot. */
public class OtaUpdateErrorForManualRebootFragment extends BaseFragment
    implements View.OnClickListener {

  /**
   * Static, so it is shared by all instances: the latest newInstance call decides the message for
   * any instance whose view is inflated after it.
   */
  private static boolean need_retry = false;

  public static OtaUpdateErrorForManualRebootFragment newInstance(int requestCodem) {
    Bundle args = new Bundle();
    // Only the request code is stored; BaseFragment.onCreate also reads "ota_type", which then
    // comes back as 0.
    args.putInt("request_code", requestCodem);
    // Request code 6 shows the retry message.
    if (requestCodem == 6) {
      need_retry = true;
    } else {
      need_retry = false;
    }
    OtaUpdateErrorForManualRebootFragment fragment = new OtaUpdateErrorForManualRebootFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View view = inflater.inflate(R.layout.ota_update_error_se_reset_screen, container, false);
    TextView errorDescription =
        (TextView) view.findViewById(R.id.ota_update_error_msg_notify_reboot);
    if (need_retry) {
      errorDescription.setText(getString(R.string.ota_update_error_msg_notify_reboot_retry));
    } else {
      errorDescription.setText(getString(R.string.ota_update_error_msg_notify_reboot));
    }
    view.findViewById(R.id.continue_button).setOnClickListener(this);
    return view;
  }

  @Override
  public void onClick(View v) {
    // With null data, BaseFragment builds a new Bundle holding result 0 and passes it to onNext
    // with this fragment's request code.
    handleResult(0, null);
  }
}
