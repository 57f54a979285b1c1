/*
 * Consent screen shown before a chip image update. It shows the requested image type, warnings
 * about unknown, non-compliant or UWB images, and the chip's current image once a background query
 * finishes. Continue runs a chain of checks (battery, network, inactive eSIM slot, compliance,
 * same image); each failing check opens an alert with its own type and stops the chain, and result
 * 0 is returned only when all pass. Dismiss shows an alert and returns result 1 at once. The query
 * runs through OsVersionSidecar, which this fragment listens to only while resumed.
 */
package ota.ui;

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

import app.async.FragmentSidecars;
import app.device.DeviceSupport;
import app.device.EuiccOtaConfig;
import app.ese.apdu.SpiStateUtils;
import app.ese.model.FirmwareImage;
import app.ota.dialog.AlertDialogFragment;
import app.telephony.SystemPropertiesReflector;
import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;

public class UserConsentFragment extends BaseFragment
        implements AlertDialogFragment.OnDismissListener, View.OnClickListener, FragmentSidecars.Listener {
    private static final String IMAGE_TYPE = "IMAGE_TYPE";
    /**
     * Filled by showChipInfo once the query reports; null until onCreateView runs.
     */
    public TextView chipImageText;
    public TextView chipPatchText;
    /**
     * Set only in onCreateView, when the image type check is on and isChipGenMismatch holds;
     * onClick then blocks continue with alert 4.
     */
    public Boolean nonCompliantImage = false;
    /**
     * Holds the current chip image name from showChipInfo and stays null until the query reports;
     * while it is null, the same-image check is skipped.
     */
    public String imageType;
    public OsVersionSidecar sidecar;

    public final void showChipInfo(FirmwareImage image) {
        // A null image, which is passed for any sidecar state other than 2, is replaced by a
        // default FirmwareImage, so the lines still show whatever imageName returns for it.
        image = (image == null) ? new FirmwareImage() : image;
        String imageTypeArg = getImageType();
        String imageName = image.imageName();
        // On a single-chip device asked for a type containing "ST33", an "unknown_image" result
        // shows a warning string instead. imageType is then left as it was, so this result cannot
        // trigger the same-image alert.
        if ("unknown_image".equals(imageName)
                && !DeviceSupport.isTwoChipsDevice()
                && imageTypeArg.contains("ST33")) {
            imageName = getString(R.string.ota_user_warning_no_chip_st33_on_this_device);
        }
        else {
            this.imageType = imageName;
        }
        String imageLine = String.format(getString(R.string.ota_user_current_chip_image), imageName);
        chipImageText.setText(imageLine);
        String variant = image.variant;
        // The patch line is written only for a non-empty variant; otherwise the view keeps its
        // layout text.
        if (variant != null && !variant.isEmpty()) {
            String patchLine = String.format(getString(R.string.ota_user_current_chip_patch), image.variant);
            chipPatchText.setText(patchLine);
        }
    }

    public final String getImageType() {
        EuiccOtaConfig config = OtaApplication.instance.getConfig();
        // Falls back to the configured default image when the arguments hold no IMAGE_TYPE.
        return getArguments().getString(IMAGE_TYPE, config.getDefaultImageP21Chip1());
    }

    @Override
    public void onDismissed(int alertType) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.continue_button:
                // Runs only when enabled in config. A missing BatteryManager or a capacity below
                // 10 opens alert 1, so a capacity of 9 blocks and 10 passes.
                if (EuiccOtaConfig.shouldCheckBatteryStatusBeforeUpgrade.get()) {
                    // check battery status before upgrade
                    boolean batteryOk = true;
                    BatteryManager batteryManager =
                            (BatteryManager) getActivity().getSystemService(Context.BATTERY_SERVICE);
                    if (batteryManager == null) {
                        EuiccPixelLogger.getInstance().error("Unable to get battery manager.");
                        batteryOk = false;
                    } else {
                        int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        if (batteryLevel < 10) {
                            batteryOk = false;
                        }
                    }
                    if (!batteryOk) {
                        AlertDialogFragment.showAlertDialog(
                                this,
                                AlertDialogFragment.OnDismissListener.class,
                                1,
                                getString(R.string.low_battery_alert_title),
                                getString(R.string.low_battery_alert_body_text));
                        break;
                    }
                }

                ConnectivityManager cm =
                        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A null active network, or one that is not connected, opens alert 2.
                boolean network = activeNetwork != null && activeNetwork.isConnected();
                if (!network) {
                    AlertDialogFragment.showAlertDialog(
                            this,
                            AlertDialogFragment.OnDismissListener.class,
                            2,
                            getString(R.string.no_network_alert_title),
                            getString(R.string.no_network_alert_body_text));
                    break;
                }

                EuiccOtaConfig config = new EuiccOtaConfig();

                // Only image types containing the second chip's default name need an inactive eSIM
                // slot; without one, alert 3 is shown.
                if (getImageType().contains(config.defaultNameChip2.get())) {
                    OtaApplication app = OtaApplication.instance;
                    if (!app.getOtaManager().hasInactiveEsimSlot()) {
                        AlertDialogFragment.showAlertDialog(
                                this,
                                AlertDialogFragment.OnDismissListener.class,
                                3,
                                getString(R.string.inactive_esim_slot_alert_title),
                                getString(R.string.inactive_esim_slot_alert_body_text));
                        break;
                    }
                }

                if (nonCompliantImage) {
                    AlertDialogFragment.showAlertDialog(
                            this,
                            AlertDialogFragment.OnDismissListener.class,
                            4,
                            getString(R.string.non_compliant_image_alert_title),
                            getString(R.string.non_compliant_image_alert_body_text));
                    break;
                }

                // If consent to upgrade identical images, prompt user consent
                if (EuiccOtaConfig.isImageTypeCheckEnabled() &&
                        imageType != null &&
                        getImageType().equals(imageType)) {
                    // Reached only after the query has set imageType to the current image name and
                    // that name equals the requested type.
                    AlertDialogFragment.showAlertDialog(
                            this,
                            AlertDialogFragment.OnDismissListener.class,
                            5,
                            getString(R.string.upgrade_to_same_image_alert_title),
                            getString(R.string.upgrade_to_same_image_alert_body_text));
                    break;
                }

                // All checks passed: result 0 with user_choice 0.
                returnResult(0, createResultBundle(0));
                break;

            case R.id.dismiss_button:
                // The alert is shown and result 1 with user_choice 1 is returned right away,
                // without waiting for the dialog to be dismissed.
                AlertDialogFragment.showAlertDialog(
                        this,
                        AlertDialogFragment.OnDismissListener.class,
                        3,
                        getString(R.string.dialer_code_alert_title),
                        getString(R.string.dialer_code_alert_body_text));
                Bundle resultBundle = createResultBundle(1);
                returnResult(1, resultBundle);
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The warnings set here depend only on the requested image type, device checks and a
        // system property; the current-image lines wait for the sidecar.
        View view = inflater.inflate(R.layout.ota_update_user_consent_screen, container, false);

        View dismissButton = view.findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(this);
        View continueButton = view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);

        ImageView simCardIcon = (ImageView) view.findViewById(R.id.ota_user_consent_image);
        simCardIcon.setImageDrawable(getSimCardIcon());

        String imageTypeArg = getImageType();

        // Switch between view texts on devices with two chips
        EuiccOtaConfig config = new EuiccOtaConfig();
        // On two-chip devices, a type containing the second chip's default name gets that chip's
        // variant of the title and message. Any other type gets the other variant and a blanked
        // EID change warning.
        if (DeviceSupport.isTwoChipsDevice()) {
            TextView consentTitle = view.findViewById(R.id.ota_user_consent_title);
            TextView consentMsg1 = view.findViewById(R.id.ota_user_consent_msg1);
            TextView consentWarningEidChg = view.findViewById(R.id.ota_user_consent_warning_eid_change);

            if (imageTypeArg.contains(config.defaultNameChip2.get())) {
                consentTitle.setText(getResources().getString(R.string.ota_user_consent_title_st33));
                consentMsg1.setText(getResources().getString(R.string.ota_user_consent_msg1_st33));
            } else {
                consentTitle.setText(getResources().getString(R.string.ota_user_consent_title_st54));
                consentMsg1.setText(getResources().getString(R.string.ota_user_consent_msg1_st54));
                consentWarningEidChg.setText("");
            }
        }

        TextView newImage = (TextView) view.findViewById(R.id.ota_user_consent_new_image);
        String msgNewImage = getString(R.string.ota_user_consent_new_image, getImageType());
        newImage.setText(msgNewImage);

        chipImageText = (TextView) view.findViewById(R.id.ota_user_current_chip_image);
        chipPatchText = (TextView) view.findViewById(R.id.ota_user_current_chip_patch);

        // If ImageType is unknown, send an additional warning message to the user
        if (!FirmwareImage.imageNames.containsValue(imageTypeArg)) {
            // A type not found among the FirmwareImage.imageNames values gets the unknown image
            // warning, and the compliance check below is skipped, so nonCompliantImage stays
            // false.
            TextView msg_id5 = (TextView) view.findViewById(R.id.ota_user_consent_warning_unknown_image);
            msg_id5.setTextColor(getResources().getColor(R.color.warningRed, null));
            msg_id5.setText(getResources().getString(R.string.ota_user_consent_warning_unknown_image));
            msg_id5.setVisibility(View.VISIBLE);
        } else {
            TextView msg5 = view.findViewById(R.id.ota_user_consent_warning_non_compliant_image);
            msg5.setTextColor(getResources().getColor(R.color.warningRed, null));

            // With the check on, only a mismatch shows the warning and sets the flag. With it off,
            // a bypass notice is always shown and continue is not blocked.
            if (EuiccOtaConfig.shouldCheckImageTypeBeforeUpgrade.get()) {
                EuiccPixelLogger.getInstance().info("ImageType check needed.");
                // Check if the ImageType is not compliant with existing SPI chip gen
                if (SpiStateUtils.isChipGenMismatch(imageTypeArg)) {
                    nonCompliantImage = true;
                    msg5.setText(getResources().getString(R.string.ota_user_consent_warning_non_compliant_image));
                    msg5.setVisibility(View.VISIBLE);
                }
            } else {
                EuiccPixelLogger.getInstance().info("ImageType check bypassed.");
                msg5.setText(getResources().getString(R.string.ota_user_consent_warning_bypass_image_type_check));
                msg5.setVisibility(View.VISIBLE);
            }
        }

        // Send additional warning message for UWB image
        if (DeviceSupport.isSecureRangingSupported() &&
                imageTypeArg.contains(config.defaultNameChip1.get())) {
            EuiccPixelLogger.getInstance().info("UWB check applicable");
            TextView msg4 = (TextView) view.findViewById(R.id.ota_user_consent_msg4);
            // The property is read with an empty default, and "".split(",") yields one element, so
            // a missing value lands in the warning 1 branch. So does any value without exactly
            // three comma-separated parts, such as "a,b".
            String osVersion = SystemPropertiesReflector.getSystemProperty(
                    "persist.vendor.se.osversion", "");
            String[] os = new String[0];
            if (osVersion != null) {
                os = osVersion.split(",");
            }
            if (osVersion != null && os.length == 3 && os[1] != null && SpiStateUtils.isLongEnough(os[1])) {
                EuiccPixelLogger.getInstance().info("OS version %s", osVersion);
                // For three parts whose middle part passes isLongEnough, hasF0Marker on that part
                // decides the outcome. With the marker there is no warning; without it, warning 2
                // appears only on the listed device types.
                if (SpiStateUtils.hasF0Marker(os[1])) {
                    EuiccPixelLogger.getInstance().info("Running an OFL Image");
                } else {
                    EuiccPixelLogger.getInstance().info("Running a Non-OFL Image");
                    if (DeviceSupport.isGen21Device() ||
                            DeviceSupport.isSpecificModel() ||
                            DeviceSupport.isGen22Device()) {
                        msg4.setTextColor(getResources().getColor(R.color.warningRed, null));
                        msg4.setText(getResources().getString(R.string.ota_user_consent_warning_2));
                        msg4.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                EuiccPixelLogger.getInstance().error("Unable to get OS version/type");
                msg4.setTextColor(getResources().getColor(R.color.warningRed, null));
                msg4.setText(getResources().getString(R.string.ota_user_consent_warning_1));
                msg4.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onSidecarChanged(FragmentSidecars sidecar) {
        // Updates from any other sidecar are ignored; state 2 passes the loaded image, and any
        // other state passes null.
        if (sidecar != this.sidecar) return;
        this.showChipInfo(this.sidecar.state == 2
                ? this.sidecar.osVersionInfo
                : null);
    }

    /**
     * Stores the request code read by BaseFragment and the image type read by getImageType.
     */
    public static UserConsentFragment newInstance(int requestCode, String imagetype) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString(IMAGE_TYPE, imagetype);
        UserConsentFragment fragment = new UserConsentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * user_choice is 0 for continue and 1 for dismiss.
     */
    public final Bundle createResultBundle(int userChoice) {
        Bundle bundle = new Bundle();
        bundle.putInt("user_choice", userChoice);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sidecar = OsVersionSidecar.getInstance(getChildFragmentManager());
        // The query starts only on a fresh creation, so a restore does not start a second one. The
        // image type is passed as the origin that OsVersionSidecar casts to its chip name.
        if (savedInstanceState != null) return;
        sidecar.execute(getImageType());
    }

    @Override
    public void onPause() {
        // The listener is removed on pause and added back on resume, so sidecar results are
        // handled only while this fragment is resumed.
        sidecar.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        sidecar.addListener(this);
    }
}
