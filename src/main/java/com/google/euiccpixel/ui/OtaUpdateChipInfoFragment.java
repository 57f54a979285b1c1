/*
 * Shows one chip's name, the device's Android release and the chip's SE mode, with buttons to read
 * the mode or switch the chip into normal or bootloader mode. Every chip call runs on a
 * single-thread executor created in onCreate and shut down in onDestroy. Results come back to the
 * UI through a main-looper Handler, which sets the mode text, shows a toast and re-enables the
 * buttons. Clicks while the OTA status is 1 are refused with a toast. Instances should come from
 * newInstance so the arguments carry the chip id and name.
 */
package com.google.euiccpixel.ui;

import android.app.Fragment;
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

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.LogHelper;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.OtaUpdater;
import com.google.euiccpixel.ota.OtaUtilsThales;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A controller for the Ota Update Chip Info Screen.
 */
public class OtaUpdateChipInfoFragment extends Fragment implements View.OnClickListener {
  /**
   * Keys written by newInstance and read back in onCreate; both sides must use the same constants.
   */
  private static final String ARG_CHIP_ID = "arg_chip_id";
  private static final String ARG_CHIP_NAME = "arg_chip_name";
  private int mChipId;
  private static OtaFlags mOtaFlag;
  public String mChipName;

  private TextView mOsVersionTextView;
  private TextView mChipTextView;

  private TextView mSeModeTextView;

  private Button mRefreshBtn;
  private Button mSwitchToOsBtn;
  private Button mSwitchToOflBtn;
  private Button mGetSeModeBtn;

  private OtaUpdater mOtaUpdater;
  private ExecutorService mExecutorService;
  private Handler mHandler;

  public OtaUpdateChipInfoFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of this fragment using the provided parameters.
   *
   * @param chipId ChipId.
   * @param chipName ChipName.
   * @return A new instance of fragment OtaUpdateChipInfoFragment.
   */
  public static OtaUpdateChipInfoFragment newInstance(int chipId, String chipName) {
    // The flags go into a static field, so each call replaces the value seen by every instance of
    // this fragment.
    mOtaFlag = OtaApplication.get().getOtaFlags();
    OtaUpdateChipInfoFragment fragment = new OtaUpdateChipInfoFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_CHIP_ID, chipId);
    args.putString(ARG_CHIP_NAME, chipName);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, for example when built through the empty constructor, mChipId stays 0 and
    // mChipName stays null.
    if (getArguments() != null) {
      mChipId = getArguments().getInt(ARG_CHIP_ID);
      mChipName = getArguments().getString(ARG_CHIP_NAME);
    }
    mOtaUpdater = OtaApplication.get().getOtaUpdater();

    // This fragment needs to only update UI elements on the main thread.
    mExecutorService = Executors.newSingleThreadExecutor();
    // Bound to the main looper, so every runnable posted from an executor task runs on the UI
    // thread.
    mHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onDestroy() {
    // shutdown only stops new tasks from being accepted; a task already running still finishes and
    // posts its UI updates.
    mExecutorService.shutdown();
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.ota_update_chip_info_fragment,
        container, false);

    mChipTextView = (TextView) view.findViewById(R.id.chip);
    mOsVersionTextView = (TextView) view.findViewById(R.id.os_version);
    mSeModeTextView = (TextView) view.findViewById(R.id.se_mode);

    mRefreshBtn = (Button) view.findViewById(R.id.refresh_button);
    mRefreshBtn.setOnClickListener(this);

    mGetSeModeBtn = (Button) view.findViewById(R.id.get_se_mode_button);
    mGetSeModeBtn.setOnClickListener(this);

    mSwitchToOsBtn = (Button) view.findViewById(R.id.switch_to_os_button);
    mSwitchToOsBtn.setOnClickListener(this);

    mSwitchToOflBtn = (Button) view.findViewById(R.id.switch_to_ofl_button);
    mSwitchToOflBtn.setOnClickListener(this);

    mChipTextView.setText(mChipName);
    // Fills in the version at once, so it shows without pressing refresh.
    refreshOSVersion();

