/*
 * Captures 44100 Hz mono 16-bit microphone audio into the sample's cached PCM array, then trims
 * and amplifies it. start() opens the device and runs a RecordingTask thread, which reads and
 * writes the package-visible fields. stop() ends that loop, releases the device, shortens the data
 * to what was written, applies a gain and notifies the listener. stop() is synchronized and acts
 * only once, because both the caller and the reader thread (once the array is full) may call it.
 */
package de.norrelia.ufxloops.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.norrelia.ufxloops.bo.Sample;

public final class AudioRecorder {
	Sample sample;
	boolean signalDetected = false;
	int writtenSamples = 0;
	int bufferSize;
	boolean recording;
	AudioRecord audioRecord;
	ListenerHandler listener;

	/**
	 * This thread is created together with the recorder, and a Java Thread can be started only
	 * once, so start() may be called at most once per instance.
	 */
	private Thread readerThread = new Thread(new RecordingTask(this));

	private boolean stopping;

	public AudioRecorder(Sample sample,ListenerHandler listenerHandler) {
		this.sample = sample;
		this.listener = listenerHandler;
		int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		bufferSize = minBufferSize;
	}

	public boolean start() {
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		} catch (IllegalArgumentException iaex) {
			return false;
		}

		boolean retVal = false;

		if (AudioRecord.STATE_INITIALIZED == audioRecord.getState()) {
			audioRecord.startRecording();
			recording = true;
			readerThread.start();
			retVal = true;
		} else {
			retVal = false;
		}

		return retVal;
	}

	public synchronized void stop() {
		if (stopping)
			return;

		stopping = true;
		// audioRecord is null when start() was never called or the AudioRecord constructor threw,
		// so the only step left is telling the listener.
		if (audioRecord == null) {
			listener.postFinish();
			return;
		}

		recording = false;

		try {
			// Gives the reader thread time to see recording turn false and leave its read before
			// the device is stopped and released.
			Thread.sleep(50);
		} catch (InterruptedException iex) {
		}

		if (AudioRecord.STATE_INITIALIZED == audioRecord.getState()) {
			audioRecord.stop();
		}

		try {
			audioRecord.release();
			audioRecord = null;
		} catch (Exception e) {
		}

		if (writtenSamples < sample.getCachedOriginalPCMData().length) {
			short[] tooShortShortSampleBuff = new short[writtenSamples];
			System.arraycopy(sample.getCachedOriginalPCMData(), 0, tooShortShortSampleBuff, 0,
					tooShortShortSampleBuff.length);
			sample.setPcmData(tooShortShortSampleBuff);
		}

		// Ermittle Überläufe für globalen Faktor zur Skalierung des
		// Ergebnis-samples
		int overflows = 0;
		float gain = 1.95f;

		// The first pass counts values that a gain of 1.95 would push past the 16-bit range. Any
		// overflow drops the gain to 1.4, and the values are counted again.
		for (int i = 0; i < sample.getCachedOriginalPCMData().length; i++) {

			int scaledAmplitude = (int) (sample.getCachedOriginalPCMData()[i] * gain);

			if (scaledAmplitude > 32767 || scaledAmplitude < -32768) {
				overflows++;
			}
		}

		if (overflows != 0) {
			gain = 1.4f;
			overflows = 0;
			for (int i = 0; i < sample.getCachedOriginalPCMData().length; i++) {
				int scaledAmplitude = (int) (sample.getCachedOriginalPCMData()[i] * gain);
				if (scaledAmplitude > 32767 || scaledAmplitude < -32768) {
					overflows++;
				}
			}
		}

		// Amplifies only when fewer than one value in a thousand would clip, for example fewer
		// than 441 for 441000 values, and clamps those few to the limits. Otherwise the data stays
		// unchanged. With under 1000 values the limit is 0, so nothing is amplified.
		if (overflows < sample.getCachedOriginalPCMData().length / 1000) {

			for (int i = 0; i < sample.getCachedOriginalPCMData().length; i++) {
				int scaledAmplitude = (int) (sample.getCachedOriginalPCMData()[i] * gain);
				if (scaledAmplitude > 32767) {
					scaledAmplitude = 32767;
				} else if (scaledAmplitude < -32768) {
					scaledAmplitude = -32768;
				}
				sample.getCachedOriginalPCMData()[i] = (short) scaledAmplitude;
			}
		} else {
		}

		listener.postFinish();

	}

}
