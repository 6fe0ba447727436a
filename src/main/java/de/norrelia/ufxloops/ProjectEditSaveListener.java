/*
 * Validates and applies the project edit dialog: a non-empty name is required, otherwise an error
 * is shown on the name field and the dialog is not dismissed. On success the name, the description
 * with line breaks stripped and both grid sizes are written into the Project, then
 * ProjectChooserActivity.saveCurrentProject is called and the dialog closes.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.core.SampleUtils;

final class ProjectEditSaveListener
        implements DialogInterface.OnClickListener {
    final ProjectChooserActivity activity;
    private final EditText nameField;
    private final Spinner gridXSpinner;
    private final Spinner gridYSpinner;
    private final Project project;
    private final EditText descriptionField;

    ProjectEditSaveListener(ProjectChooserActivity activity, EditText nameField, Spinner gridXSpinner, Spinner gridYSpinner, Project project, EditText descriptionField) {
        this.activity = activity;
        this.nameField = nameField;
        this.gridXSpinner = gridXSpinner;
        this.gridYSpinner = gridYSpinner;
        this.project = project;
        this.descriptionField = descriptionField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        String name = this.nameField.getText().toString();
        boolean cancel = false;

        // Only the exact empty string is rejected; a name made only of spaces passes.
        if ("".equals(name)) {
            this.nameField.setError(this.activity.getResources().getString(R.string.name_is_null));
            cancel = true;
        }

        if (!cancel) {
            String gridX = String.valueOf(this.gridXSpinner.getSelectedItem());
            String gridY = String.valueOf(this.gridYSpinner.getSelectedItem());

            this.project.setName(this.nameField.getText().toString());
            this.project.setDescription(SampleUtils.stripLineBreaks(this.descriptionField.getText().toString()));

            // Spinner items must print as integers, so "4" becomes 4; any other text makes
            // Integer.valueOf throw NumberFormatException.
            this.project.setGridX(Integer.valueOf(gridX));
            this.project.setGridY(Integer.valueOf(gridY));

            ProjectChooserActivity.saveCurrentProject(this.activity);

            dialog.dismiss();
        }
    }
}
