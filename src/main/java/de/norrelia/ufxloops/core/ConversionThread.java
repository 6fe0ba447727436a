/*
 * Turns a finished microphone recording into a mono Vorbis file on a background thread. run opens
 * an encoder on basePath + .ogg~processed and stores it on the shared Recorder. convertRaw then
 * streams the little-endian 16-bit PCM from basePath + .raw into that encoder and reports percent
 * progress. Only when the conversion did not fail is the raw file deleted and the processed file
 * renamed to .ogg. Recorder.stop starts this thread after it has released the microphone.
 */
package de.norrelia.ufxloops.core;

import com.evritix.io.VorbisFileOutputStream;
import com.evritix.io.VorbisInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

final class ConversionThread extends Thread {
	final Recorder recorder;
	private boolean convertFailed;

	ConversionThread(final Recorder recorder) {
		this.recorder = recorder;
	}

	public final void run() {
		VorbisInfo info = new VorbisInfo();
		info.channels = 1;
		info.quality = (float) 0.60;
		try {
			this.recorder.oggOutput = new VorbisFileOutputStream(
					this.recorder.basePath + ".ogg~processed", info);
		} catch (Exception e) {
			// If the encoder cannot be opened nothing is converted and the raw file stays where it
			// is.
			return;
		}
		this.convertRaw();

		try {
			this.recorder.oggOutput.close();
			this.recorder.oggOutput = null;

			// After a failed read the raw input is kept and the partial .ogg~processed is never
			// renamed.
			if (this.convertFailed)
				return;

			new File(this.recorder.basePath + ".raw").delete();

			// rename
			final File processedFile = new File(this.recorder.basePath
					+ ".ogg~processed");
			final File tobeFile = new File(this.recorder.basePath + ".ogg");
			processedFile.renameTo(tobeFile);
		} catch (final Exception oe) {
		}
	}

	private void convertRaw() {
		if (this.recorder.progressListener != null)
			this.recorder.progressListener.postEnd();
		FileChannel vpcm = null;

		try {
			final File file = new File(this.recorder.basePath + ".raw");

			FileInputStream input = null;
			long fileSize = file.length();

			input = new FileInputStream(this.recorder.basePath + ".raw");
			vpcm = input.getChannel();

			// 100000 bytes hold 50000 shorts, exactly the length of samples, so one read always
			// fits.
			final ByteBuffer byteBuffer = ByteBuffer.allocate(100000);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			final ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
			final short[] samples = new short[50 * 1000];
			int allBytes = 0;

			int bytesRead = 0;
			while ((bytesRead = vpcm.read(byteBuffer)) > 0) {
				byteBuffer.flip();
				shortBuffer.flip();
				// The short view keeps its own position and limit, so its limit is taken from the
				// bytes just read: 4096 bytes give 2048 samples.
				shortBuffer.limit(byteBuffer.limit() / 2);
				shortBuffer.get(samples, 0, shortBuffer.limit());

				this.recorder.oggOutput.write(samples, 0, bytesRead / 2);
				allBytes += bytesRead;
				if (fileSize > 0) {
					// Progress is cumulative bytes over file size, so 30000 of 120000 bytes gives
					// 25.
					final int percentFinished = (int) (((float) allBytes / fileSize) * 100f);

					if (this.recorder.progressListener != null)
						this.recorder.progressListener.postIndex(percentFinished);
				}

				byteBuffer.clear(); // clear for new write to fill
				shortBuffer.clear();

				try {
					sleep(20);
				} catch (final InterruptedException e) {
				}
			}
		} catch (final Exception e) {
			this.convertFailed = true;
		} finally {
			// postFinish is sent on success and on failure alike.
			if (this.recorder.progressListener != null)
				this.recorder.progressListener.postFinish();

			if (vpcm != null) {
				try {

					vpcm.close();
				} catch (final Exception e) {
				}
			}
		}
	}

}
