/*
 * Checks that the name is not empty, and an empty name gets an error on its field with nothing
 * saved. Otherwise it stores the name and the description with line breaks stripped, then saves
 * through the activity with the loop value. When loop is 0 it also makes the sample the session's
 * current instrument and opens the editor.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

/**
 * Saves the multi sample's name and description
 */
final class SaveSampleClickListener implements DialogInterface.OnClickListener {
	final MultiSampleChooserActivity activity;
	private final EditText nameField;
	private final EditText descriptionField;
	private final MultiSample sample;
	private final int loop;

	SaveSampleClickListener(final MultiSampleChooserActivity activity, final EditText nameField, final EditText descriptionField, final MultiSample sample,
			final int loop) {
		this.activity = activity;
		this.nameField = nameField;
		this.descriptionField = descriptionField;
		this.sample = sample;
		this.loop = loop;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		boolean hasError = false;
		String name = nameField.getText().toString();
		String description = descriptionField.getText().toString();
		// Only an exactly empty name fails; a name of spaces passes.
		if ("".equals(name)) {
			nameField.setError(activity.getResources().getString(R.string.name_is_null));
			hasError = true;
		}
		// A description made only of line breaks is cleared in the field itself.
		if ("".equals(SampleUtils.stripLineBreaks(description))) {
			descriptionField.setText("");
		}
		if (!hasError) {
			// Values are read again from the fields, so the cleared description is what gets
			// stored.
			sample.setName(nameField.getText().toString());
			sample.setDescription(SampleUtils.stripLineBreaks(descriptionField.getText().toString()));
			MultiSampleChooserActivity.saveMultiSample(activity, sample, loop);
			// dismiss is called only after a successful save.
			dialog.dismiss();
			// For any non-zero loop the sample is saved without opening the editor.
			if (loop == 0) {
				AppSession.getInstance().multiSample = sample;
				Intent myIntent = new Intent(activity, MultiSampleEditActivity.class);
				activity.startActivity(myIntent);
			}
		}
	}
}
