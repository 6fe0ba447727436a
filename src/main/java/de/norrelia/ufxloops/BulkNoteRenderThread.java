/*
 * Saves one copy of the sample for each loop-window position that holds signal and gives each copy
 * the next note key, then shifts the panel's window forward. The loop ends when the key passes 127
 * or shiftLoopForward returns false, and message 9 is then sent to the activity's handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Sample;

final class BulkNoteRenderThread extends Thread {
	final SampleEditActivity activity;
	private final Sample sample;

	BulkNoteRenderThread(final SampleEditActivity activity,
			final Sample sample) {
		this.activity = activity;
		this.sample = sample;
	}

	@Override
	public final void run() {
		while (true) {
			boolean silence = true;
			for (int i = 0; i < sample.getCachedPCMData().length; i++) {
				if (sample.getCachedPCMData()[i] > 100 || sample.getCachedPCMData()[i] < -100) {
					// signal found
					silence = false;
					break;
				}
			}
			if (!silence) {
				sample.setRealStartMarkerPos(activity.samplePanel.getRealStartMarkerPos());
				sample.setRealEndMarkerPos(activity.samplePanel.getRealEndMarkerPos());
				activity.copyAndSaveSample(sample, true);
				// Keys with residue 0, 2, 5, 7 or 9 mod 12 step by 2 and the others by 1. For
				// example, from key 0 the steps give 2, 4, 5, 7, 9, 11, 12, so keys with residue
				// 1, 3, 6, 8 or 10 are skipped.
				if (((sample.getNoteKey() + 1) % 12 == 1) || ((sample.getNoteKey() + 1) % 12 == 3) || ((sample.getNoteKey() + 1) % 12 == 6) || ((sample.getNoteKey() + 1) % 12 == 8) || ((sample.getNoteKey() + 1) % 12 == 10)){
					sample.setNoteKey(sample.getNoteKey() + 2);
				} else
					sample.setNoteKey(sample.getNoteKey() + 1);
				if (sample.getNoteKey() > 127) {
					break;
				}
			}
			if (!activity.samplePanel.shiftLoopForward(activity.bpmSlider.getCurrentValue(), activity.barsSlider.getCurrentValue())){
				break;
			}				
		}
		activity.handler.sendEmptyMessage(9);
	}
}
