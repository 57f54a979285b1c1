/*
 * Shows a fixed error message after a failed update and, when the continue button is tapped,
 * reports result 0 with no output bundle through handleResult.
 */
package com.google.euiccpixel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.euiccpixel.R;

public class OtaUpdateErrorFragment extends BaseFragment implements View.OnClickListener{

    /**
     * The request code is kept in the arguments bundle, which Android restores when it recreates
     * the fragment.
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
        TextView otaUpdateErrorMsg = view.findViewById(R.id.ota_update_error_msg1);
        otaUpdateErrorMsg.setText(getString(R.string.ota_update_error_msg1));
        View continuebtn = view.findViewById(R.id.continue_button);
        continuebtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        handleResult(0, null);
    }
}
