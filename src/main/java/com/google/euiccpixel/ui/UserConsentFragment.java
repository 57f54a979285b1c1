/*
 * Shows the consent screen before an over-the-air image update of a chip and turns the user's
 * choice into a result bundle. onCreate starts an OsVersionSidecar lookup of the chip's current OS
 * version, and onCreateView fills the texts and warnings from the target image type, the device
 * flags and a system property. onStateChange later fills in the current image and patch once the
 * sidecar reports. Pressing continue runs a chain of checks in handleConfirmation that either
 * shows a blocking alert or reports choice 0, while dismiss reports choice 1. mIsNonCompliantImage
 * and mCurrentImageLabel carry results from the view setup and from the sidecar into those checks.
 */
package com.google.euiccpixel.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.ota.OtaUtilsThales;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.sidecar.SidecarFragment;
import com.google.euiccpixel.ui.dialog.AlertDialogFragment;

/** Ui logic to show a dialog fragment which ask for user consent */
public class UserConsentFragment extends BaseFragment
        implements AlertDialogFragment.OnDismissListener, View.OnClickListener,
                SidecarFragment.Listener {
    /**
     * Label of the image currently on the chip, taken from the sidecar result in
     * displayImageLabel. It stays null until that result arrives, and while it is null the
     * same-image check in handleConfirmation is skipped.
     */
    private String mCurrentImageLabel;
    private TextView mCurrentImageTextView;
    private TextView mCurrentPatchTextView;
    private OsVersionSidecar mOsVersionSidecar;
    /**
     * Set to true in onCreateView when the image type check flags the target; handleConfirmation
     * then blocks the update with alert 4.
     */
    private Boolean mIsNonCompliantImage = false;

    /** Creates a new instance of UserConsentFragment */
    public static UserConsentFragment newInstance(int requestCode, String targetImageType) {
        // Both values go into the arguments bundle so they come back when the fragment is
        // recreated; getImageType reads IMAGE_TYPE back from it.
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("IMAGE_TYPE", targetImageType);
        UserConsentFragment fragment = new UserConsentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        mOsVersionSidecar = OsVersionSidecar.get(getChildFragmentManager());
        // Only a fresh creation starts the version lookup; when restoring from saved state, the
        // sidecar obtained above is used without a new run.
        if (savedInstance == null) {
            mOsVersionSidecar.run(getImageType());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        View view = inflater.inflate(R.layout.ota_update_user_consent_screen, container, false);
        view.findViewById(R.id.dismiss_button).setOnClickListener(this);
        view.findViewById(R.id.continue_button).setOnClickListener(this);

        ImageView imageIcon = (ImageView) view.findViewById(R.id.ota_user_consent_image);
        imageIcon.setImageDrawable(getIcon());

        String imageType = getImageType();
        OtaFlags otaFlags = new OtaFlags();

        // On two-chip devices the title and first message depend on which chip the target names:
        // an image type containing the chip 2 default name gets the st33 texts, and any other gets
        // the st54 texts.
        if (DevicesFlags.hasTwoChips()) {
            TextView otaUserConsentTitle =
                    (TextView) view.findViewById(R.id.ota_user_consent_title);
            TextView otaUserConsentMsg1 = (TextView) view.findViewById(R.id.ota_user_consent_msg1);
            TextView eidChangeTextView =
                    (TextView) view.findViewById(R.id.ota_user_consent_warning_eid_change);
            if (imageType.contains(otaFlags.getDefaultNameChip2())) {
                otaUserConsentTitle.setText(
                        getResources().getString(R.string.ota_user_consent_title_st33));
                otaUserConsentMsg1.setText(
                        getResources().getString(R.string.ota_user_consent_msg1_st33));
            } else {
                otaUserConsentTitle.setText(
                        getResources().getString(R.string.ota_user_consent_title_st54));
                otaUserConsentMsg1.setText(
                        getResources().getString(R.string.ota_user_consent_msg1_st54));
                // No EID change warning when the target is not the second chip
                eidChangeTextView.setText("");
            }
        }

        String newImage = getString(R.string.ota_user_consent_new_image, getImageType());
        TextView newImageTextView = (TextView) view.findViewById(R.id.ota_user_consent_new_image);
        newImageTextView.setText(newImage);

        mCurrentImageTextView = (TextView) view.findViewById(R.id.ota_user_current_chip_image);
        mCurrentPatchTextView = (TextView) view.findViewById(R.id.ota_user_current_chip_patch);
        // A target that is not among the values of OsVersion.labelMap gets the red unknown-image
        // warning and skips the compliance check entirely, so mIsNonCompliantImage stays false for
        // it.
        if (!OsVersion.labelMap.containsValue(imageType)) {
            TextView unknownImageTextView =
                    (TextView) view.findViewById(R.id.ota_user_consent_warning_unknown_image);
            unknownImageTextView.setTextColor(getResources().getColor(R.color.warningRed, null));
            unknownImageTextView.setText(
                    getResources().getString(R.string.ota_user_consent_warning_unknown_image));
            unknownImageTextView.setVisibility(View.VISIBLE);
        } else {
            TextView nonCompliantImageTextView =
                    (TextView) view.findViewById(R.id.ota_user_consent_warning_non_compliant_image);
            nonCompliantImageTextView.setTextColor(getResources().getColor(R.color.warningRed,
                                                                           null));
            // With the check enabled, the warning appears only for images that OtaUtilsThales
            // reports as non-compliant; with it disabled, the same view instead warns that the
            // check is bypassed.
            if (OtaFlags.shouldCheckImageTypeBeforeUpgrade()) {
                OtaLog.get().i("ImageType check needed.");
                if (OtaUtilsThales.isNonCompliantImage(imageType)) {
                    mIsNonCompliantImage = true;
                    nonCompliantImageTextView.setText(getResources().getString(
                        R.string.ota_user_consent_warning_non_compliant_image));
                    nonCompliantImageTextView.setVisibility(View.VISIBLE);
                }
            } else {
                OtaLog.get().i("ImageType check bypassed.");
                nonCompliantImageTextView.setText(getResources().getString(
                    R.string.ota_user_consent_warning_bypass_image_type_check));
                nonCompliantImageTextView.setVisibility(View.VISIBLE);
            }
        }

        // Secure ranging capable devices updating the first chip
        if (DevicesFlags.isSecureRangingCapableDevice() &&
            imageType.contains(otaFlags.getDefaultNameChip1())) {
            OtaLog.get().i("UWB check applicable");
            TextView otaUserConsentMsg4 =
                    (TextView) view.findViewById(R.id.ota_user_consent_msg4);
            // The property is expected to hold three comma-separated tags, the second being the
            // patchability tag; for example, a value with two commas splits into three tags and
            // versionTags[1] is the middle one. Any other count, or an invalid middle tag, shows
            // warning 1.
            String osVersionProp = SystemPropertiesReflector.get("persist.vendor.se.osversion", "");
            String[] versionTags = new String[0];
            if (osVersionProp != null) {
                versionTags = osVersionProp.split(",");
            }
            if (osVersionProp == null ||
                versionTags.length != 3 ||
                versionTags[1] == null ||
                !OtaUtilsThales.isPatchabilityTagValid(versionTags[1])) {
               OtaLog.get().e("Unable to get OS version/type");
               otaUserConsentMsg4.setTextColor(getResources().getColor(R.color.warningRed, null));
               otaUserConsentMsg4.setText(getResources().getString(
                        R.string.ota_user_consent_warning_1));
               otaUserConsentMsg4.setVisibility(View.VISIBLE);
            } else {
               OtaLog.get().i("OS version %s", osVersionProp);
               // An OFL tag needs no warning, while a non-OFL tag shows warning 2 only on Gen21,
               // B3 and Gen22 devices.
               if (OtaUtilsThales.isPatchabilityTagTypeOfl(versionTags[1])) {
                   OtaLog.get().i("Running an OFL Image");
               } else {
                   OtaLog.get().i("Running a Non-OFL Image");
                   if (DevicesFlags.isGen21Device() || DevicesFlags.isB3Device() ||
                           DevicesFlags.isGen22Device()) {
                      otaUserConsentMsg4.setTextColor(getResources().getColor(R.color.warningRed,
                        null));
                      otaUserConsentMsg4.setText(getResources().getString(
                        R.string.ota_user_consent_warning_2));
                      otaUserConsentMsg4.setVisibility(View.VISIBLE);
                   }
               }
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while the fragment is resumed, so onStateChange updates
        // the text views only between onResume and onPause.
        mOsVersionSidecar.addListener(this);
    }

    @Override
    public void onPause() {
        mOsVersionSidecar.removeListener(this);
        super.onPause();
    }

    /**
     * Alert dismissals need no follow-up here: the screen stays in place and the user may press
     * continue again.
     */
    @Override
    public void onDismiss(int tag) {
    }


    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.continue_button:
                handleConfirmation();
                break;

            case R.id.dismiss_button:
                handleDismissal();
                break;
        }
    }

    @Override
    public void onStateChange(SidecarFragment fragment) {
        if (fragment == mOsVersionSidecar) {
            // State 2 means the OS version was fetched successfully
            if (mOsVersionSidecar.getState() != 2) {
                // Any state other than success shows the label of a default-constructed OsVersion
                // instead.
                displayImageLabel(null);
            } else {
                OsVersion osVersion = mOsVersionSidecar.getOsVersion();
                displayImageLabel(osVersion);
            }
        }
    }

    private void displayImageLabel(OsVersion osVersion) {
        if (osVersion == null) {
            osVersion = new OsVersion();
        }
        String targetImage = getImageType();
        String displayLabelString = osVersion.getLabel();
        // On a one-chip device, an unknown current image while targeting ST33 means there is no
        // ST33 chip, so a no-chip message is shown and mCurrentImageLabel is left unchanged rather
        // than set to the unknown label.
        if ("unknown_image".equals(displayLabelString) &&
            !DevicesFlags.hasTwoChips() && targetImage.contains("ST33")){
            displayLabelString = getString(R.string.ota_user_warning_no_chip_st33_on_this_device);
        } else {
            mCurrentImageLabel = displayLabelString;
        }

        String msgCurrentChipImage =
                String.format(getString(R.string.ota_user_current_chip_image), displayLabelString);
        mCurrentImageTextView.setText(msgCurrentChipImage);

        // The patch line is written only when the FD version tag exists; otherwise the text view
        // keeps whatever it held before.
        if (osVersion.hasVersionTagFD()) {
            String msgCurrentChipPatch =
                    String.format(
                            getString(R.string.ota_user_current_chip_patch),
                            osVersion.getVersionTagFD());
            mCurrentPatchTextView.setText(msgCurrentChipPatch);
        }
    }

    private void handleDismissal() {
        // Tag 3 goes to onDismiss, which ignores it; the result with choice 1 is reported right
        // after the alert is shown, without waiting for it to close.
        AlertDialogFragment.show(this, AlertDialogFragment.OnDismissListener.class,
                3,
                getString(R.string.dialer_code_alert_title),
                getString(R.string.dialer_code_alert_body_text));
        handleResult(1, generateOutput(1));
    }

    private void handleConfirmation() {
        // The checks run in a fixed order, and the first one that fails shows its alert and stops:
        // battery (only when that check is enabled), network, inactive eSIM slot for chip 2
        // targets, non-compliant image, and then an upgrade to the image already on the chip.
        // Choice 0 is reported only when all of them pass.
        if (OtaFlags.shouldCheckBatteryStatusBeforeUpgrade() && !isBatteryGoodForOtaUpdate()) {
            AlertDialogFragment.show(this, AlertDialogFragment.OnDismissListener.class,
                1,
                getString(R.string.low_battery_alert_title),
                getString(R.string.low_battery_alert_body_text));
        } else if (!isOnline()) {
            AlertDialogFragment.show(this, AlertDialogFragment.OnDismissListener.class,
                    2,
                    getString(R.string.no_network_alert_title),
                    getString(R.string.no_network_alert_body_text));
        } else if (getImageType().contains(new OtaFlags().getDefaultNameChip2()) &&
                !OtaApplication.get().getUiccSlotsManager().isEsimSlotActive() ) {
            AlertDialogFragment.show(this, AlertDialogFragment.OnDismissListener.class,
                    3,
                    getString(R.string.inactive_esim_slot_alert_title),
                    getString(R.string.inactive_esim_slot_alert_body_text));
        } else if (mIsNonCompliantImage){
            AlertDialogFragment.show(this, AlertDialogFragment.OnDismissListener.class,
                    4,
                    getString(R.string.non_compliant_image_alert_title),
                    getString(R.string.non_compliant_image_alert_body_text));
        } else if (OtaFlags.shouldCheckImageTypeBeforeUpgrade() &&
                mCurrentImageLabel != null && getImageType().equals(mCurrentImageLabel)) {
            // For example, with the check enabled, a target image X and a sidecar label of exactly
            // X, alert 5 blocks the update.
            AlertDialogFragment.show(this, AlertDialogFragment.OnDismissListener.class,
                    5,
                    getString(R.string.upgrade_to_same_image_alert_title),
                    getString(R.string.upgrade_to_same_image_alert_body_text));
        } else {
            handleResult(0, generateOutput(0));
        }
    }

    /**
     * Wraps the choice under user_choice: 0 for continue and 1 for dismiss.
     */
    private Bundle generateOutput(int userChoice) {
        Bundle output = new Bundle();
        output.putInt("user_choice", userChoice);
        return output;
    }

    private boolean isBatteryGoodForOtaUpdate() {
        // For example, a capacity of 9 fails the 10 percent threshold and shows the low battery
        // alert, while 10 passes.
        BatteryManager bm;
        bm = (BatteryManager) getActivity().getSystemService(Context.BATTERY_SERVICE);
        // Without a battery manager the battery is treated as not good enough, so the low battery
        // alert is shown.
        if (bm == null) {
            OtaLog.get().e("Unable to get battery manager.");
            return false;
        }
        // Requires at least 10 percent battery capacity
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) >= 10;
    }

    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields null, which counts as offline, as does a network that exists
        // but is not connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private String getImageType() {
        // Falls back to the default chip 1 image from the application's OtaFlags when no
        // IMAGE_TYPE argument was given.
        return getArguments().getString("IMAGE_TYPE", OtaApplication
                .get()
                .getOtaFlags()
                .getDefaultImageChip1());
    }

}
