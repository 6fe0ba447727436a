package de.norrelia.ufxloops;

/**
 * Handles MIDI import completion
 */
final class MidiImportFinisher implements Runnable {
	final MidiImportActivity activity;
	private final int index;

	MidiImportFinisher(final MidiImportActivity activity, final int index) {
		this.activity = activity;
		this.index = index;
	}

	/**
	 * Writes the preview file of the channel at this index, then signals the handler to dismiss
	 * the progress dialog.
	 */
	@Override
	public final void run() {
		activity.exportChannelToMidi(index);
		activity.handler.sendEmptyMessage(1);
	}
}
