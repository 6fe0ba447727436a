/*
 * Reads the sample rate and range option chosen in a dialog, and starts importing the given file
 * with them.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.RadioButton;

import java.io.File;

//dialog listener to handle import of a sample file by the user choices
final class SampleTypeDialogListener implements
		DialogInterface.OnClickListener {

	final MultiSampleEditActivity activity;
	private final RadioButton rate44kButton;
	private final RadioButton firstOptionButton;
	private final File file;

	SampleTypeDialogListener(MultiSampleEditActivity activity,
			RadioButton rate44kButton, RadioButton firstOptionButton, File file) {
		this.activity = activity;
		this.rate44kButton = rate44kButton;
		this.firstOptionButton = firstOptionButton;
		this.file = file;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// The defaults are rate 22050 and fixed range 3. A checked 44.1 kHz button gives 44100 and
		// a checked first option gives range 0, so with both checked the call is
		// importSampleFile(file, 44100, 0).
		int rate = 22050;
		int fixedRange = 3;

		if (rate44kButton.isChecked())
			rate = 44100;

		if (firstOptionButton.isChecked())
			fixedRange = 0;

		// The import is started before the dialog is closed.
		activity.importSampleFile(file, rate, fixedRange);

		dialog.dismiss();
	}
}
