/*
 * Error screen after a secure element reset that tells the user about a reboot and returns result
 * 0 to the flow when continue is pressed. The reboot message it shows depends on the request code
 * given to its factory.
 */
package ota.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.euiccpixel.R;

public class SeResetErrorFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static, so it is shared by all instances and reflects the latest newInstance call rather
     * than the instance on screen. onCreateView reads it to choose between the retry and plain
     * reboot messages.
     */
    public static boolean retryReboot = false;

    public static SeResetErrorFragment newInstance(int requestCode) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);

        // Only request code 6 sets the flag; any other request code clears it.
        if (requestCode == 6) {
            retryReboot = true;
        } else {
            retryReboot = false;
        }
        SeResetErrorFragment fragment = new SeResetErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // Passing null makes returnResult supply an empty bundle holding only the result.
        returnResult(0, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ota_update_error_se_reset_screen, container, false);

        TextView notifyReboot = (TextView) view.findViewById(R.id.ota_update_error_msg_notify_reboot);
        String msgNotifyReboot = getString(
                (retryReboot) ? R.string.ota_update_error_msg_notify_reboot_retry :
                R.string.ota_update_error_msg_notify_reboot);
        notifyReboot.setText(msgNotifyReboot);

        View continueButton = view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);
        return view;
    }
}
