package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * An AlertDialog builder whose buttons do not close the dialog by themselves: each button calls
 * its listener only, so a listener can keep the dialog open on bad input and dismisses it itself.
 */
public class ConfirmDialogBuilder extends AlertDialog.Builder {

    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    DialogInterface.OnClickListener neutralListener;

    public ConfirmDialogBuilder(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        // The real listener is kept in the field; show() binds it in place of the no-op.
        return super.setPositiveButton(text, new NoOpClickListener(this));
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        return super.setNegativeButton(text, new NoOpClickListener(this));
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        neutralListener = listener;
        return super.setNeutralButton(text, new NoOpClickListener(this));
    }

    /**
     * Shows the dialog, then binds each button straight to its listener, which replaces the
     * platform's click-then-dismiss handling.
     */
    @Override
    public AlertDialog show() {
        // The buttons exist only once the dialog is shown, so rebinding has to follow
        // super.show().
        AlertDialog dialog = super.show();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A button is null when no text was set for it.
        if (positiveListener != null && button != null) {
            // A View.OnClickListener replaces the platform handler, which would dismiss the dialog
            // after the callback.
            button.setOnClickListener(new PositiveClickListener(this, dialog));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeListener != null && button != null) {
            button.setOnClickListener(new NegativeClickListener(this, dialog));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralListener != null && button != null) {
            button.setOnClickListener(new NeutralButtonListener(this, dialog));
        }
        return dialog;
    }
}
