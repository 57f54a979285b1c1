/*
 * Handles the Save button of the edit-text dialog by sending the typed text to the dialog's
 * listener and then closing the dialog.
 */
package app.ota.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

public class SaveClickListener implements DialogInterface.OnClickListener {
    public final EditTextDialogFragment dialog;
    public final EditText input;

    public SaveClickListener(EditTextDialogFragment editTextDialogFragment, EditText editText) {
        this.dialog = editTextDialogFragment;
        this.input = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is delivered before dismiss, so the listener receives onTextEntered ahead of
        // onDismissed.
        this.dialog.getListener(EditTextDialogFragment.EditTextDialogListener.class)
                .onTextEntered(input.getText().toString());
        this.dialog.dismiss();
    }
}
