/*
 * Closes the given edit-text dialog when its Cancel button is pressed, and leaves reporting the
 * dismissal to that fragment's onDismiss.
 */
package app.ota.dialog;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final EditTextDialogFragment dialog;

    public CancelClickListener(EditTextDialogFragment editTextDialogFragment) {
        this.dialog = editTextDialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }
}
