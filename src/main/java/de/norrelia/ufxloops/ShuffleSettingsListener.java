/*
 * Copies the shuffle dialog's checkbox, 8ths radio button and seekbar into the pattern, turns the
 * pattern panel's touch handling back on, and then makes the editor's shuffle button show whether
 * shuffle is on.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;

final class ShuffleSettingsListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;
	private final CheckBox shuffleBox;
	private final RadioButton shuffle8thsButton;

    ShuffleSettingsListener(PatternEditActivity editor, CheckBox shuffleBox, RadioButton shuffle8thsButton) {
        this.editor = editor;
		this.shuffleBox = shuffleBox;
		this.shuffle8thsButton = shuffle8thsButton;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {						
		editor.patternPanel.touchActive = true;

		editor.pattern.setShuffle(shuffleBox.isChecked());
		editor.pattern.setShuffle8ths(shuffle8thsButton.isChecked());
		editor.pattern.setShufflePercent(editor.shuffleSeekBar.getProgress());

		// The button state is read back from the pattern rather than the checkbox, so it shows
		// what the pattern actually holds.
		if (editor.pattern.isShuffle()) {
			editor.shuffleButton.setSelected(true);
		} else {
			editor.shuffleButton.setSelected(false);
		}

		dialog.dismiss();
	}
}
