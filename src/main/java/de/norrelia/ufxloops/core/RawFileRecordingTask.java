/*
 * Copies microphone PCM from the Recorder's AudioRecord into basePath + .raw while the Recorder's
 * running flag stays set. Each read fills a buffer of the Recorder's minimum buffer size. Once the
 * running total passes 3,000,000 bytes, reading stops and the task calls Recorder.stop itself,
 * which starts the conversion.
 */
package de.norrelia.ufxloops.core;

import android.media.AudioRecord;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class RawFileRecordingTask implements Runnable {
	final Recorder recorder;

	RawFileRecordingTask(Recorder amRecorder2) {
		this.recorder = amRecorder2;
	}

	public final void run() {

		byte[] buffer = new byte[recorder.bufferSize];
		int totalBytes = 0;
		boolean recordedTooLong = false;

		FileOutputStream pcmOutputStream = null;
		try {
			pcmOutputStream = new FileOutputStream(recorder.basePath + ".raw");
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}

		if (pcmOutputStream != null) {

			while (recorder.running) {
				int recordedBytes = recorder.audioRecord.read(buffer, 0, recorder.bufferSize);
				totalBytes += recordedBytes;
				// The check comes before the write, so the read that crosses the limit is not
				// saved. At 44100 Hz mono 16-bit, 3,000,000 bytes is about 34 seconds.
				if (totalBytes > 1000000 * 3) {
					recordedTooLong = true;
					break;
				}

				if (AudioRecord.ERROR_INVALID_OPERATION != recordedBytes) {
					try {
						pcmOutputStream.write(buffer);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			try {
				pcmOutputStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			if (recordedTooLong) {
				recorder.stop();
			}
		}
	}

}
