package app.ese.apdu;

import android.content.Context;

import app.device.EuiccOtaConfig;
import app.telephony.SystemPropertiesReflector;
import app.uicc.ApduException;
import app.uicc.OmapiTransport;
import app.uicc.UiccLogicalChannel;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccPixelLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FelicaSdUpdater {
    public Context context;
    public EuiccOtaConfig settings;

    public String getTaskName() {
        return "Felica SD updater";
    }

    public FelicaSdUpdater(Context context) {
        this.context = context;
        settings = OtaApplication.instance.getConfig();
    }

    /**
     * Executes the process of checking FeliCa tag.
     * This function checks only Tag 66 of FeliCa SD
     */
    public final boolean verifyFelicaTag(String aid, String expectedValue) {
        // Collects every chunk of the tag response. If a read fails part way, the bytes gathered
        // so far are still compared below.
        ByteArrayOutputStream tag66 = new ByteArrayOutputStream();

        try {
            // Each call opens its own transport to "eSE1".
            OmapiTransport transport = new OmapiTransport(context, "eSE1");
            UiccLogicalChannel felicaChannel = new UiccLogicalChannel(transport);
            felicaChannel.selectChannel(aid);
            // The channel is closed once selected; the transport stays open
            try (UiccLogicalChannel channel = felicaChannel) {
                while (true) {
                    String response = channel.transmitWithGetResponses(0x80, 0xCA, 0x00, 0x66, "");
                    tag66.write(response.getBytes());

                    // If response does not fill the buffer, then we've read it all
                    if ((response.length() / 2) != 256) {
                        break;
                    }
                }
            }
        } catch (ApduException | IOException e) {
            EuiccPixelLogger.getInstance().error(e, "Failed to check Felica Tag66");
        }

        // getBytes() and toString() both use the platform default charset, so the hex text is
        // compared as received.
        return expectedValue.equals(tag66.toString());
    }

    /**
     * Executes the process of getting information about FeliCa SD state
     */
    public boolean updateFelicaSd() {

        // First, check if update already happened - we will save this info in sysprop
        if ("true".equals(SystemPropertiesReflector.getSystemProperty("persist.vendor.se.felica_sd_patched", "false"))) {
            EuiccPixelLogger.getInstance().info("Felica SD is already updated...");
            // false here means no update is needed, the same as after a successful check.
            return false;
        }

        // Short-circuits, so a later AID is read only if the earlier tags matched. Reads happen in
        // the order AidOne, AidThree, AidTwo.
        boolean isFelicaSdUpdateDone = verifyFelicaTag(settings.getAidOne(), settings.getFelicaAmsd()) &&
                verifyFelicaTag(settings.getAidThree(), settings.getFelicaSdClifdb()) &&
                verifyFelicaTag(settings.getAidTwo(), settings.getFelicaSd());

        // The return value is inverted: true means the update is still needed.
        boolean needsUpdate = !isFelicaSdUpdateDone;
        // If update is done, we save the result in sysprop
        if (isFelicaSdUpdateDone) {
            EuiccPixelLogger.getInstance().info("Felica SD is updated...");
            // Persisted, so later calls skip all three channel reads.
            SystemPropertiesReflector.setSystemProperty("persist.vendor.se.felica_sd_patched", "true");
        } else {
            EuiccPixelLogger.getInstance().info("Felica SD needs update...");
        }
        return needsUpdate;
    }
    /**
     * Recursive method to update Felica SD tag.
     */
    public boolean updateWithRetry(int tryTimes,int maxTryCnt) {
        boolean updateSuccess = false;

        EuiccPixelLogger.getInstance().info("%s. Attempt #: %s", getTaskName(), tryTimes);
        // Stops the recursion. With maxTryCnt 2 and a start of 1, the script runs on attempts 1
        // and 2, and attempt 3 returns false.
        if (tryTimes > maxTryCnt) {
            EuiccPixelLogger.getInstance().error("TryTimes of %s exceed the maximum retry count.", getTaskName());
        } else {
            try {
                String filePath = settings.getFelicaSdTagPatchPath();
                ApduRunner.getInstance(context).runFileScript(filePath, settings.getAidNine(), "eSE1");
                updateSuccess =  true;
            } catch (OtaException e) {
                EuiccPixelLogger.getInstance().error(e, "Failed to update Felica SD tag.");
            }

            // Parsed as (updateSuccess && !updateFelicaSd()) || updateWithRetry(...). A failed
            // script, or a check that still reports an update is needed, leads to the next
            // attempt.
            updateSuccess = updateSuccess && !updateFelicaSd() ||updateWithRetry(tryTimes+1,maxTryCnt);
        }
        return updateSuccess;
    }

}
