/*
 * Background job that writes the given PCM data for a sample through SampleFiles.savePcm with
 * false as its flag, then sends message 1 to the editor's handler once savePcm returns.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.export.SampleFiles;

final class SampleDataWriteThread extends Thread {
	final SampleEditActivity activity;
	private final Sample sample;
	private final short[] pcmData;

	SampleDataWriteThread(final SampleEditActivity activity,
			                     final Sample sample, final short[] pcmData) {
		this.activity = activity;
		this.sample = sample;
		this.pcmData = pcmData;
	}

	@Override
	public final void run() {
		SampleFiles.savePcm(sample, pcmData, false);
		activity.handler.sendEmptyMessage(1);
	}
}
