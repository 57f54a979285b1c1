package com.google.euiccpixel.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.euiccpixel.R;
import com.google.euiccpixel.logging.OtaLog;

/**
 * Base class for OTA fragment. Each fragment should have a request code documenting this fragment
 * in the flow and this is indicated as an extra. Fragments do not need to inspect their input
 * extras; they optionally provide results via handleResult().
 */
public abstract class BaseFragment extends Fragment {
  protected int mOtaType;
  private int mRequestCode;
  private FlowController mController;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only logged: mController stays null, and handleResult depends on it.
    if (getActivity() instanceof FlowController) {
      mController = (FlowController) getActivity();
    } else {
      OtaLog.get().wtf("BaseFragment must be attached to an activity implementing FlowController.");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Arguments must be set. Keys that are absent read as 0.
    mOtaType = args.getInt("ota_type");
    mRequestCode = args.getInt("request_code");
    OtaLog.get().v("Starting %s.", getClass().getSimpleName());
  }

  protected Drawable getIcon() {
    return ContextCompat.getDrawable(getContext(), R.drawable.ic_sim_card_alt_32dp_blue);
  }

  /** Advances the activity to the next state. */
  protected void handleResult(int result, Bundle data) {
    // "result" is always written, replacing any value the caller put under that key. The request
    // code tells the controller which step finished.
    if (data == null) {
      data = new Bundle();
    }
    data.putInt("result", result);
    mController.onNext(mRequestCode, data);
  }

  /** Implemented by calling Activity to track the flow state. */
  public interface FlowController {
    /**
     * Called by {@link BaseFragment#handleResult(int, Bundle)}; implementations should use this to
     * advance the flow state.
     */
    void onNext(int requestCode, Bundle data);
  }
}