    return view;
  }

  private void refreshOSVersion() {
    // Built only from Build.VERSION.RELEASE, so release "13" gives "Android 13"; nothing is read
    // from the chip.
    String osVersion = "Android " + Build.VERSION.RELEASE;
    mOsVersionTextView.setText(osVersion);
  }

  private void setBtnsEnableStatus(boolean isEnabled) {
    // Toggles the buttons that access the SE while an SE operation is running.
    // refresh_button does not require SE access so it is kept enabled.
    mGetSeModeBtn.setEnabled(isEnabled);
    mSwitchToOsBtn.setEnabled(isEnabled);
    mSwitchToOflBtn.setEnabled(isEnabled);
  }

  @Override
  public void onClick(View view) {
    // OTA status 1: a firmware update is being applied.
    if (mOtaUpdater.getOtaStatus() == 1) {
      OtaLog.get().i("Clicked buttons during firmware update, ignore the request.");
      Toast.makeText(getActivity(), getString(R.string.esim_busy_firmware_updating), Toast.LENGTH_LONG).show();
      return;
    }

    switch (view.getId()) {
      case R.id.get_se_mode_button:
        OtaLog.get().i("mGetSeModeBtn clicked...");
        // Disabled before the task is queued so no further chip request can be started until the
        // posted re-enable runs.
        setBtnsEnableStatus(false);
        mExecutorService.execute(
            () -> {
              // Runs on the executor thread; the int mode is turned into text through the chip
              // mode map only inside the posted runnable.
              final int mode = mOtaUpdater.getChipMode(mChipId);
              mHandler.post(() -> mSeModeTextView.setText(OtaUtilsThales.ChipModeMap.get(mode)));
              // Runnables posted to one Handler run in posting order, so the text is set, then the
              // toast shows, then the buttons come back.
              mHandler.post(() -> {
                  Toast.makeText(getActivity(), getString(R.string.get_se_mode_done),
                                               Toast.LENGTH_LONG).show();
                  }
                );
              mHandler.post(() -> setBtnsEnableStatus(true));
            });
        break;
      case R.id.switch_to_os_button:
        OtaLog.get().i("mSwitchToOsBtn clicked...");
        setBtnsEnableStatus(false);
        // The context and both strings are read on the main thread before the task starts, so the
        // background lambda uses values taken while the fragment was attached.
        final Context osCtx = getActivity();
        final String osOk = getString(R.string.successful_mode_switch);
        final String osFail = getString(R.string.unsuccessful_mode_switch);
        mExecutorService.execute(
            () -> {
              // True from the switch picks the success text, false the failure text; the mode is
              // read and logged afterwards in either case.
              final String toastText = mOtaUpdater.switchToNormalMode(osCtx, mChipId)
                  ? osOk
                  : osFail;
              final int mode = mOtaUpdater.getChipMode(mChipId);
              // Records the mode read after the switch attempt, together with the chip id.
              LogHelper.get(osCtx).addChipMode(mChipId, mode);
              mHandler.post(() -> mSeModeTextView.setText(OtaUtilsThales.ChipModeMap.get(mode)));
              mHandler.post(() -> Toast.makeText(osCtx, toastText, Toast.LENGTH_LONG).show());
              mHandler.post(() -> setBtnsEnableStatus(true));
            });
        break;
      case R.id.switch_to_ofl_button:
        OtaLog.get().i("mSwitchToOflBtn clicked...");
        setBtnsEnableStatus(false);
        final Context oflCtx = getActivity();
        final String oflOk = getString(R.string.successful_mode_switch);
        final String oflFail = getString(R.string.unsuccessful_mode_switch);
        mExecutorService.execute(
            () -> {
              // Same sequence as the normal-mode branch, but the switch goes through
              // switchToBootloaderMode.
              final String toastText = mOtaUpdater.switchToBootloaderMode(oflCtx, mChipId)
                  ? oflOk
                  : oflFail;
              final int mode = mOtaUpdater.getChipMode(mChipId);
              LogHelper.get(oflCtx).addChipMode(mChipId, mode);
              mHandler.post(() -> mSeModeTextView.setText(OtaUtilsThales.ChipModeMap.get(mode)));
              mHandler.post(() -> Toast.makeText(oflCtx, toastText, Toast.LENGTH_LONG).show());
              mHandler.post(() -> setBtnsEnableStatus(true));
            });
        break;
      case R.id.refresh_button:
        OtaLog.get().i("mRefreshBtn clicked...");
        // Only redraws the Android release; it touches no chip, uses no executor and so needs no
        // button locking.
        refreshOSVersion();
        break;

    }
  }
}
