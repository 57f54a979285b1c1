/*
 * Base for the steps of a flow driven by request codes. Each fragment reads its request code from
 * its arguments, and returnResult hands an int result plus optional extras back to the hosting
 * activity through FlowController, keyed by that code.
 */
package ota.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import b.e.b.a_2;

import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.R;

public abstract class BaseFragment extends Fragment {

    public int requestCode;
    public FlowController flowController;

    public interface FlowController {
        void onFlowResult(int requestCode, Bundle result);
    }

    public Drawable getSimCardIcon() {
        return a_2.b(getContext(), R.drawable.ic_sim_card_alt_32dp_blue);
    }

    /**
     * A null bundle is replaced by an empty one, so callers may pass null; "result" overwrites any
     * key of that name the caller set. flowController is assigned in onAttach only when the
     * activity implements FlowController, and it is dereferenced here.
     */
    public void returnResult(int result, Bundle outputBundle) {
        if (outputBundle == null) {
            outputBundle = new Bundle();
        }
        outputBundle.putInt("result", result);
        flowController.onFlowResult(requestCode, outputBundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof FlowController) {
            flowController = (FlowController) getActivity();
        } else {
            EuiccPixelLogger.getInstance().wtf(
                    "BaseFragment must be attached to an activity implementing FlowController.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Arguments must be present, as the factory methods set them; a missing "request_code"
        // yields 0.
        Bundle arguments = getArguments();
        arguments.getInt("ota_type");
        requestCode = arguments.getInt("request_code");
        EuiccPixelLogger.getInstance().verbose("Starting %s.", this.getClass().getSimpleName());
    }
}
