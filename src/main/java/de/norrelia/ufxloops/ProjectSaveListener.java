/*
 * Confirm handler of the project dialog. With an empty name it only marks the field. When view is
 * non-null, it makes the given project current with the entered name, the description and the
 * spinner grid sizes, saves it at once and opens SoundBoardActivity. When view is null, it turns
 * the given project into a copy of the current one and hands the content copy to ProjectSaveTask
 * on a new thread behind a progress dialog.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

final class ProjectSaveListener implements android.content.DialogInterface.OnClickListener {

    private final EditText nameField;
    private final Spinner gridXSpinner;
    private final Spinner gridYSpinner;
    private final View view;
    private final Project project;
    final ProjectChooserActivity activity;
    private final EditText descriptionField;

    ProjectSaveListener(ProjectChooserActivity activity, EditText nameField, Spinner gridXSpinner, Spinner gridYSpinner, View view, Project project, EditText descriptionField) {
        this.activity = activity;
        this.nameField = nameField;
        this.gridXSpinner = gridXSpinner;
        this.gridYSpinner = gridYSpinner;
        this.view = view;
        this.project = project;
        this.descriptionField = descriptionField;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        String s = nameField.getText().toString();
        boolean hasError = false;
        if("".equals(s)) {
            nameField.setError(activity.getResources().getString(R.string.name_is_null));
            hasError = true;
        }
        // On the view path these strings are parsed with Integer.valueOf, so each spinner must
        // hold a numeric selection. With no selection, String.valueOf gives "null" and parsing
        // throws.
        String gridX = String.valueOf(gridXSpinner.getSelectedItem());
        String gridY = String.valueOf(gridYSpinner.getSelectedItem());
        if(!hasError) {
            if(view != null) {
                AppSession.getInstance().setProject(project);
                project.setName(nameField.getText().toString());
                // Line breaks are stripped from the description before it is stored.
                project.setDescription(SampleUtils.stripLineBreaks(descriptionField.getText().toString()));
                project.setGridX(Integer.valueOf(gridX));
                project.setGridY(Integer.valueOf(gridY));
                ProjectChooserActivity.saveCurrentProject(activity);
                dialoginterface.dismiss();
                Intent intent = new Intent(activity, de.norrelia.ufxloops.SoundBoardActivity.class);
                activity.startActivity(intent);
            } else {
                // The current project must be read before setProject replaces it, and it must not
                // be null. It is both the source of the copy and the source of the inherited
                // fields below.
                Project current = AppSession.getInstance().project;
                AppSession.getInstance().setProject(project);
                project.setName(nameField.getText().toString());
                project.setDescription(SampleUtils.stripLineBreaks(descriptionField.getText().toString()));
                project.setLicenseType(current.getLicenseType());
                // A copy keeps a reference to the original: the current project's refId if it has
                // one, else its unique id. That way a copy of a copy points to the same root.
                project.setRefId(current.getRefId() == null ? current.getUniqueId() : current.getRefId());
                project.setGridX(current.getGridX());
                project.setGridY(current.getGridY());
                dialoginterface.dismiss();
                // The progress dialog is shown on the UI thread before the worker starts.
                activity.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getResources().getString(R.string.saving_please_wait), true);
                (new Thread(new ProjectSaveTask(this, current))).start();
            }
        }
    }
}
