/*
 * Shows a dialog with a text field prefilled with the current image type, letting the user save an
 * edited value or cancel. show puts the current image into the arguments and passes the same
 * bundle to setListener with no fragment listener, and onCreateDialog reads it back into the
 * EditText. Save hands the text to the EditTextDialogListener's onSaveImageType and then
 * dismisses, while cancel only dismisses. Either way, onDismiss reports the caller's tag to the
 * same listener.
 */
package com.google.euiccpixel.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.euiccpixel.R;

/** Shows a dialog in which user can edit the image type field. */
public class EditImageDialogFragment extends BaseDialogFragment {

    /** Shows a dialog for editing the image type. */
    public static <T> void show(
        Activity activity,
        Class<T> callbackInterfaceClass,
        int tagInCaller,
        String currentImage) {
        EditImageDialogFragment fragment = new EditImageDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("currentImage", currentImage);
        setListener(activity, null, callbackInterfaceClass, tagInCaller, arguments);
        fragment.setArguments(arguments);
        fragment.show(activity.getFragmentManager(), "EditImageDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater()
            .inflate(R.layout.ota_edit_image_type, null);
        final EditText et = (EditText) view.findViewById(R.id.edit_image_edit_text);
        // The field starts from the currentImage argument stored by show.
        et.setText(getArguments().getString("currentImage"));

        builder.setTitle(getString(R.string.edit_image_title))
                    .setView(view)
                    .setPositiveButton(getString(R.string.edit_image_save),
                            new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            EditTextDialogListener listener =
                                    getListener(EditTextDialogListener.class);
                            // The new type is delivered before dismiss, so the listener sees
                            // onSaveImageType before its onDismiss with the tag.
                            listener.onSaveImageType(et.getText().toString());
                            dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.edit_image_cancel),
                            new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Cancel skips onSaveImageType, but the dismissal still reaches the
                            // listener's onDismiss.
                            dismiss();
                        }
                    });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A detached dialog has no activity and skips the callback; both the save and the cancel
        // paths end here.
        if (getActivity() != null) {
            EditTextDialogListener listener = getListener(EditTextDialogListener.class);
            if (listener != null) {
                listener.onDismiss(getTagInCaller());
            }
        }
        super.onDismiss(dialog);
    }

    /** Interface of the listener called during interaction with a dialog. */
    public interface EditTextDialogListener {
        void onSaveImageType(String newType);
        void onDismiss(int tag);
    }
}
