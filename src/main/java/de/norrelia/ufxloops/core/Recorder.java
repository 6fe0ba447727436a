package de.norrelia.ufxloops.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evritix.io.VorbisFileOutputStream;

import java.io.File;

/**
 * Records mono 16-bit PCM from the microphone at 44100 Hz to a raw file, then converts it to Ogg
 * Vorbis on a background thread.
 */
public final class Recorder {

	private Thread recordThread;
	VorbisFileOutputStream oggOutput;
	String basePath;

	AudioRecord audioRecord;

	private ConversionThread converter;

	int bufferSize;
	volatile boolean running;
	public static int MODE_RECORD = 1;
	ListenerHandler progressListener;
	private int mode;

	public Recorder(String basePath, int mode, ListenerHandler handler) {
		recordThread = new Thread(new RawFileRecordingTask(this));
		this.basePath = basePath;
		this.progressListener = handler;
		this.mode = mode;
		bufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		
		// Only MODE_RECORD is supported; any other mode fails at construction.
		if (mode != MODE_RECORD) {
			throw new UnsupportedOperationException();
		}
	}

	public final boolean start() {
		boolean success = false;
		try {
			audioRecord	= new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		} catch (IllegalArgumentException e) {
			return false;
		}

		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.startRecording();
			running = true;
			// The record thread is created once in the constructor, so start can succeed only once
			// per instance.
			recordThread.start();
			success = true;

		}

		return success;
	}

	public final void stop() {
		if (audioRecord != null) {
			running = false;

			try {
				// Waits for the record thread to see the cleared flag and finish before the
				// AudioRecord is released underneath it. At the size limit the record thread calls
				// stop itself and must not wait for itself.
				if (Thread.currentThread() != recordThread) {
					recordThread.join();
				}
			} catch (InterruptedException e) {
			}

			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}

			audioRecord.release();
			audioRecord = null;

			converter = new ConversionThread(this);
			converter.start();

		}
	}

	/**
	 * Like stop, this waits for the record thread to finish before releasing, but then deletes all
	 * output files instead of converting.
	 */
	public final void discard() {
		if (audioRecord != null) {
			running = false;

			try {
				recordThread.join();
			} catch (InterruptedException e) {
			}

			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}

			audioRecord.release();
			audioRecord = null;

			try {
				new File(basePath + ".raw").delete();
				new File(basePath + ".ogg~processed").delete();
				if (oggOutput != null) {
					oggOutput.close();
					oggOutput = null;
				}
			} catch (Exception e) {
			}

		}
	}
}
