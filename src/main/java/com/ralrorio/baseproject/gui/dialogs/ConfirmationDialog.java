/*
 * Builds an AlertDialog from the title, text, button label ids and events held by
 * BaseDialogFragment, and turns a button press into a call to the listener.
 */
package com.ralrorio.baseproject.gui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class ConfirmationDialog extends BaseDialogFragment {

    public static ConfirmationDialog newInstance() {
        return new ConfirmationDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        // A label id of 0 or less leaves the button out, so the dialog can have one button or
        // none.
        if (positiveLabelID > 0) {
            builder.setPositiveButton(positiveLabelID, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onButton(OK);
                }
            });
        }
        if (negativeLabelID > 0) {
            builder.setNegativeButton(negativeLabelID, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onButton(CANCEL);
                }
            });
        }
        return builder.create();
    }

    private void onButton(int button) {
        // events is indexed by the OK or CANCEL constant; with no listener, or no event for that
        // button, the press only dismisses the dialog.
        if (listener != null && events[button] != null) {
            listener.onEvent(events[button]);
        }
        dismiss();
    }
}
