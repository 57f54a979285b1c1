/*
 * Debug screen for one secure element chip that shows the chip name and OS release, with buttons
 * that query the chip mode, switch modes and set SIM power states. Each chip call is queued on one
 * background thread shared by all instances. Results are posted back to the main thread, which
 * updates the text views and then re-enables the buttons. Buttons are disabled while a job runs,
 * and any click is refused while the chip manager reports state 1, which the code treats as a
 * firmware update.
 */
package ota.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import b.h.a.h;

import app.ese.apdu.OtaException;
import app.ese.apdu.OtaHandler;
import app.ese.apdu.SpiStateUtils;
import app.telephony.SimReflector;
import euicc.metrics.EuiccMetricsRecorder;
import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChipInfoFragment extends h
        implements View.OnClickListener {

    /**
     * Views bound in a(); they stay null until it runs, so setButtonsEnabled and the click paths
     * need the view to exist.
     */
    public Button refreshButton;
    public Button getSeModeButton;
    public TextView osVersionText;
    public TextView seModeText;
    public TextView esimStateText;
    public TextView chipNameText;
    public Button powerOnSim1Button;
    public Button powerOnSim1PassThroughButton;
    public Button powerOffEsimButton;
    public Button powerOnSim2Button;
    public Button powerOnSim2PassThroughButton;
    public Button switchToOsButton;
    public Button switchToOflButton;
    /**
     * chipId is passed to every chipManager call, and chipName is shown as given.
     */
    public int chipId;
    public String chipName;
    /**
     * Taken from the application in b(); onClick reads its state, and the mode jobs call it.
     */
    public OtaHandler chipManager;
    public ExecutorService executor;
    public Handler mainHandler;
    /**
     * Static, so every fragment instance feeds the same single thread, and chip jobs run one at a
     * time in submission order, even across screen recreation.
     */
    private static final ExecutorService CHIP_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void b(final Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // If i is null, the fields keep their defaults: chipId 0 and chipName null.
        if (i != null) {
            chipId = i.getInt("arg_chip_id");
            chipName = i.getString("arg_chip_name");
        }
        chipManager = OtaApplication.instance.getEuiccInfo();
        executor = CHIP_EXECUTOR;
        // Every view update from the background jobs goes through this main-looper handler.
        // Runnables posted to one handler run in posting order, so the text and toast come before
        // the buttons are re-enabled.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onClick(final View view) {
        final int stateFirmwareUpdating = 1;
        if (chipManager.getState() == stateFirmwareUpdating) {
            EuiccPixelLogger.getInstance().info("Clicked buttons during firmware update, ignore the request.");
            // The refusal covers every button, refresh included, because the switch below is never
            // reached.
            Toast.makeText(f(), p().getString(R.string.esim_busy_firmware_updating),
                    Toast.LENGTH_LONG).show();
        } else {
            switch (view.getId()) {
                case R.id.get_se_mode_button:
                    EuiccPixelLogger.getInstance().info("mGetSeModeBtn clicked...");
                    setButtonsEnabled(false);
                    // The int from getRetryLimit is used to look up the mode text in
                    // SpiStateUtils.modeNames. The three posts then set that text, show the done
                    // toast and re-enable the buttons, in that order.
                    executor.execute(() -> {
                        int state = chipManager.getRetryLimit(chipId);
                        mainHandler.post(
                                () -> seModeText.setText(SpiStateUtils.modeNames.get(state)));
                        mainHandler.post(
                                () -> Toast.makeText(f(),
                                        p().getString(R.string.get_se_mode_done),
                                        Toast.LENGTH_LONG).show());
                        mainHandler.post(() -> setButtonsEnabled(true));
                    });
                    break;
                case R.id.switch_to_os_button:
                    EuiccPixelLogger.getInstance().info("mSwitchToOsBtn clicked...");
                    setButtonsEnabled(false);
                    // The context and both messages are read here on the main thread and captured,
                    // so the background job calls neither f() nor p().
                    final Context osCtx = f();
                    final String osSuccessMsg = p().getString(R.string.successful_mode_switch);
                    final String osFailureMsg = p().getString(R.string.unsuccessful_mode_switch);
                    executor.execute(() -> {
                        // The boolean from isSupported picks the message. The mode is then read
                        // again with getRetryLimit and recorded through the metrics recorder
                        // before the UI update, so the text shows what the chip reports after the
                        // call.
                        boolean success = chipManager.isSupported(osCtx, chipId);
                        String msg = success ? osSuccessMsg : osFailureMsg;
                        int state = chipManager.getRetryLimit(chipId);
                        EuiccMetricsRecorder.getInstance(osCtx).
                                recordChipMode(chipId, state);
                        mainHandler.post(
                                () -> seModeText.setText(SpiStateUtils.modeNames.get(state)));
                        mainHandler.post(() -> Toast.makeText(osCtx, msg,
                                Toast.LENGTH_LONG).show());
                        mainHandler.post(() -> setButtonsEnabled(true));
                    });
                    break;
                case R.id.switch_to_ofl_button:
                    EuiccPixelLogger.getInstance().info("mSwitchToOflBtn clicked...");
                    setButtonsEnabled(false);
                    final Context oflCtx = f();
                    final String oflSuccessMsg = p().getString(R.string.successful_mode_switch);
                    final String oflFailureMsg = p().getString(R.string.unsuccessful_mode_switch);
                    executor.execute(() -> {
                        // Same sequence as the OS switch, except that isReadyFor decides the
                        // message.
                        boolean success = chipManager.isReadyFor(oflCtx, chipId);
                        String msg = success ? oflSuccessMsg : oflFailureMsg;
                        int state = chipManager.getRetryLimit(chipId);
                        EuiccMetricsRecorder.getInstance(oflCtx).
                                recordChipMode(chipId, state);
                        mainHandler.post(
                                () -> seModeText.setText(SpiStateUtils.modeNames.get(state)));
                        mainHandler.post(() -> Toast.makeText(oflCtx, msg,
                                Toast.LENGTH_LONG).show());
                        mainHandler.post(() -> setButtonsEnabled(true));
                    });
                    break;
                case R.id.refresh_button:
                    EuiccPixelLogger.getInstance().info("mRefreshBtn clicked...");
                    // Refresh only rewrites the OS version text and never touches the chip or the
                    // executor, so the buttons are not disabled.
                    showOsVersion();
                    break;
                case R.id.power_on_sim1_button:
                    EuiccPixelLogger.getInstance().info("mPowerOnSim1Btn clicked...");
                    setButtonsEnabled(false);
                    // The arguments are mode, then qualifier. Plain buttons pass mode 1 and
                    // pass-through buttons pass mode 2, while SIM1 uses qualifier 0 and SIM2 uses
                    // 1; for example, the SIM2 pass-through button calls powerOnSim(2, 1).
                    powerOnSim(1, 0);
                    break;
                case R.id.power_on_sim1_pass_through_button:
                    EuiccPixelLogger.getInstance().info("mPowerOnSim1PassThroughBtn clicked...");
                    setButtonsEnabled(false);
                    powerOnSim(2, 0);
                    break;
                case R.id.power_on_sim2_button:
                    EuiccPixelLogger.getInstance().info("mPowerOnSim2Btn clicked...");
                    setButtonsEnabled(false);
                    powerOnSim(1, 1);
                    break;
                case R.id.power_on_sim2_pass_through_button:
                    EuiccPixelLogger.getInstance().info("mPowerOnSim2PassThroughBtn clicked...");
                    setButtonsEnabled(false);
                    powerOnSim(2, 1);
                    break;
                case R.id.power_off_esim_button:
                    EuiccPixelLogger.getInstance().info("mPowerOffEsimBtn clicked...");
                    setButtonsEnabled(false);
                    powerOffEsim();
                    break;
            }
        }
    }

    /**
     * Stores the chip id and name under the same keys that b() reads back.
     */
    public static ChipInfoFragment newInstance(int chip_id, String chip_name) {

        OtaApplication.instance.getConfig();

        ChipInfoFragment fragment = new ChipInfoFragment();
        Bundle args = new Bundle();
        args.putInt("arg_chip_id", chip_id);
        args.putString("arg_chip_name", chip_name);
        fragment.f(args);
        return fragment;
    }

    /**
     * Prefixes the platform release string with "Android ".
     */
    public final void showOsVersion() {
        String osVersion = new StringBuilder("Android ").append(Build.VERSION.RELEASE).toString();
        osVersionText.setText(osVersion);
    }

    /**
     * Calls the default chip helper's single-argument setPowerState(0) on the background thread
     * and shows the name of the state it returns.
     */
    public final void powerOffEsim() {
        setButtonsEnabled(false);
        executor.execute(() -> {
            try {
                int state = OtaApplication.instance.getDefaultChipHelper()
                        .setPowerState(0);
                mainHandler.post(() -> esimStateText.setText(SimReflector.simPowerStateName(state)));
            } catch (OtaException e) {
                // On OtaException the error is logged and the text shows the name for -1, so a
                // failure replaces the old state on screen.
                EuiccPixelLogger.getInstance().error("Failed to set eSIM power down due to %s",
                        e.getMessage());
                mainHandler.post(
                        () -> esimStateText.setText(SimReflector.simPowerStateName(-1)));
            } finally {
                // Runs in finally, so the buttons are re-enabled whether setPowerState returns or
                // throws.
                mainHandler.post(() -> setButtonsEnabled(true));
            }
        });
    }

    /**
     * Inflates the layout, binds each view and registers this fragment as the click listener for
     * the buttons, then fills in the chip name and OS version. The mode and power texts keep their
     * layout values until a job reports.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.ota_update_chip_info_fragment, container, false);

        chipNameText = view.findViewById(R.id.chip);
        osVersionText = (TextView) view.findViewById(R.id.os_version);
        seModeText = view.findViewById(R.id.se_mode);
        esimStateText = view.findViewById(R.id.esim_state);
        refreshButton = view.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(this);
        getSeModeButton = view.findViewById(R.id.get_se_mode_button);
        getSeModeButton.setOnClickListener(this);
        switchToOsButton = view.findViewById(R.id.switch_to_os_button);
        switchToOsButton.setOnClickListener(this);
        switchToOflButton = view.findViewById(R.id.switch_to_ofl_button);
        switchToOflButton.setOnClickListener(this);
        powerOnSim1Button = view.findViewById(R.id.power_on_sim1_button);
        powerOnSim1Button.setOnClickListener(this);
        powerOnSim1PassThroughButton = view
                .findViewById(R.id.power_on_sim1_pass_through_button);
        powerOnSim1PassThroughButton.setOnClickListener(this);
        powerOnSim2Button = view.findViewById(R.id.power_on_sim2_button);
        powerOnSim2Button.setOnClickListener(this);
        powerOnSim2PassThroughButton = view
                .findViewById(R.id.power_on_sim2_pass_through_button);
        powerOnSim2PassThroughButton.setOnClickListener(this);
        powerOffEsimButton = view.findViewById(R.id.power_off_esim_button);
        powerOffEsimButton.setOnClickListener(this);
        switchToOflButton.setOnClickListener(this);

        // chipName is null when no arguments were given, and setText(null) leaves the view empty.
        chipNameText.setText(chipName);
        showOsVersion();

        return view;
    }

    /**
     * Same flow as powerOffEsim but with the two-argument setPowerState; on failure the log
     * reports only the mode.
     */
    public final void powerOnSim(int mode, int qualifier) {
        setButtonsEnabled(false);
        executor.execute(() -> {
            try {
                int state = OtaApplication.instance.getDefaultChipHelper()
                        .setPowerState(mode, qualifier);
                mainHandler.post(() -> esimStateText.setText(SimReflector.simPowerStateName(state)));
            } catch (OtaException e) {
                EuiccPixelLogger.getInstance().error("Failed to set SIM power to %d due to %s",
                        mode, e.getMessage());
                mainHandler.post(() ->
                        esimStateText.setText(SimReflector.simPowerStateName(-1)));
            } finally {
                mainHandler.post(() -> setButtonsEnabled(true));
            }
        });
    }

    /**
     * refreshButton is not in this list, so it stays usable while a job is running.
     */
    public final void setButtonsEnabled(boolean enabled) {
        getSeModeButton.setEnabled(enabled);
        switchToOsButton.setEnabled(enabled);
        powerOnSim1Button.setEnabled(enabled);
        powerOnSim1PassThroughButton.setEnabled(enabled);
        powerOnSim2Button.setEnabled(enabled);
        powerOnSim2PassThroughButton.setEnabled(enabled);
        powerOffEsimButton.setEnabled(enabled);
        switchToOflButton.setEnabled(enabled);
    }
}
