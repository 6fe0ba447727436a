/*
 * Mixes loop audio step by step and streams it to a stereo AudioTrack, and can record the same mix
 * and encode it to Ogg Vorbis when playback ends. run first grows the track buffer by whole loop
 * lengths until it clears the device minimum. It then fast-forwards the scheduler to a start bar,
 * pre-fills the track and aligns the shared TransportClock with the real playback head. In its
 * main loop it renders a step from MixEngine each time the scheduler's quantized beat passes the
 * last mixed beat, writes it to the track and the raw file, and sleeps until the next beat. run
 * and prepareOutput both lock this object, so prepareOutput must come before start, while halt
 * works during playback.
 */
package de.norrelia.ufxloops.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.evritix.io.AudioOutputStream;
import com.evritix.io.RawFileOutputStream;
import com.evritix.io.VorbisFileOutputStream;
import com.evritix.io.VorbisInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public final class PlaybackThread extends Thread {

	private TransportClock timer = TransportClock.getInstance();
	private MixEngine mixer;
	private PlaybackScheduler lineManager;

	/**
	 * Fed to the track while the clock is paused. Its 1000 shorts are 500 stereo frames.
	 */
	private short[] silenceBuffer = new short[1000];
	private PlaybackHandler listener;
	private boolean stopRequested;
	private boolean aborted;
	private boolean recording;
	private String basePath;
	private ListenerHandler progressListener;
	/**
	 * Beat of the last rendered step. The main loop mixes only when the scheduler's beat moves
	 * past this value.
	 */
	private double lastMixedBeat = -255d;
	private AudioTrack audioTrack;
	private AudioOutputStream vorbisOutput;
	private AudioOutputStream rawOutput;
	/**
	 * Counts catch-up steps rendered in a row after a gap of more than one beat. More than 7
	 * aborts playback.
	 */
	private int missedBeats;
	private long sleepMillis;
	private int headPosition = 0;
	/**
	 * Frames written to the track so far. Each write adds half its short count, because the
	 * samples are interleaved stereo.
	 */
	private int playbackPosition;
	private float startBar;
	private boolean limitReached;

	public PlaybackThread(MixEngine audioFile,
			PlaybackScheduler mgr, PlaybackHandler listener,
			ListenerHandler progressListener, float startBar) {
		this.mixer = audioFile;
		this.lineManager = mgr;
		this.listener = listener;
		this.progressListener = progressListener;
		this.startBar = startBar;
	}

	public final synchronized void prepareOutput(String path) {

		if (!recording) {
			VorbisInfo info = new VorbisInfo();
			info.channels = 2;
			info.quality = (float) 0.60;
			info.sampleRate = mixer.getSampleRate();
			progressListener.setName(path);

			try {
				this.basePath = path;
				vorbisOutput = new VorbisFileOutputStream(this.basePath
						+ ".ogg~processed", info);
				rawOutput = new RawFileOutputStream(this.basePath + ".raw");
				recording = true;

				// initial buffer
				int bufSize = (mixer.getSampleRate()) / 10;
				if (bufSize % 2 != 0) {
					bufSize++;
				}
				rawOutput.write(new short[bufSize]);

			} catch (Exception e) {
			}
		}
	}

	@Override
	public final synchronized void run() {
		// Recording cap in seconds. Users who are not premium get the cap from AppSession.bpm
		// instead.
		long maxSeconds = 1200;
		if (!UserStatusHelper.isPremiumCached())// TODO: put into constants
			maxSeconds = AppSession.getInstance().bpm;

		// The cap is counted in shorts, to match recordedLength: 2 * 44100 * 1200 = 105840000.
		final long maxLength = 2 * mixer.getSampleRate() * maxSeconds;

		long millisFinishedStep = System.currentTimeMillis();
		short[] dryMix;
		StepSequence masterSequence;
		long recordedLength = 0;
		int timesLoop = 2;
		// Passed to AudioTrack as a byte count: two bytes per loop sample, times timesLoop loops.
		int bufSize = mixer.getLoopSamples() * 2 * timesLoop;// TODO audio:
																// init
																// bufSize as
																// parameter

		// determine buffer
		outermost: {
			while (true) {
				int minBufSize = AudioTrack.getMinBufferSize(
						mixer.getSampleRate(), AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);
				// The buffer must exceed the device minimum by 2000 bytes. Otherwise timesLoop
				// grows by one and the size is recomputed, so the loop ends once enough whole
				// loops fit.
				if (bufSize - 2000 >= minBufSize) {
					// initialize, play buffer
					playbackPosition = 0;
					// Buffer length in stereo 16-bit frames of 4 bytes each, used to judge how far
					// the head has moved through the prefill.
					int pos = bufSize / 4;
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
					audioTrack = new AudioTrack(
							AudioManager.STREAM_MUSIC,
							mixer.getSampleRate(),
							AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT, bufSize,
							AudioTrack.MODE_STREAM);

					// Only a paused clock gets the fast-forward, the prefill and the head
					// alignment. Otherwise the track simply starts and the main loop fills it.
					if (timer.isPaused()) {

						if (startBar > 0) {
							// fast forward
							String fastForward;
							// Steps to skip are beatsPerBar * stepsPerBeat / beatDivision *
							// startBar, for example 4 * 4 / 1 * 2 = 32 steps for bar 2. Each step
							// is rendered dry and thrown away, and the loop stops early once the
							// scheduler is idle.
							int stepsToFastForward = Math
									.round(timer.beatsPerBar
											* timer.stepsPerBeat / lineManager
											.getBeatDivision() * startBar);
							fastForward = "startFromBar=" + startBar
									+ ", steps for fast-forward="
									+ stepsToFastForward;

							String timerStatus = "Timer currentbar is "
									+ timer.getBeatPosition();

							for (int i = 0; i < stepsToFastForward; i++) {
								String lineManagerStatus;

								mixer.renderDry();

								lineManagerStatus = "fastforwarded beat "
										+ lineManager.getNextBeat();
								// check if there are still lines running, we
								// don't need to fast forward more, then
								if (lineManager.isIdle()) {
									break;
								}

								lineManager.syncTimer();

							}

							// The clock restarts at the start bar and is held paused. The
							// scheduler's next beat is then overwritten so that mixing follows the
							// clock, not the position reached by fast-forwarding.
							timer.stop();// reset

							timer.start(startBar);
							timer.pause();

							// now overwrite the current position of the
							// lineManager
							lineManager.setNextBeat(-99);

							String timerStatus2 = "Timer current bar after resetting it to startbar "
									+ startBar
									+ " is "
									+ timer.getBeatPosition();

							String timerStatus3 = "LineManager nextMixedBeat is: "
									+ lineManager.getCurrentBeat();

						}

						// render initial buffer
						for (int i = 0; i < timesLoop; i++) {
							dryMix = mixer.render(recording);
							audioTrack.write(dryMix, 0, dryMix.length);

							if (recording) {
								writeSamples(dryMix, rawOutput);
								recordedLength += dryMix
										.length;
							}

							if (!lineManager.isIdle())
								lineManager.syncTimer();
						}

						// start
						lastMixedBeat = lineManager.getNextBeat();
						String timerStatus4 = "Timer current bar after buffer initialization is: "
								+ timer.getBeatPosition()
								+ "lastMixedBeat was "
								+ lastMixedBeat;

						audioTrack.play();
						headPosition = 0;
						int waitCount = 1;
						boolean waiting = true;

						// Waits through up to 200 sleeps of 1 ms for the playback head to leave
						// zero, that is for output to actually start.
						while (headPosition == 0 && waiting) {
							try {
								sleep(1);
								waitCount++;
								if (waitCount > 200) {
									waiting = false;
								}

							} catch (InterruptedException e) {
							}
							headPosition = audioTrack.getPlaybackHeadPosition();
						}

						if (!timer.isStopped()) {

							try {

								timer.resume();

								double timeNow = timer.getBeatPosition();
								millisFinishedStep = System
										.currentTimeMillis();
								// Time to play all prefilled steps but the last: (timesLoop - 1) *
								// beatDivision * stepMillis, slept off in 10 ms slices. With
								// timesLoop 2, division 1 and stepMillis 125 that is 125 ms.
								int sleepRemaining = (int) ((timesLoop - 1)
										* lineManager.getBeatDivision() * timer.stepMillis);
								sleepMillis = sleepRemaining;

								String msg1 = "initizializing - sleeping "
										+ sleepRemaining
										+ " to play/clear the initial buffer";

								float headDiff = 0;
								while (sleepRemaining > 0) {
									sleepRemaining -= 10;
									if (sleepRemaining >= 10) {
										sleep(10);
									} else {
										sleep(sleepRemaining + 10);
									}

									headPosition = audioTrack.getPlaybackHeadPosition();
									// Measures how far the head is past (timesLoop - 1) /
									// timesLoop of the buffer frames. With pos 8000 and timesLoop
									// 2 the threshold is 4000, and once the value turns positive
									// the wait ends early.
									headDiff = headPosition
											- (float) (timesLoop - 1) / timesLoop
											* pos;

									if (headDiff > 0) {
										break;
									}
								}

								// Waking early means output is ahead of the clock. The clock is
								// moved to its old beat plus the prefill already played,
								// (timesLoop - 1) * beatDivision / 16 beats, plus a small epsilon.
								// The head's lead is converted to milliseconds as headDiff /
								// sampleRate * 1000, so 441 frames at 44100 Hz give 10 ms.
								if (sleepRemaining > 0) {

									msg1 = "woke up "
											+ sleepRemaining
											+ " millis earlier on playback position "
											+ headPosition + " reached.";
									// advance the timer by the part of the
									// initial buffer that is already played
									float overstep = (timesLoop - 1)
											* lineManager.getBeatDivision() * 1 / 16.0F;
									timer.adjustPosition(
											0.0005f + timeNow + overstep,
											(int) ((headDiff / mixer
													.getSampleRate()) * 1000));
								}

							} catch (InterruptedException e) {
							}

							String timerStatus6 = "Timer current bar after sleep is: "
									+ timer.getBeatPosition();

							headPosition = audioTrack.getPlaybackHeadPosition();

						}

					} else {
						audioTrack.play();
					}

					break;
				} else {
					String string = "BufferSize too small: "
							+ (bufSize - 2000)
							+ " < "
							+ AudioTrack
									.getMinBufferSize(
											mixer.getSampleRate(),
											AudioFormat.CHANNEL_OUT_STEREO,
											AudioFormat.ENCODING_PCM_16BIT);
					timesLoop++;
					bufSize = mixer.getLoopSamples() * 2 * timesLoop;

				}
			}

			// Runs until halt or until the clock stops. Each pass feeds silence while paused,
			// mixes a step when the quantized beat has passed lastMixedBeat, or sleeps 20 ms.
			while (!stopRequested && !timer.isStopped()) {

				try {
					if (!timer.isPlaying()) {
						// Silence keeps the track from running dry while paused.
						audioTrack.write(silenceBuffer, 0, silenceBuffer.length);
						playbackPosition += silenceBuffer.length / 2;
						sleep(30);
						continue;
					}

					// ------------------------------------------------------------------------
					// check if something to mix , do mix, play, sleep
					// ------------------------------------------------------------------------

					long sleptMillis = System.currentTimeMillis()
							- millisFinishedStep;
					final double nextBeat = lineManager.getQuantizedBeat();
					double timerBeatPosition = timer.getBeatPosition();

					if (nextBeat > lastMixedBeat) {
						// A jump of more than one beat length means steps were missed. The step is
						// rendered and recorded to catch up, but it reaches the track only if the
						// scheduler is less than two beat lengths ahead, so late audio is dropped
						// rather than played out of time.
						if ((nextBeat - lastMixedBeat) > lineManager.getBeatLength()) {

							sleepMillis = 0;
							millisFinishedStep = System.currentTimeMillis();
							missedBeats++;
							// Eight catch-up steps in a row abort playback. missedBeats resets
							// only on a step mixed on time.
							if (missedBeats > 7) {
								aborted = true;
								break;
							}

							// mix if missed at most 7 beats
							dryMix = mixer.render(recording);
							masterSequence = mixer.getMasterOutput();

							lastMixedBeat = lineManager.getNextBeat();

							boolean isEmpty = lineManager.isIdle();

							if (dryMix == null || dryMix.length <= 0 || isEmpty)
								continue;

							// dump in recording
							long lala = System.currentTimeMillis();

							if (recording) {
								writeSamples(dryMix, rawOutput);
								recordedLength += dryMix
										.length;
							}

							double queue = lineManager.getQuantizedBeat();

							if (queue - lastMixedBeat < lineManager
									.getBeatLength() * 2.0F) {
								// dump in track
								writeToTrack(dryMix);
							}

							continue;
						}
						// ready to mix!
						lastMixedBeat = nextBeat;
						missedBeats = 0;

						// mix
						dryMix = mixer.render(recording);

						masterSequence = mixer.getMasterOutput();

						// An empty render on an on-time step falls through to the break below and
						// ends playback.
						if (dryMix != null && dryMix.length > 0) {

							// dump in recording
							if (recording) {
								writeSamples(dryMix, rawOutput);
								recordedLength += dryMix
										.length;
							}

							// write to track
							writeToTrack(dryMix);

							// Once the recorded shorts pass maxLength the loop ends with
							// limitReached set, which later posts a tick to the listener.
							if (recording && recordedLength > maxLength) {
								limitReached = true;
								break;
							}

							lineManager.getBeatLength();
							// Sleeps until 3 ms after the next beat time and passes that delay,
							// with the master sequence, to the listener.
							long nextSleep = 3 + lineManager.getNextBeatTime();
							sleepMillis = nextSleep;

							if (listener != null) {
								listener.schedulePlay(nextBeat, nextSleep, masterSequence);
							}

							millisFinishedStep = System.currentTimeMillis();
							// sleep for next beat
							if (nextSleep > 0)
								sleep(nextSleep);
							continue;

						}
						// nothing rendered: stop playback
						break;
					}

					sleep(20);

				} catch (Exception e) {
					stopRequested = true;

					aborted = true;
					break;
				}
			}

			try {
				audioTrack.flush();
				audioTrack.stop();

				// postTick is sent only when playback ended by abort or by the recording cap, not
				// on halt or when the clock stops.
				if ((aborted || limitReached) && listener != null) {
					listener.postTick();
				}

			} catch (Exception se) {
			} finally {
				audioTrack.release();

				// When recording, the raw file is closed, re-encoded by decodeRaw, deleted, and
				// the result renamed to .ogg. If decodeRaw throws, the Vorbis stream is still
				// closed but the delete and the rename are skipped.
				if (rawOutput != null) {
					try {

						rawOutput.close();
						try {
							decodeRaw();
						} finally {
							vorbisOutput.close();
						}

						new File(basePath + ".raw").delete();

						// rename
						final File processedFile = new File(basePath
								+ ".ogg~processed");
						final File tobeFile = new File(basePath + ".ogg");
						processedFile.renameTo(tobeFile);

					} catch (Exception oe) {
					}

				}
			}
		}

	}

	/**
	 * Writes one mixed step to the track and advances playbackPosition by its frame count.
	 */
	private void writeToTrack(short[] dryMix) {
		long then = System.currentTimeMillis();
		int write = audioTrack.write(dryMix, 0, dryMix.length);
		long now = System.currentTimeMillis();
		long toLong = (now - then);

		int tailPosition = 0;
		tailPosition = playbackPosition;
		int headPositionBefore = headPosition;
		audioTrack.getPlaybackHeadPosition();

		// the write blocked for more than 10 ms
		if (toLong > 10) {
			timer.nudgeForward();
		}

		playbackPosition += dryMix.length / 2;
	}

	/**
	 * Streams the raw recording into the stereo Vorbis encoder in chunks and posts percent
	 * progress. Failures are rethrown, so run keeps the raw file.
	 */
	private void decodeRaw() {

		// decode
		FileChannel vpcm = null;
		if (progressListener != null)
			progressListener.postEnd();

		try {
			final File file = new File(basePath + ".raw");

			FileInputStream input = null;
			final long fileSize = file.length();

			input = new FileInputStream(basePath + ".raw");
			vpcm = input.getChannel();

			// 102400 bytes give 51200 shorts, which matches the length of samples exactly.
			ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 100);
			ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
			short[] samples = new short[50 * 1024];
			int allBytes = 0;

			int bytesRead;
			while ((bytesRead = vpcm.read(byteBuffer)) > 0) {
				byteBuffer.flip(); // make buffer ready for read
				shortBuffer.flip(); // make buffer ready for read

				final int shortsRead = byteBuffer.limit() / 2;
				shortBuffer.limit(shortsRead);
				shortBuffer.get(samples, 0, shortBuffer.limit()); // read from
																	// buffer

				vorbisOutput.write(samples, 0, bytesRead / 2); // write to
																// vorbis
																// encoder
				allBytes += bytesRead;
				if (fileSize > 0) {
					final int percentFinished = (int) (((float) allBytes / fileSize) * 100f);

					if (progressListener != null)
						progressListener.postIndex(percentFinished);
				}

				byteBuffer.clear(); // clear for new write to fill
				shortBuffer.clear();

				try {
					sleep(20);
				} catch (InterruptedException e) {
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (progressListener != null)
				progressListener.postFinish();

			if (vpcm != null) {
				try {

					vpcm.close();
				} catch (final Exception e) {
				}
			}
		}

	}

	/**
	 * A null stream or a failing write is ignored, so playback goes on without that step in the
	 * recording.
	 */
	private static void writeSamples(short[] dryMix, AudioOutputStream track2) {
		if (track2 != null) {
			try {
				track2.write(dryMix);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only sets the flag. run sees it at the top of its next main-loop pass, then stops the track
	 * and encodes any recording.
	 */
	public final void halt() {
		stopRequested = true;
	}

	final void setListener(PlaybackHandler listener) {
		this.listener = listener;
	}

	final void setProgressListener(final ListenerHandler progressListener) {
		this.progressListener = progressListener;
	}

}
