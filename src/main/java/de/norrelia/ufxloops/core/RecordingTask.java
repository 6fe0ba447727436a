/*
 * Runs the read loop for AudioRecorder. While recording is set, it reads byte blocks from the
 * device, converts them to shorts and waits for a loud enough block. From then on it appends every
 * block to the sample's PCM array at writtenSamples, and it calls stop() itself when the array
 * fills.
 */
package de.norrelia.ufxloops.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

final class RecordingTask implements Runnable {
	final AudioRecorder recorder;

	RecordingTask(final AudioRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public final void run() {
		boolean endOfSignal = false;

		final AudioRecorder rec = recorder;

		final byte[] buffer = new byte[rec.bufferSize];
		final short[] sbuffer = new short[rec.bufferSize / 2];

		int numRead = 0;

		while (rec.recording) {
			numRead = rec.audioRecord.read(buffer, 0, rec.bufferSize);

			if (numRead < 0)
				continue;

			// This holds only when bufferSize is even. Each little-endian byte pair is decoded
			// through a two-byte ByteBuffer and its one-short view.
			if (sbuffer.length * 2 >= buffer.length) {
				// "übersetze" in Integer -
				// Little Endian
				final ByteBuffer bytebuffer = ByteBuffer.allocate(2);
				bytebuffer.order(ByteOrder.LITTLE_ENDIAN);

				final ShortBuffer shortbuffer = bytebuffer.asShortBuffer();

				for (int i = 0; i < buffer.length - 1; i += 2) {
					bytebuffer.put(buffer[i]);
					bytebuffer.put(buffer[i + 1]);
					((Buffer) bytebuffer).flip();
					((Buffer) shortbuffer).flip();
					((Buffer) shortbuffer).limit(1);
					shortbuffer.get(sbuffer, i / 2, shortbuffer.limit());
				}
			}

			if (!rec.signalDetected) {
				// A block triggers only when its mean absolute amplitude is above 300; for
				// example, 1792 shorts must sum past 537600. Quieter blocks are dropped, and the
				// triggering block itself is stored.
				final long triggerThreshold = sbuffer.length * 300;
				long absSum = 0;
				for (int i = 0; i < sbuffer.length; i++) {
					absSum += Math.abs(sbuffer[i]);
				}
				if (absSum > triggerThreshold) {
					rec.signalDetected = true;
					rec.listener.postEnd();
				} else {
					continue;
				}
			}

			int i = 0;
			int j = rec.writtenSamples;

			// Copying stops at whichever array ends first, so writtenSamples never passes the
			// length of the PCM array.
			for (; (i < sbuffer.length && j < rec.sample.getCachedOriginalPCMData().length); i++, j++) {
				rec.sample.getCachedOriginalPCMData()[j] = sbuffer[i];
			}

			rec.writtenSamples = j;
			if (rec.writtenSamples >= rec.sample.getCachedOriginalPCMData().length) {
				endOfSignal = true;
				break;
			}
		}

		if (endOfSignal) {
			rec.stop();
		}
	}
}
