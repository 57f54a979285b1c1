/*
 * Shows a dialog with a text field prefilled from the currentImage argument, plus Save and Cancel
 * buttons. Save goes through SaveClickListener, which passes the field's text to the
 * EditTextDialogListener and then dismisses the dialog. Cancel only dismisses, through
 * CancelClickListener. In both cases onDismiss then reports the caller tag to the same listener,
 * so after a save the listener receives onTextEntered followed by onDismissed.
 */
package app.ota.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.euiccpixel.R;

public class EditTextDialogFragment extends BaseDialogFragment {

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A detached fragment skips the callback.
        if (getActivity() != null) {
            EditTextDialogListener l = getListener(EditTextDialogListener.class);
            if (l != null) {
                l.onDismissed(getArguments().getInt("in_caller_tag"));
            }
        }

        super.onDismiss(dialog);
    }


    public interface EditTextDialogListener {
        void onTextEntered(String enteredText);

        void onDismissed(int callerTag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root is null because setView places the inflated view inside the dialog, so
        // inflation needs no parent.
        View view = inflater.inflate(R.layout.ota_edit_image_type, null);
        EditText editText = (EditText) view.findViewById(R.id.edit_image_edit_text);

        // If the currentImage argument is missing, the field starts empty.
        editText.setText(getArguments().getString("currentImage"));

        builder.setTitle(getString(R.string.edit_image_title))
                .setView(view)
                .setPositiveButton(getString(R.string.edit_image_save), new SaveClickListener(this, editText))
                .setNegativeButton(getString(R.string.edit_image_cancel),
                        new CancelClickListener(this));
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
