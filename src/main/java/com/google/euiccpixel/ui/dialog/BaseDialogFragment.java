package com.google.euiccpixel.ui.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of the dialogs. The caller that hears the dialog's callbacks, a fragment or else the
 * activity, and its tag for the dialog travel in the arguments, so they survive recreation.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private static final String ARG_LISTENER_FRAGMENT_TAG = "listener_fragment_tag";
    private static final String ARG_IN_CALLER_TAG = "in_caller_tag";

    /**
     * Puts the listener and the tag into {@code args}. A null fragment makes the activity the
     * listener. The listener must implement {@code callbackInterface}.
     */
    protected static <T> void setListener(
            Activity activity,
            Fragment fragment,
            Class<T> callbackInterface,
            int tagInCaller,
            Bundle args) {
        Object listener = fragment != null ? fragment : activity;
        if (!callbackInterface.isInstance(listener)) {
            throw new IllegalArgumentException(
                    listener + " does not implement " + callbackInterface.getName());
        }
        if (fragment != null) {
            args.putString(ARG_LISTENER_FRAGMENT_TAG, fragment.getTag());
        }
        args.putInt(ARG_IN_CALLER_TAG, tagInCaller);
    }

    /** The caller as {@code callbackInterface}, or null when it is gone or is not one. */
    protected <T> T getListener(Class<T> callbackInterface) {
        String fragmentTag = getArguments().getString(ARG_LISTENER_FRAGMENT_TAG);
        Object listener = fragmentTag == null
                ? getActivity()
                : getActivity().getFragmentManager().findFragmentByTag(fragmentTag);
        return callbackInterface.isInstance(listener) ? callbackInterface.cast(listener) : null;
    }

    protected int getTagInCaller() {
        return getArguments().getInt(ARG_IN_CALLER_TAG);
    }
}
