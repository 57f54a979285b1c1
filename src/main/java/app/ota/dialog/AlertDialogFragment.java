/*
 * Shows a simple alert with a title, an optional message and an OK button, then reports its
 * closing back to the caller. showAlertDialog packs the title, message and caller details into the
 * fragment's arguments before showing it, and onCreateDialog reads them back. Pressing OK only
 * dismisses the dialog, so the caller hears about the close through onDismiss, which passes the
 * caller tag to an OnDismissListener if one is found.
 */
package app.ota.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public interface OnDismissListener {
        void onDismissed(int callerTag);
    }

    /**
     * The caller must be attached to an activity, because that activity supplies the fragment
     * manager. callerTag comes back later through OnDismissListener.onDismissed.
     */
    public static <T> void showAlertDialog(Fragment caller, Class<T> callerClass, int callerTag, String title,
            String msg) {

        Activity activity = caller.getActivity();
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        putCallerArgs(activity, caller, callerClass, callerTag, args);
        f.setArguments(args);
        f.show(activity.getFragmentManager(), "AlertDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");

        AlertDialog.Builder b = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, this);

        // With no message, the dialog shows only the title and the OK button.
        if (msg != null) {
            b.setMessage(msg);
        }

        return b.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The callback is skipped once the fragment is detached from its activity.
        if (getActivity() != null) {
            OnDismissListener l = getListener(OnDismissListener.class);
            if (l != null) {
                l.onDismissed(getArguments().getInt("in_caller_tag"));
            }
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK only dismisses the dialog, and onDismiss then notifies the listener.
        dismiss();
    }
}
