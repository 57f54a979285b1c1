/*
 * Shows a single-button alert dialog and reports its closing to a caller-chosen listener with an
 * integer tag. show stores the title and message in the fragment's arguments and hands the same
 * bundle to setListener before the fragment is attached. onCreateDialog rebuilds the dialog from
 * those arguments. Pressing OK dismisses it, which leads to onDismiss calling the listener with
 * the tag.
 */
package com.google.euiccpixel.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class AlertDialogFragment extends BaseDialogFragment
        implements DialogInterface.OnClickListener {

    /** Shows a dialog based on the given message. */
    public static <T> void show(
            Fragment listener,
            Class<T> callbackInterfaceClass,
            int tagInListener,
            String title,
            String message) {
        show(
                listener.getActivity(),
                callbackInterfaceClass,
                tagInListener,
                title,
                message,
                listener);
    }

    private static <T> void show(
            Activity activity,
            Class<T> callbackInterfaceClass,
            int tagInCaller,
            String title,
            String msg,
            Fragment listener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("msg", msg);
        // setListener receives the bundle before setArguments, so anything it writes into the
        // bundle travels with the fragment's arguments.
        setListener(
                activity, listener, callbackInterfaceClass, tagInCaller, arguments);
        fragment.setArguments(arguments);
        fragment.show(activity.getFragmentManager(), "AlertDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(
                getArguments().getString("title"),
                getArguments().getString("msg"),
                /*view=*/ null,
                this);
    }

    /**
     * The message and the custom view are optional: a null for either leaves that part out, and
     * the OK button calls okBtnListener.
     */
    protected Dialog createDialog(
            String title,
            String message,
            View view,
            DialogInterface.OnClickListener okBtnListener) {
        final AlertDialog.Builder b =
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setPositiveButton(android.R.string.ok, okBtnListener);
        if (message != null) {
            b.setMessage(message);
        }
        if (view != null) {
            b.setView(view);
        }
        // The dialog is built here and returned to the framework, which shows it.
        final AlertDialog dialog = b.create();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing here is what triggers onDismiss, and through it the listener callback.
        dismiss();
    }

    /** Interface of the listener called when the dialog is dismissed. */
    public interface OnDismissListener {
        void onDismiss(int tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After detach there is no activity, and the listener is not called; otherwise it is
        // notified before the superclass handling runs.
        if (getActivity() != null) {
            OnDismissListener listener = getListener(OnDismissListener.class);
            if (listener != null) {
                listener.onDismiss(getTagInCaller());
            }
        }

        super.onDismiss(dialog);
    }
}
