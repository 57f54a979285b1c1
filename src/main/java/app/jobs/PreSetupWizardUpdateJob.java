/*
 * Runs a sequence of secure element updates on a worker thread. On devices where isGen24Device is
 * true, it first updates the Felica SD and then, for hardware SKUs listed in the config, the
 * firmware. On every device it then writes access rules. Each step logs its own failure and does
 * not stop the later steps, and the job is finished without a reschedule request.
 */
package app.jobs;

import android.app.job.JobParameters;

import app.device.DeviceSupport;
import app.device.EuiccOtaConfig;
import app.ese.apdu.AccessRuleWriter;
import app.ese.apdu.OtaException;
import app.ese.apdu.SeUpdater;
import euicc.metrics.Logger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.StartPreSetupWizardUpdateService;

public class PreSetupWizardUpdateJob extends Thread {

    public final StartPreSetupWizardUpdateService mService;
    public final JobParameters mJobParameters;

    public PreSetupWizardUpdateJob(StartPreSetupWizardUpdateService service, JobParameters jobParameters) {
        mService = service;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        if (DeviceSupport.isGen24Device()) {
            EuiccOtaConfig config = OtaApplication.sInstance.getConfig();
            // The handler from getEuiccInfo is cast to SeUpdater; a null result skips both Felica
            // steps and is logged.
            SeUpdater updater = (SeUpdater) OtaApplication.sInstance.getEuiccInfo();
            if (updater != null) {
                try {
                    updater.updateFelicaSd(mService.getApplicationContext());
                } catch (Exception e) {
                    Logger.getInstance().error(e, "Felica SD Update failed");
                }

                // Only SKUs in the config's key patch set get the firmware update, and only an
                // OtaException from it is caught.
                if (config.getFelicaKeyPatchSkuSet().contains(DeviceSupport.getHardwareSku())) {
                    try {
                        updater.updateFirmware(mService.getApplicationContext(), 1);
                    } catch (OtaException e) {
                        Logger.getInstance().error(e, "Felica Key Update failed");
                    }
                }
            } else {
                Logger.getInstance().error("OtaUpdater is empty");
            }
        }

        // This step is outside the device check above, so it runs on every device.
        AccessRuleWriter arUpdater = OtaApplication.sInstance.getChipWrapper();
        if (arUpdater != null) {
            try {
                Logger.getInstance().info("Calling updateAccessRules()");
                arUpdater.writeAccessRules();
            } catch (OtaException e) {
                Logger.getInstance().error(e, "AR Update failed");
            }
        } else {
            Logger.getInstance().error("Access Rule Updater is empty");
        }

        mService.jobFinished(mJobParameters, false);
    }
}
