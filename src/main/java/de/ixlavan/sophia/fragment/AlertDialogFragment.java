/*
 * Builds a two-button AlertDialog from the message, the button texts and an id stored in the
 * fragment arguments. A button press calls the host activity's listener method with that id. The
 * arguments must be set before the dialog is shown, and the activity must implement the listener,
 * or the click fails with a ClassCastException.
 */
package de.ixlavan.sophia.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A question with a positive and a negative answer. The host activity implements
 * {@link AlertDialogFragmentListener} and hears the answer with the id given in the arguments. The
 * dialog can't be dismissed without an answer.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Argument keys under which the caller stores the message, the two button texts and the dialog
     * id.
     */
    private static final String MESSAGE = "alertMessage";
    private static final String POSITIVE_TEXT = "alertPositiveText";
    private static final String NEGATIVE_TEXT = "alertNegativeText";
    private static final String DIALOG_ID = "alertDialogID";

    /**
     * The id is passed back so that one activity can tell several dialogs apart.
     */
    public interface AlertDialogFragmentListener {
        void handleAlertDialogPositiveButton(int alertID);

        void handleAlertDialogNegativeButton(int alertID);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // Bundle.getInt gives 0 when no id was stored.
        final int alertId = args.getInt(DIALOG_ID);
        setCancelable(false);
        // The activity is looked up when the button is clicked, not when the dialog is built, so
        // after a recreation the answer reaches the current activity.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialogFragmentListener) requireActivity()).handleAlertDialogPositiveButton(alertId);
                    }
                })
                .setNegativeButton(args.getString(NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialogFragmentListener) requireActivity()).handleAlertDialogNegativeButton(alertId);
                    }
                })
                .create();
    }
}
