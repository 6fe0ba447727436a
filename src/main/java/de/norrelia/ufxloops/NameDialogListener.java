/*
 * Confirm handler of the name dialog. An empty name only puts an error on the field. Otherwise it
 * hides the keyboard, closes the dialog and shows an indeterminate progress dialog. It then starts
 * CheckSampleTask on a new thread with the entered name, the stored string and the checkbox state.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import de.ufxmedia.ufxloops.R;

final class NameDialogListener implements android.content.DialogInterface.OnClickListener {

    private final EditText nameField;
    private final CheckBox checkBox;
    private final String currentName;
    final ProjectChooserActivity activity;

    NameDialogListener(ProjectChooserActivity activity, EditText edittext, CheckBox checkbox, String s) {
        this.activity = activity;
        nameField = edittext;
        checkBox = checkbox;
        currentName = s;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        String s = nameField.getText().toString();
        boolean flag = checkBox.isChecked();
        boolean hasError = false;
        // Only the exact empty string counts as missing, so a name of spaces passes.
        if("".equals(s)) {
            nameField.setError(activity.getResources().getString(R.string.name_is_null));
            hasError = true;
        }
        if(!hasError) {
            // The keyboard is hidden while the field's window token is still valid, before the
            // dialog is dismissed.
            activity.inputMethodManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
            dialoginterface.dismiss();
            // The progress dialog is shown on the UI thread before the worker thread starts.
            activity.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getResources().getString(R.string.checking_please_wait), true);
            (new Thread(new CheckSampleTask(this, s, currentName, flag))).start();
        }
    }
}
