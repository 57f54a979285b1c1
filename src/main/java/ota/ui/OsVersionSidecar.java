/*
 * Looks up a chip's firmware image by chip name and records whether the image carries a platform,
 * for a listening fragment to read back. queryOsVersion returns the FirmwareImage that
 * onOsVersionLoaded expects.
 */
package ota.ui;

import android.app.FragmentManager;

import app.async.AsyncRunner;
import app.async.FragmentSidecars;
import app.ese.apdu.OtaHandler;
import app.ese.model.FirmwareImage;

import com.google.euiccpixel.OtaApplication;

public class OsVersionSidecar extends AsyncRunner {

    public FirmwareImage osVersionInfo;

    @Override
    public Object queryOsVersion(Object origin) {
        // The origin must be a String; getChipHelper maps it to the chip id passed to
        // getFirmwareImage.
        String chipName = (String) origin;
        final OtaApplication app = OtaApplication.instance;
        int chipId = app.getChipHelper(chipName).getChipId();
        final OtaHandler ese = app.getEuiccInfo();
        return (ese.getFirmwareImage(chipId));
    }

    @Override
    public void onOsVersionLoaded(Object origin_result) {
        osVersionInfo = (FirmwareImage) origin_result;
        boolean has_platform = osVersionInfo.platform != null && !osVersionInfo.platform.isEmpty();
        // State 2 means a non-empty platform, and state 3 means a null or empty one;
        // UserConsentFragment shows the image only for state 2.
        setState(has_platform ? 2 : 3, 0);
    }

    public static OsVersionSidecar getInstance(FragmentManager fm) {
        return FragmentSidecars.getOrCreate(fm, "OsVersionSidecar", OsVersionSidecar.class, null);
    }
}
