/*
 * Shows the finished-update screen with a composed icon and fetches the OS version through an
 * OsVersionSidecar, writing the outcome into the version views. The lookup starts only on first
 * creation, using the IMAGE_TYPE argument or the configured default; after recreation the sidecar
 * is fetched again from the child fragment manager. State changes are handled only while the
 * listener is registered between onResume and onPause. The continue button returns code 0 with no
 * extras.
 */
package ota.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import compat.content.DrawableLoader;

import app.async.FragmentSidecars;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;

/** Displays the OTA update complete screen. */
public class OtaUpdateSuccessFragment extends BaseFragment
        implements View.OnClickListener, FragmentSidecars.Listener {

    public OsVersionSidecar sidecar;
    public TextView versionNumberView;
    public TextView versionLabelTitleView;
    public TextView versionLabelView;

    @Override
    public void onStateChange(FragmentSidecars asyncTask) {
        if (asyncTask != sidecar) {
            return;
        }
        int resId;
        // State 1 puts a running text and state 3 an error text in the version number view. State
        // 2 fills the number and label from osVersionInfo, leaving both untouched when it is null.
        // Other states change nothing.
        switch (sidecar.state) {
            case 1:
                resId = R.string.information_os_version_running;
                break;
            case 2:
                if (sidecar.osVersionInfo != null) {
                    versionNumberView.setText(sidecar.osVersionInfo.platform);
                    versionLabelView.setText(sidecar.osVersionInfo.imageName());
                }
                return;
            case 3:
                resId = R.string.information_os_version_error;
                break;
            default:
                return;
        }
        versionNumberView.setText(getString(resId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sidecar = OsVersionSidecar.getInstance(getChildFragmentManager());
        // Skipping the lookup after a saved-state restore keeps a configuration change from
        // starting it twice.
        if (savedInstanceState == null) {
            String defaultImageType = OtaApplication.instance.getConfig().getDefaultImageType();

            sidecar.execute(getArguments().getString("IMAGE_TYPE", defaultImageType));
        }
    }

    /**
     * The image type stored here is the one the version lookup in onCreate asks for.
     */
    public static OtaUpdateSuccessFragment newInstance(int requestCode, String imageType) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("IMAGE_TYPE", imageType);
        OtaUpdateSuccessFragment fragment = new OtaUpdateSuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ota_update_success_screen, container, false);

        View removeButton = view.findViewById(R.id.continue_button);
        removeButton.setOnClickListener(this);

        ImageView completeImage = view.findViewById(R.id.ota_update_complete_image);
        completeImage.setImageDrawable(getSimCardIcon());

        versionNumberView = view.findViewById(R.id.ota_update_complete_version_number);
        versionLabelTitleView = view.findViewById(R.id.ota_update_complete_version_label_title);
        // Only the label title gets fixed text here; the number and label are filled later by
        // onStateChange.
        versionLabelTitleView.setText(getString(R.string.information_os_version_label_title));
        versionLabelView = view.findViewById(R.id.ota_update_complete_version_label);
        return view;
    }

    @Override
    public Drawable getSimCardIcon() {
        Drawable simCardIconRaw = DrawableLoader.getDrawable(getContext(), R.drawable.ic_system_update_24dp);
        Drawable checkIconRaw = DrawableLoader.getDrawable(getContext(), R.drawable.ic_check_circle_green_16dp);
        Drawable[] layers = new Drawable[2];
        layers[0] = simCardIconRaw;
        layers[1] = checkIconRaw;
        LayerDrawable simCardIcon = new LayerDrawable(layers);
        // Layer 0, the update icon, is inset 2 px on its right, while layer 1, the check badge, is
        // pinned to the bottom-end corner, so the badge sits over the icon's lower corner.
        simCardIcon.setLayerInsetRight(0, 2);
        simCardIcon.setLayerGravity(1, Gravity.END | Gravity.BOTTOM);
        return simCardIcon;
    }

    @Override
    public void onClick(View v) {
        returnResult(0, null);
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
}
