/*
 * Renders the mix one audio block at a time. Each render call moves the transport on, groups the
 * active voices by their playable component and mixes each group into an interleaved stereo int
 * scratch buffer. Send levels then route that scratch into the master bus, three channel buses,
 * and the reverb, chorus and flanger buses. processFx runs the delay lines over those buses and
 * adds their output back into the master, after which optional master filters run and the result
 * becomes 16-bit PCM with a peak table. mixLoopCounter picks, in every buffer getter, between the
 * A set (loopSamples long) and the B set (tailSamples long), so setSampleRate or
 * recalculateBuffers must run before the first render.
 */
package de.norrelia.ufxloops.core;

import android.util.SparseArray;

import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.PlayableComponent;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds all mixing state for one engine; render, renderDry and recalculateBuffers synchronize on
 * the instance, so buffers are not resized during a block.
 */
public final class MixEngine {
	/**
	 * Runs from 0 to tempoBpm; values below tempoBpm select the A buffers and loopSamples, the
	 * value tempoBpm selects the B buffers and tailSamples, and the next increment past it wraps
	 * to 0.
	 */
	private int mixLoopCounter;
	/**
	 * All lengths derived from it count interleaved samples, two per stereo frame, hence the
	 * factors of 2 in the buffer maths.
	 */
	private int sampleRate;
	/**
	 * Kept even by recalculateBuffers so a block never splits a stereo frame.
	 */
	public int loopSamples;
	/**
	 * Also kept even; it makes up the rounding of loopSamples over a cycle of blocks.
	 */
	public int tailSamples;
	/**
	 * These sizes are fixed in recalculateBuffers, but the rings and lines built from them are
	 * only allocated while still null, so they keep their first size.
	 */
	private int flangerBufferSize;
	private int maxSamplesForFx;
	private int reverbBufferSize;
	private int chorusBufferSize;
	/**
	 * Refreshed from the project at the start of every block; it stays false when no project is
	 * loaded.
	 */
	boolean reverbOn;

	/**
	 * Ring read by the channel 5 effect; after each block the zeroed PCM buffer is copied over the
	 * segment just consumed, clearing it.
	 */
	private short[] chorusRing;
	private short[] flangerRing;
	/**
	 * Ring positions for the three channel-bus delay lines, one per channel, each advanced by one
	 * block every processFx call.
	 */
	private int chorusDelayPos[];
	/**
	 * Feedback line that applyReverb fills from the comb taps; it has the same length as each
	 * reverb line, so one position serves all of them.
	 */
	private short[] reverbBuffer;

	/**
	 * Copied from the transport at the start of each block and used as "now" for every mute range,
	 * volume and LFO lookup.
	 */
	private double beatPosition = 1.0;

	private TransportClock song;

	private PlaybackScheduler transport;

	/**
	 * While set, only the master bus is cleared each block, sends and effects are skipped, and an
	 * idle transport is stopped at once.
	 */
	private boolean muted;

	/**
	 * Maps each of seven note keys to a SparseArray of pattern ids whose voice with that key has
	 * startOffset 0 in this block; cleared and refilled every block.
	 */
	private Map noteSlots;

	/**
	 * Reusable buffers for the master mix, channels 1-3, reverb, chorus and
	 * flanger; A is used for the regular loops, B for the tail loop.
	 */
	private int[] dryBufferA;
	private int[] dryBufferB;
	private int[] fxBufferA;
	private int[] fxBufferB;
	/**
	 * Channel buses for effect channels 1 to 3; index is channel minus one, as getChannelBuffer
	 * enforces.
	 */
	private int[][] channelDryA;
	private int[][] channelDryB;
	/**
	 * Chorus bus (channel 5 send), returned by getChorusBuffer.
	 */
	private int[] dryLoopA;
	private int[] dryLoopB;
	/**
	 * Flanger bus (channel 6 send), returned by getFlangerBuffer.
	 */
	private int[] fxLoopA;
	private int[] fxLoopB;
	/**
	 * Reverb send bus; every write to it is scaled by masterReverbGain.
	 */
	private int[] reverbSendA;
	private int[] reverbSendB;
	/**
	 * Per-slot scratch for the tail block; auxLoopA is its regular-block counterpart.
	 */
	private int[] auxBufferB;
	/**
	 * Only row 0 is read, via getTempBuffer, as the output of the filters.
	 */
	private int[][] tapLoopA;
	private int[][] tapLoopB;
	/**
	 * 16-bit output of the block; it is also zeroed and copied into every ring to clear consumed
	 * segments.
	 */
	private short[] pcmBufferA;
	private short[] pcmBufferB;
	private int[] auxLoopA;
	/**
	 * Delay lines for the three channel buses when their effect id is 1.
	 */
	private short[][] chorusDelayLines;
	/**
	 * One line per entry of allpassDelays, each reverbBufferSize long.
	 */
	private short[][] reverbLines;

	/**
	 * Peak table from the last block rendered without suppressPreview; null before that.
	 */
	private StepSequence masterOutput;

	// reverb delay lengths
	int[] allpassDelays = { 1202, 180, 344, 476 };
	int[] extraDelays = { 694 };
	/**
	 * All three arrays are multiplied by the room-size factor in applyReverb, and the factor is
	 * doubled at 44100 Hz.
	 */
	int[] combDelays = { 794, 1040, 1878 };
	/**
	 * Ring positions that processFx advances by one block length, wrapping at their ring's length.
	 */
	private int reverbPos;
	private int chorusPos;
	private int flangerPos;

	/**
	 * Integer bpm captured by recalculateBuffers; a later tempo change leaves the block cycle
	 * unchanged until buffers are recalculated again.
	 */
	private int tempoBpm;
	/**
	 * Two-element filter states hold the last left and right samples of the previous block, so the
	 * one-pole filters continue across block borders.
	 */
	private int[] lowCutState = new int[2];
	private int[] lowCutStateB = new int[2];
	private int[] highCutState = new int[2];
	/**
	 * Per-channel high-pass input states (A) and output states (B); shelfStateC holds the low-pass
	 * state per channel, with index 3 used for the reverb bus.
	 */
	private int[][] shelfStateA = new int[4][2];
	private int[][] shelfStateB = new int[4][2];
	private int[][] shelfStateC = new int[4][2];
	/**
	 * Millisecond and nanosecond accumulators for mixing, effects and filters; barCounter is the
	 * number of blocks they cover.
	 */
	private long mixTimeTotal;
	private long fxTimeTotal;
	private int barCounter;
	private long filterCount;
	private long filterTimeTotal;
	/**
	 * Read from the project every block and multiplied into every send toward the reverb bus.
	 */
	float masterReverbGain;
	/**
	 * Set by requestReset and consumed on the next idle block rendered without suppressPreview.
	 */
	private boolean resetPending;
	/**
	 * Set true only for a block in which the transport reported idle; it gates the reset and peak
	 * checks after conversion.
	 */
	private boolean wasPlaying;
	/**
	 * Grows by the beat division per idle block; a loud output peak or a non-idle transport sets
	 * it back to 0.
	 */
	private int silentBlocks;

	/**
	 * Rebuilt every block: each playable component maps to the voices mixed into its scratch
	 * buffer.
	 */
	private Map patternOffsets = new HashMap();

	/**
	 * Effect settings keyed by channel number: 1 to 3 channel buses, 4 reverb, 5 chorus, 6
	 * flanger; cleared at the start of every block.
	 */
	SparseArray fxChannels = new SparseArray();

	/**
	 * Holds one value per degree, (sin(d) + 1) / 2 with d running from -90 to 269, so index 0 is
	 * 0, index 180 is 1 and every entry lies in 0..1.
	 */
	private static float sineTable[];
	static {
		// fill sine Lookup Table
		sineTable = new float[360];
		// Index i + 90 shifts the start to the sine minimum; for example i = 0 gives entry 90 = (0
		// + 1) / 2 = 0.5.
		for (int i = -90; i < 270; i++) {
			sineTable[i + 90] = (float) ((Math.sin(((double) i) * Math.PI / 180) + 1.0) / 2.0);

		}
	}

	/**
	 * Creates one empty id set for each key that can cut off another note; mixPlayEvents looks
	 * these keys up without null checks, so the seven entries must stay in step with the key tests
	 * there.
	 */
	public MixEngine(TransportClock song, PlaybackScheduler transport) {
		this.song = song;
		this.transport = transport;

		noteSlots = new HashMap();
		noteSlots.put(new Integer(42), new SparseArray());
		noteSlots.put(new Integer(44), new SparseArray());
		noteSlots.put(new Integer(62), new SparseArray());
		noteSlots.put(new Integer(71), new SparseArray());
		noteSlots.put(new Integer(73), new SparseArray());
		noteSlots.put(new Integer(78), new SparseArray());
		noteSlots.put(new Integer(80), new SparseArray());
	}

	public final int getLoopSamples() {
		return this.loopSamples;
	}

	public final StepSequence getMasterOutput() {
		return masterOutput;
	}

	/**
	 * Changes the beat division only while stopped (2 above 160 bpm, otherwise 1), then derives
	 * both block lengths and resizes every buffer.
	 */
	public final synchronized void recalculateBuffers() {
		if (this.song.getBpm() > 160 && !this.song.isPlaying()) {
			this.transport.setBeatDivision(2);
		} else if (!this.song.isPlaying()) {
			this.transport.setBeatDivision(1);
		}
		// Worked example with sampleRate 44100, 120 bpm and stepsPerBeat / division equal to 4:
		// 88200 * 0.5 / 4 = 11025, which the next loop raises to 11026.
		this.loopSamples = (int) (this.sampleRate * 2 * (60.0 / this.song.getBpm()) / (this.song.stepsPerBeat / this.transport
				.getBeatDivision()));
		// Rounding up to even keeps each block made of whole left/right pairs.
		while (this.loopSamples % 2 != 0) {
			this.loopSamples++;
		}
		// Exact length of tempoBpm blocks minus (bpm - 1) rounded blocks; with the numbers above,
		// 0.125 * 120 * 88200 - 11026 * 119 = 1323000 - 1312094 = 10906.
		this.tailSamples = (int) (60.0 / this.song.getBpm() / (this.song.stepsPerBeat / this.transport.getBeatDivision())
				* this.song.getBpm() * (this.sampleRate * 2) - (long) (this.loopSamples * (this.song.getBpm() - 1.0)));
		this.tempoBpm = (int) this.song.getBpm();
		while (this.tailSamples % 2 != 0) {
			this.tailSamples++;
		}

		// The effect sizes are constants; the loops only round them up to a multiple of 4 shorts,
		// that is two stereo frames.
		this.maxSamplesForFx = 132300;
		while (this.maxSamplesForFx % 4 != 0) {
			this.maxSamplesForFx++;
		}

		this.chorusBufferSize = 57330;

		this.flangerBufferSize = 38808;

		this.reverbBufferSize = 48900;
		while (this.reverbBufferSize % 4 != 0) {
			this.reverbBufferSize++;
		}


		this.allocateBuffers();
	}

	/**
	 * Rebuilds every per-block buffer at the current lengths and zeroes filter states and ring
	 * positions; rings and delay lines are created only when still null, so they are never resized
	 * and their samples survive.
	 */
	private void allocateBuffers() {
		this.silentBlocks = 0;
		this.filterCount = 0;
		this.filterTimeTotal = 0;

		lowCutState[0] = 0;
		lowCutState[1] = 0;
		lowCutStateB[0] = 0;
		lowCutStateB[1] = 0;
		highCutState[0] = 0;
		highCutState[1] = 0;
		// Clears entries 0 to 2 of each state array; entry 3 of shelfStateC, used by the reverb
		// low-pass, is not touched here.
		for (int i = 0; i < 3; i++) {
			shelfStateA[i][0] = 0;
			shelfStateA[i][1] = 0;
			shelfStateB[i][0] = 0;
			shelfStateB[i][1] = 0;
			shelfStateC[i][0] = 0;
			shelfStateC[i][1] = 0;
		}

		this.dryBufferA = new int[this.loopSamples];
		this.dryBufferB = new int[this.tailSamples];
		this.fxBufferA = new int[this.loopSamples];
		this.fxBufferB = new int[this.tailSamples];
		this.tapLoopA = new int[2][this.loopSamples];
		this.tapLoopB = new int[2][this.tailSamples];
		this.pcmBufferA = new short[this.loopSamples];
		this.pcmBufferB = new short[this.tailSamples];
		this.auxLoopA = new int[this.loopSamples];
		this.auxBufferB = new int[tailSamples];

		this.channelDryA = new int[3][this.loopSamples];
		this.channelDryB = new int[3][this.tailSamples];

		// One delay line and one position for each of the three channel buses.
		int numDelays = 3;
		if (this.chorusDelayLines == null) {
			this.chorusDelayLines = new short[numDelays][this.maxSamplesForFx];
		}
		this.reverbSendA = new int[this.loopSamples];
		this.reverbSendB = new int[this.tailSamples];
		if (this.reverbLines == null) {
			this.reverbLines = new short[this.allpassDelays.length][this.reverbBufferSize];
		}

		this.dryLoopA = new int[this.loopSamples];
		this.dryLoopB = new int[this.tailSamples];
		if (this.chorusRing == null) {
			this.chorusRing = new short[this.chorusBufferSize];
		}

		this.fxLoopA = new int[this.loopSamples];
		this.fxLoopB = new int[this.tailSamples];
		if (this.flangerRing == null) {
			this.flangerRing = new short[this.flangerBufferSize];
		}
		// A new array starts all positions at 0, matching the reset of the other ring positions
		// below.
		this.chorusDelayPos = new int[numDelays];
		this.reverbPos = 0;
		this.chorusPos = 0;
		this.flangerPos = 0;

		if (this.reverbBuffer == null) {
			this.reverbBuffer = new short[this.reverbBufferSize];
		}

		int oldAllocation = (this.loopSamples + this.tailSamples) * 11 + this.maxSamplesForFx * 3
				+ this.reverbBufferSize * 5 + this.chorusBufferSize + this.flangerBufferSize;
		int intAllocation = (this.loopSamples + this.tailSamples) * 11;
		int shortAllocation = this.maxSamplesForFx * 3 + this.reverbBufferSize * 5 + this.chorusBufferSize
				+ this.flangerBufferSize;

	}

	/**
	 * Zeroes filter states, every ring and delay line, and all positions without reallocating; it
	 * needs allocateBuffers to have run first, or the fills get null arrays.
	 */
	private void clearBuffers() {
		this.silentBlocks = 0;
		this.filterCount = 0;
		this.filterTimeTotal = 0;
		this.lowCutState[0] = 0;
		this.lowCutState[1] = 0;
		this.lowCutStateB[0] = 0;
		this.lowCutStateB[1] = 0;
		this.highCutState[0] = 0;
		this.highCutState[1] = 0;
		for (int i = 0; i < 3; i++) {
			this.shelfStateA[i][0] = 0;
			this.shelfStateA[i][1] = 0;
			this.shelfStateB[i][0] = 0;
			this.shelfStateB[i][1] = 0;
			this.shelfStateC[i][0] = 0;
			this.shelfStateC[i][1] = 0;
		}
		for (int i = 0; i < 3; i++) {

			Arrays.fill(this.chorusDelayLines[i], (short) 0);
		}
		for (int i = 0; i < this.allpassDelays.length; i++) {
			Arrays.fill(this.reverbLines[i], (short) 0);
		}
		Arrays.fill(this.chorusRing, (short) 0);

		Arrays.fill(this.flangerRing, (short) 0);
		Arrays.fill(this.chorusDelayPos, (int) 0);
		this.reverbPos = 0;
		this.chorusPos = 0;
		this.flangerPos = 0;

		Arrays.fill(this.reverbBuffer, (short) 0);
	}

	/**
	 * The reset flag is passed through to buildPeakTable when the block is converted.
	 */
	public final synchronized short[] render(boolean reset) {
		return doRender(reset, false);
	}

	/**
	 * Advances transport and voices like render, but with suppressPreview no sends, effects,
	 * filters or 16-bit conversion run, so the returned PCM buffer does not hold this block's mix.
	 */
	public final synchronized short[] renderDry() {
		return doRender(false, true);
	}

	/**
	 * Order per block: idle and silence bookkeeping, counter step, transport update for this
	 * block's length, then mixing.
	 */
	private short[] doRender(boolean reset, boolean suppressPreview) {
		this.wasPlaying = false;
		// check if playback ended
		if (this.transport.isIdle()) {
			this.wasPlaying = true;
			this.silentBlocks += this.transport.getBeatDivision();
			if (this.silentBlocks >= 6 * (this.song.getBpm() / 100.0) || this.muted) {
				transport.getPlayer().stopAll();
				// A floor of 1 prevents division by zero in the averages below.
				if (barCounter == 0)
					barCounter = 1;
				int mixTime = (int) (mixTimeTotal / barCounter);
				int fxTime = (int) (fxTimeTotal / barCounter);
				if (this.filterCount != 0) {
				}
			}
		} else
			this.silentBlocks = 0;

		long fxTime = System.currentTimeMillis();
		// Stepping the counter before any buffer getter runs makes the whole block use one buffer
		// set; at tempoBpm 120, values 0 to 119 use A and 120 uses B.
		this.mixLoopCounter++;
		this.barCounter++;
		if (this.mixLoopCounter > this.tempoBpm)
			this.mixLoopCounter = 0;

		this.beatPosition = this.transport.getCurrentBeat();

		// The transport is told the block start, ended voices are removed, and tick gets the same
		// length the getters select, so voice positions and buffer sizes agree.
		this.transport.setNextBeat((float) beatPosition);
		this.transport.checkVoicesEnded();
		this.transport.tick(this.mixLoopCounter < this.tempoBpm ? this.loopSamples : this.tailSamples, this);
		short[] ret = this.mixPlayEvents(reset, suppressPreview);

		fxTime = System.currentTimeMillis();

		return ret;

	}

	private short[] mixPlayEvents(boolean reset, boolean suppressPreview) {
		// The dry buffers are only ever read, so they stay all zero and each copy clears a bus for
		// the new block.
		int[] dryBuffer = this.getDryBuffer();
		System.arraycopy(dryBuffer, 0, this.getFxBuffer(), 0, dryBuffer.length);
		// When muted only the master bus is cleared; the other buses are not read because
		// processFx is skipped.
		if (!this.muted) {
			for (int j = 0; j < 3; j++) {
				System.arraycopy(dryBuffer, 0, this.getChannelBuffer(j), 0, dryBuffer.length);
			}
			System.arraycopy(dryBuffer, 0, this.getReverbBuffer(), 0, dryBuffer.length);
			System.arraycopy(dryBuffer, 0, this.getChorusBuffer(), 0, dryBuffer.length);
			System.arraycopy(dryBuffer, 0, this.getFlangerBuffer(), 0, dryBuffer.length);
		}
		// Per-block caches; addPartVariantFx fills fxChannels again from the current part below.
		this.patternOffsets.clear();
		this.fxChannels.clear();
		this.reverbOn = false;

		float lowCut = 0.0f;
		float highCut = 0.0f;
		// Channel 4 comes from part 0 of the project, channels 1 to 3, 5 and 6 from the active
		// part via addPartVariantFx; without a project no effects, reverb or master filters apply.
		if (AppSession.getInstance().project != null) {

			Part part = AppSession.getInstance().project.getPart(0);
			if (part != null) {
				FxSetting fx = part.getFxSettingForChannel(4);
				if (fx != null) {
					this.fxChannels.put(4, new EffectSettings(fx));
				}
			}
			for (int i = 1; i <= 3; i++) {
				this.addPartVariantFx(i);
			}

			this.addPartVariantFx(5);

			this.addPartVariantFx(6);

			this.reverbOn = AppSession.getInstance().project.isMasterReverbOn();
			this.masterReverbGain = AppSession.getInstance().project.getMasterReverbGain();
			lowCut = AppSession.getInstance().project.getMasterLowCut();
			highCut = AppSession.getInstance().project.getMasterHighCut();
		}
		long startTime = System.currentTimeMillis();
		// sum playEvents

		int[] tempBuffer = this.getAuxBuffer();
		short[] writeBuffer = this.getPcmBuffer();

		List voices = this.transport.getVoices();

		((SparseArray) this.noteSlots.get(new Integer(42))).clear();
		((SparseArray) this.noteSlots.get(new Integer(44))).clear();
		((SparseArray) this.noteSlots.get(new Integer(62))).clear();
		((SparseArray) this.noteSlots.get(new Integer(71))).clear();
		((SparseArray) this.noteSlots.get(new Integer(73))).clear();
		((SparseArray) this.noteSlots.get(new Integer(78))).clear();
		((SparseArray) this.noteSlots.get(new Integer(80))).clear();

		// remember the patterns whose choking notes start in this block
		for (int i = 0; i < voices.size(); i++) {
			// First pass only: a voice counts when its component is unmuted, it lies outside any
			// mute range, it is a PatternNote in a type 1 or 4 pattern, its key is one of the
			// seven, and its startOffset is 0.
			VoiceState state = (VoiceState) voices.get(i);
			if (!state.isEnabled()) {
				PlayableComponent slot = state.playable.getPlayableComponent();
				if (slot == null) {
					continue;
				}
				// A mute range is active when muteTo differs from muteFrom and the beat lies in
				// it; the 0.003 tolerance treats a range starting just after the beat as already
				// started.
				if (!slot.isMuted()
						&& ((slot.getMuteToBar() - slot.getMuteFromBar() == 0f
								|| slot.getMuteFromBar() > this.beatPosition + 0.003 || slot.getMuteToBar() <= this.beatPosition) && state.playable instanceof PatternNote)) {
					PatternNote note = (PatternNote) state.playable;
					if (note.getPattern().getType() == 1
							|| note.getPattern().getType() == 4) {
						if (note.getNoteKey() == 42 || note.getNoteKey() == 44 || note.getNoteKey() == 62
								|| note.getNoteKey() == 71 || note.getNoteKey() == 73 || note.getNoteKey() == 78
								|| note.getNoteKey() == 80) {
							if (state.startOffset == 0) {
								// Patterns without an id share id 0, so their choke notes affect
								// each other.
								int queueId = 0;
								if (note.getPattern().getId() != null)
									queueId = note.getPattern().getId().intValue();
								((SparseArray) this.noteSlots.get(new Integer(note.getNoteKey()))).put(queueId,
										new Integer(queueId));
							}
						}
					}
				}
			}
		}
		// Second pass: each voice that is not enabled either gets disabled = false and is skipped,
		// or is appended to its component's list for mixing.
		for (int i = 0; i < voices.size(); i++) {
			VoiceState state = (VoiceState) voices.get(i);
			if (!state.isEnabled()) {
				PlayableComponent slot = state.playable.getPlayableComponent();

				if (slot == null) {
					// Voices without a component are never mixed.
					state.disabled = false;
					continue;
				}
				if (!slot.isMuted()) {
					// Inside an active mute range only PatternNote voices are skipped; other voice
					// types are still mixed and handled again in the slot loop.
					if (slot.getMuteToBar() - slot.getMuteFromBar() != 0f
							&& !(slot.getMuteFromBar() > this.beatPosition + 0.003)
							&& !(slot.getMuteToBar() <= this.beatPosition)) {
						// inside the mute range
						if (state.playable.getClass() == PatternNote.class) {
							state.disabled = false;
							continue;
						}
					} else if (state.playable.getClass() == PatternNote.class) {
						// handle solo Pattern
						PatternNote note = (PatternNote) state.playable;
						// Type 2 patterns: a suppressed note of a solo pattern is skipped, and
						// unless the pattern is sustained the note end is checked against this
						// block.
						if (note.getPattern().getType() == 2) {
							if (note.getPattern().isSolo() && note.suppressed) {
								state.disabled = false;
								continue;
							}
							if (!note.getPattern().isSustained()) {
								// This local shadows the field; it is the beat minus the voice
								// length, plus one beat length below.
								float beatPosition = (float) this.beatPosition - state.getLength();
								float noteStart = beatPosition + this.transport.getBeatLength();

								float minLengthScale = note.getEnhancedNoteLengthBars();

								// Reduces the note length in two stages; for example 0.75 becomes
								// 0.25 and then 0.1875, 0.125 and 0.0625, which stops at or below
								// 0.084.
								while (minLengthScale > 0.584f) {
									minLengthScale -= 0.5f;
								}
								while (minLengthScale > 0.084f) {
									minLengthScale -= 0.0625f;
								}

								// The remainder picks the direction of a 0.0001 nudge; 0.0625
								// falls in 0.042..0.082, so the end moves later by 0.0001.
								if (minLengthScale <= 0.0313f || minLengthScale >= 0.042
										&& minLengthScale <= 0.082f) {
									noteStart += 0.0001f;
								} else {
									noteStart -= 0.0001f;
								}

								float minScale = note.getEnhancedNoteLengthBarsWithShuffleAdjustments();
								// Reaching the adjusted length sets reversed for this block;
								// reaching it plus one beat length skips the voice.
								if (noteStart >= minScale) {
									state.reversed = true;
									if (noteStart >= minScale + this.transport.getBeatLength()) {
										state.disabled = false;
										continue;
									}
								}
							}
						} else {
							// Other pattern types: a note is skipped when a note that cuts it
							// started in the same pattern this block, key 46 by 42 or 44, 63 by
							// 62, 72 by 71, 74 by 73, 79 by 78 and 81 by 80.
							int queueId = 0;
							if (note.getPattern().getId() != null)
								queueId = note.getPattern().getId().intValue();
							if (note.getNoteKey() == 46) {
								if (((SparseArray) this.noteSlots.get(new Integer(42))).get(queueId) != null
										|| ((SparseArray) this.noteSlots.get(new Integer(44))).get(queueId) != null) {
									state.disabled = false;
									continue;
								}
							} else if (note.getNoteKey() == 63) {
								if (((SparseArray) this.noteSlots.get(new Integer(62))).get(queueId) != null) {
									state.disabled = false;
									continue;
								}
							} else if (note.getNoteKey() == 72) {
								if (((SparseArray) this.noteSlots.get(new Integer(71))).get(queueId) != null) {
									state.disabled = false;
									continue;
								}
							} else if (note.getNoteKey() == 74) {
								if (((SparseArray) this.noteSlots.get(new Integer(73))).get(queueId) != null) {
									state.disabled = false;
									continue;
								}
							} else if (note.getNoteKey() == 79) {
								if (((SparseArray) this.noteSlots.get(new Integer(78))).get(queueId) != null) {
									state.disabled = false;
									continue;
								}
							} else if (note.getNoteKey() == 81) {
								if (((SparseArray) this.noteSlots.get(new Integer(80))).get(queueId) != null) {
									state.disabled = false;
									continue;
								}
							}
						}
					}
				} else if (state.playable.getClass() == PatternNote.class) {
					state.disabled = false;
					continue;
				}

				// Keyed by component in a HashMap, so slots are mixed in hash order, not voice
				// order.
				List playEvents = (List) patternOffsets.get(slot);
				if (playEvents == null) {
					playEvents = new ArrayList();
					patternOffsets.put(slot, playEvents);
				}
				playEvents.add(state);
			}
		}
		Iterator iterator = patternOffsets.keySet().iterator();
		while (iterator.hasNext()) {
			PlayableComponent slot = (PlayableComponent) iterator.next();
			// Passed to every transform call for this slot; it turns true once any voice has been
			// written into the scratch buffer.
			boolean slotHasData = false;
			int[] dryBuffer2 = this.getDryBuffer();
			// Clears the slot scratch by copying the all-zero dry buffer.
			System.arraycopy(dryBuffer2, 0, this.getAuxBuffer(), 0, dryBuffer2.length);

			List playEvents = (List) this.patternOffsets.get(slot);
			for (int j = 0; j < playEvents.size(); j++) {
				VoiceState state = (VoiceState) playEvents.get(j);
				if (!state.isEnabled()) {
					float offset = state.startOffset;
					// Voices with null or empty PCM data get disabled = false and add nothing.
					short[] pcmData = state.playable.getCachedPCMData();
					if (pcmData != null && pcmData.length != 0) {
						// The flag is read once and cleared, so a reversal set in the second pass
						// applies to this block only.
						boolean reverse = state.reversed;
						state.reversed = false;
						long start = System.nanoTime();
						// Stereo voices advance by the full interleaved buffer length; mono voices
						// below advance by half, for example 11026 and 5513 for an 11026-sample
						// block.
						if (state.playable.getNumChannels() == 2) {
							// A component that is its own playable is mixed at its own volume and
							// balance at the current beat, with unity component gain and zero
							// component balance.
							if (state.playable.getPlayableComponent() == state.playable) {
								SampleUtils.transformStereoSample(state, reverse, pcmData, 0, tempBuffer, (int) offset,
										tempBuffer.length, state.playable.getVolumeAt(this.beatPosition), state.playable.getBalanceAt(this.beatPosition),
										1.0f, 0.0f, slotHasData);
								state.seek(state.startOffset + (float) tempBuffer.length);
								slotHasData = true;
							} else {
								boolean doPreview = false;
								int noteQueueId = 0;
								float volume = state.playable.getVolumeAt(this.beatPosition);
								float balance = state.playable.getBalanceAt(this.beatPosition);
								// For pattern notes, volume becomes velocity times the sample
								// note's volume times the slot's volume, and balance the sample
								// note's plus the slot's, clamped to -1..1.
								if (state.playable.getClass() == PatternNote.class) {

									PatternNote note = (PatternNote) state.playable;
									SampleInSlot sslot = note.getPattern().getSampleInSlot();
									// Leading notes of solo patterns go through fillPlayBuffer for
									// pitch ramps and are then mixed from writeBuffer at offset 0.
									doPreview = Boolean.TRUE.equals(note.leading)
											&& note.getPattern().isSolo();
									noteQueueId = note.queueIndex;

									int pitch = 0;
									if (sslot.getSlot() != null && sslot.getSlot().getPart() != null) {
										// Semitones of the part and of the sample slot are added;
										// octaves are passed separately.
										pitch = sslot.getSlot().getPart().getPitchSemiTones();
									}
									SampleNote sampleNote = SampleUtils.findSampleNoteForPattern(
											sslot.getTransposeOctaves(), pitch
													+ sslot.getPitchSemiTones(),
											note.getPattern().getDefaultMultiSample(), note);

									if (sampleNote != null) {
										float velocity = note.getVelocity();
										volume = velocity * sampleNote.getVolume();
										balance = sampleNote.getBalance();
										// pan becomes fadePerLoop / 100; renderPatternNote
										// multiplies the voice volume by it each time the sample
										// wraps to its loop start.
										if (sampleNote.getFadePerLoop() == 100) {
											state.pan = 1;
										} else
											state.pan = (float) sampleNote.getFadePerLoop() / 100;
									}
									volume *= sslot.getVolumeAt(this.beatPosition);
									balance += sslot.getBalanceAt(this.beatPosition);

									// checkBalance
									if (balance < -1f)
										balance = -1f;
									if (balance > 1f)
										balance = 1f;
								}

								// In this branch fillPlayBuffer moves the voice position itself,
								// so no seek follows.
								if (doPreview) {
									fillPlayBuffer(state, writeBuffer);
									if (!slot.isMuted() && !state.playable.isMuted()
											&& !state.playable.isTempMuted()) {
										// Inside an active mute range nothing is mixed, and the
										// component is stopped when the range ends before this
										// block ends, plus 0.003.
										if (slot.getMuteToBar() - slot.getMuteFromBar() != 0f
												&& !(slot.getMuteFromBar() > this.beatPosition + 0.003)
												&& !(slot.getMuteToBar() <= this.beatPosition)) {
											if (slot.getMuteToBar() < this.beatPosition + this.transport.getBeatLength() + 0.003) {
												slot.stop();
											}
										} else {
											SampleUtils.transformStereoSample(null, reverse, writeBuffer,
													noteQueueId, tempBuffer, 0, tempBuffer.length, volume, balance,
													state.playable.getPlayableComponent().getVolume(), state
															.playable.getPlayableComponent().getBalance(),
													slotHasData);
											slotHasData = true;
										}
									}
								} else {
									// Without preview the position still advances after a muted
									// block, so the voice stays in time with the transport.
									if (slot.getMuteToBar() - slot.getMuteFromBar() != 0f
											&& !(slot.getMuteFromBar() > this.beatPosition + 0.003)
											&& !(slot.getMuteToBar() <= this.beatPosition)) {
										if (slot.getMuteToBar() < this.beatPosition + this.transport.getBeatLength() + 0.003) {
											slot.stop();
										}
									} else {
										SampleUtils.transformStereoSample(state, reverse, pcmData, noteQueueId,
												tempBuffer, (int) offset, tempBuffer.length, volume, balance, state
														.playable.getPlayableComponent().getVolume(),
												state.playable.getPlayableComponent().getBalance(), slotHasData);
										slotHasData = true;
									}
									state.seek(state.startOffset + (float) tempBuffer.length);
								}
							}

						} else {

							// Mono
							if (state.playable.getPlayableComponent() == state.playable) {
								SampleUtils.transformMonoSample(state, reverse, pcmData, 0, tempBuffer, (int) offset,
										tempBuffer.length, state.playable.getVolumeAt(this.beatPosition), state.playable.getBalanceAt(this.beatPosition),
										1.0f, 0.0f, slotHasData);
								slotHasData = true;
								state.seek(state.startOffset + (float) (tempBuffer.length / 2));
							} else {
								boolean doPreview = false;
								int noteQueueId = 0;
								float volume = state.playable.getVolumeAt(this.beatPosition);
								float balance = state.playable.getBalanceAt(this.beatPosition);
								if (state.playable instanceof PatternNote) {

									PatternNote note = (PatternNote) state.playable;
									noteQueueId = note.queueIndex;
									SampleInSlot sslot = note.getPattern().getSampleInSlot();
									doPreview = Boolean.TRUE.equals(note.leading)
											&& note.getPattern().isSolo();
									int pitch = 0;
									if (sslot.getSlot() != null && sslot.getSlot().getPart() != null) {
										pitch = sslot.getSlot().getPart().getPitchSemiTones();
									}

									SampleNote sampleNote = SampleUtils.findSampleNoteForPattern(
											sslot.getTransposeOctaves(), pitch
													+ sslot.getPitchSemiTones(),
											note.getPattern().getDefaultMultiSample(), note);

									if (sampleNote != null) {
										float velocity = note.getVelocity();
										volume = velocity * sampleNote.getVolume();
										balance = sampleNote.getBalance();
										if (sampleNote.getFadePerLoop() == 100) {
											state.pan = 1;
										} else
											state.pan = (float) sampleNote.getFadePerLoop() / 100;
									}
									volume *= sslot.getVolumeAt(this.beatPosition);
									balance += sslot.getBalanceAt(this.beatPosition);

									// checkBalance
									if (balance < -1.0f) {
										balance = -1.0f;
									}
									if (balance > 1.0f) {
										balance = 1.0f;
									}
								}

								if (doPreview) {
									fillPlayBuffer(state, writeBuffer);
									if (!slot.isMuted() && !state.playable.isMuted()
											&& !state.playable.isTempMuted()) {
										if (slot.getMuteToBar() - slot.getMuteFromBar() != 0f
												&& !(slot.getMuteFromBar() > this.beatPosition + 0.003)
												&& !(slot.getMuteToBar() <= this.beatPosition)) {
											if (slot.getMuteToBar() < this.beatPosition + this.transport.getBeatLength() + 0.003) {
												slot.stop();
											}
										} else {
											SampleUtils.transformMonoSample(null, reverse, writeBuffer, noteQueueId,
													tempBuffer, 0, tempBuffer.length, volume, balance, state.playable
															.getPlayableComponent().getVolume(), state.playable
															.getPlayableComponent().getBalance(), slotHasData);
											slotHasData = true;
										}
									}
								} else {
									if (slot.getMuteToBar() - slot.getMuteFromBar() != 0f
											&& !(slot.getMuteFromBar() > this.beatPosition + 0.003)
											&& !(slot.getMuteToBar() <= this.beatPosition)) {
										if (slot.getMuteToBar() < this.beatPosition + this.transport.getBeatLength() + 0.003) {
											slot.stop();
										}
									} else {
										SampleUtils.transformMonoSample(state, reverse, pcmData, noteQueueId,
												tempBuffer, (int) offset, tempBuffer.length, volume, balance, state
														.playable.getPlayableComponent().getVolume(),
												state.playable.getPlayableComponent().getBalance(), slotHasData);
										slotHasData = true;
									}

									state.seek(state.startOffset + (float) (tempBuffer.length / 2));
								}

							}
						}

					} else {
						state.disabled = false;
					}
				}
			}

			// Routing for this slot: only Slot components have an effect channel, looked up in the
			// settings cached for this block.
			long time = System.nanoTime();
			EffectSettings fx = null;
			if (slot.getClass() == Slot.class) {
				Slot sSlot = (Slot) slot;
				int fxChannel = sSlot.getFxChannel();
				fx = (EffectSettings) this.fxChannels.get(fxChannel);
			}

			// Returns the cached channel 5 and 6 settings, or builds them from the active part on
			// the first call of the block.
			EffectSettings chorus = this.addPartVariantFx(5);
			EffectSettings flanger = this.addPartVariantFx(6);
			float maxFxSendLevel = 0.0f;
			float gainCorrect = 1.0f;
			// Each send lowers the dry gain by its square; sends of 0.5 to the effect and 0.5 to
			// the reverb give 0.75 * 0.75 = 0.5625.
			if (fx != null)
				maxFxSendLevel = slot.getFxSend();
			if (maxFxSendLevel != 0 && !this.muted) {
				gainCorrect = 1.0f - (float) Math.pow(maxFxSendLevel, 2);
			} else {
				maxFxSendLevel = 0;
			}

			float revSendLevel = 0.0f;

			if (this.reverbOn) {
				revSendLevel = slot.getReverbSend();
			}

			if (revSendLevel != 0 && !this.muted) {
				gainCorrect *= 1.0f - (float) Math.pow(revSendLevel, 2);
			} else {
				revSendLevel = 0;
			}

			float chorusAmount = 0;
			boolean chorusOn = false;
			boolean flangerOn = false;
			// Chorus wins over flanger when both are enabled; the chorus/flanger send scales dry
			// and both other sends, so an amount of 0.4 turns 0.5625 into 0.3375.
			if (!this.muted && slot.getClass() == Slot.class) {
				Slot sSlot = (Slot) slot;
				if (chorus != null && sSlot.isChorusEnabled() && sSlot.getChorusFlangerSend() > 0.0f) {
					chorusOn = true;
				} else if (flanger != null && sSlot.isFlangerEnabled() && sSlot.getChorusFlangerSend() > 0.0f) {
					flangerOn = true;
				}
				if (chorusOn || flangerOn) {
					chorusAmount = sSlot.getChorusFlangerSend();
					maxFxSendLevel *= (1.0f - chorusAmount);
					gainCorrect *= (1.0f - chorusAmount);
					revSendLevel *= (1.0f - chorusAmount);
				}
			}

			// mix the slot buffer into the master and send buffers

			if (!suppressPreview)
				SampleUtils.mixStereoIntArrays(tempBuffer, this.getFxBuffer(), gainCorrect);

			if (this.reverbOn && revSendLevel > 0.0f && this.masterReverbGain > 0.0f && !suppressPreview)
				SampleUtils.mixStereoIntArrays(tempBuffer, this.getReverbBuffer(), revSendLevel * this.masterReverbGain);

			// The bus index is the setting position minus one; getChannelBuffer returns null
			// outside 0..2.
			if (fx != null && slot.getFxSend() > 0.0f && !suppressPreview)
				SampleUtils.mixStereoIntArrays(tempBuffer, this.getChannelBuffer(fx.setting.getPos() - 1),
						maxFxSendLevel);

			if (chorus != null && chorusOn) {
				if (!suppressPreview)
					SampleUtils.mixStereoIntArrays(tempBuffer, this.getChorusBuffer(), chorusAmount);
			} else if (flanger != null && flangerOn && !suppressPreview) {
				SampleUtils.mixStereoIntArrays(tempBuffer, this.getFlangerBuffer(), chorusAmount);
			}

		}

		boolean locMuted = this.muted;

		// The zeroed writeBuffer is what processFx copies over each ring's consumed segment, so
		// this fill must come first.
		if (!this.muted && !suppressPreview) {
			Arrays.fill(writeBuffer, (short) 0);
			processFx();
		}

		// apply master volume
		float velocity;

		// Master volume is applied as a gain during the 16-bit conversion, not here.
		if (AppSession.getInstance().project != null) {
			velocity = AppSession.getInstance().project.getMasterVolume();
		} else {
			velocity = 1.0f;
		}

		// Tracks which of the master and temp buffers holds the current signal: the high cut
		// writes master to temp, and the low cut then reads from whichever holds it and writes the
		// other.
		boolean inFxBuffer = true;
		if (!this.muted && !suppressPreview) {
			// apply Filter
			if (highCut > 0) {
				this.applyLowPass(highCut, this.getFxBuffer(), this.getTempBuffer(), this.highCutState);
				inFxBuffer = false;
			}
			if (lowCut > 0) {
				if (inFxBuffer) {

					this.applyHighPass(lowCut, this.getFxBuffer(), this.getTempBuffer(), this.lowCutState,
							this.lowCutStateB);
					inFxBuffer = false;
				} else {
					this.applyHighPass(lowCut, this.getTempBuffer(), this.getFxBuffer(), this.lowCutState, this.lowCutStateB);
					inFxBuffer = true;
				}
			}
		}

		// master output to 16 bit
		if (!suppressPreview) {
			// Converts the filtered master into writeBuffer at master volume and keeps the
			// returned peak table.
			if (inFxBuffer) {
				this.masterOutput = SampleUtils.buildPeakTable(this.getFxBuffer(), writeBuffer, velocity,
						reset, this.sampleRate);
			} else {
				this.masterOutput = SampleUtils.buildPeakTable(this.getTempBuffer(), writeBuffer, velocity,
						reset, this.sampleRate);

			}
			// After an idle block a pending reset clears all effect memory and restarts silence
			// counting at 6; otherwise a peak above 90 on either side of the first entry keeps
			// playback from being stopped.
			if (this.wasPlaying) {
				if (this.resetPending) {
					this.clearBuffers();
					this.resetPending = false;
					this.silentBlocks = 6;
				} else {
					ShortPair peak = this.masterOutput.first();
					if (peak.second > 90 || peak.first > 90) {
						this.silentBlocks = 0;
					}
				}
			}
		}

		this.mixTimeTotal += System.currentTimeMillis() - startTime;

		return writeBuffer;
	}

	/**
	 * Returns the cached settings for a channel, or on a miss builds them from the active part and
	 * caches them; channels 0 or below return null, and channels 1 to 3 return null without a
	 * project.
	 */
	private EffectSettings addPartVariantFx(int i) {
		EffectSettings sett = null;
		if (i <= 0)
			return sett;
		else if (i > 0 && i <= 3 && AppSession.getInstance().project == null)
			return sett;

		sett = (EffectSettings) fxChannels.get(i);
		if (sett == null && SampleCache.INSTANCE != null) {
			Part activePart = SampleCache.INSTANCE.getActivePart();
			if (activePart != null) {
				FxSetting fx = activePart.getFxSettingForChannel(i);
				if (fx != null) {
					sett = new EffectSettings(fx);
					this.fxChannels.put(i, sett);
				}
			}
		}
		return sett;
	}

	/**
	 * Order: channel 5 on its ring, channel 6 on its ring, channels 1 to 3 with filters and delay,
	 * then reverb; every ring advances one block each call, even when its effect is off.
	 */
	private void processFx() {
		long fxTime = System.currentTimeMillis();
		// process chorus delay line

		EffectSettings chorus = (EffectSettings) this.fxChannels.get(5);
		if (chorus != null) {
			int[] chorusBuffer = this.getChorusBuffer();

			if (chorus.setting.getFxId() == 2) {
				short[] chorusDelayLine = this.chorusRing;
				int bufferPos = this.chorusPos;

				float delayValue = chorus.flangerDelay;
				if (delayValue < 0.0199f) {
					delayValue = 0.0200f;
				}
				if (delayValue > 0.1201f) {
				}

				// Taps in interleaved samples: flangerDelay 0.03 at 44100 Hz gives 2646, rounded
				// down to 2644; with stereo 0.5 the second tap is 2646 + 882 + 441 = 3969, rounded
				// down to 3968.
				int delay = (int) (this.sampleRate * 2 * chorus.flangerDelay);
				int delay2 = (int) (delay + this.sampleRate * 2 * 0.01f + delay / 3.0f * chorus.flangerStereo);

				while (delay % 4 != 0) {
					delay--;
				}
				while (delay2 % 4 != 0) {
					delay2--;
				}

				// Two reads from the same ring at different delays, with the multiplier pair
				// swapped between them and no feedback.
				this.addFxWrapped(chorusBuffer, chorusDelayLine, 1.0f, 0.0f, 0.0f, 0.0f, bufferPos, delay, false,
						false);

				this.addFxWrapped(chorusBuffer, chorusDelayLine, 0.0f, 1.0f, 0.0f, 0.0f, bufferPos, delay2, false,
						false);

				// The return to master shrinks by the square of each send, as with slot sends.
				float feedBack = 1.0f;
				float maxFxSendLevel = 0;
				if (chorus != null && chorus.fxSendChannel > 0) {
					maxFxSendLevel = chorus.fxSend;
				}
				if (maxFxSendLevel != 0) {
					feedBack = 1.0f - (float) Math.pow(maxFxSendLevel, 2);
				}

				float revSendLevel = 0;
				if (this.reverbOn) {
					revSendLevel = chorus.reverbSend;
				}
				if (revSendLevel != 0) {
					feedBack *= 1.0f - (float) Math.pow(revSendLevel, 2);
				}

				if (revSendLevel > 0.0f) {
					// The ring content at the current position goes to the reverb bus, to a
					// channel bus only for send channels 1 to 3, and to the master.
					SampleUtils.mixShortIntoInts(chorusRing, this.chorusPos, this.getReverbBuffer(), revSendLevel
							* this.masterReverbGain);
				}
				if (maxFxSendLevel > 0.0f && chorus.fxSendChannel > 0 && chorus.fxSendChannel < 4) {
					SampleUtils.mixShortIntoInts(chorusRing, this.chorusPos,
							this.getChannelBuffer(chorus.fxSendChannel - 1), maxFxSendLevel);
				}
				SampleUtils.mixShortIntoInts(chorusRing, this.chorusPos, this.getFxBuffer(), feedBack);
			}
		}

		// Advancing and clearing in two copies when the block crosses the ring end; the PCM buffer
		// is all zero at this point.
		int old = this.chorusPos;
		this.chorusPos += this.getFxBuffer().length;
		if (this.chorusPos >= this.chorusRing.length) {
			this.chorusPos = this.chorusPos - (this.chorusRing.length);
			System.arraycopy(this.getPcmBuffer(), 0, this.chorusRing, old, this.chorusRing.length - old);
			System.arraycopy(this.getPcmBuffer(), 0, this.chorusRing, 0, this.chorusPos);
		} else {
			System.arraycopy(this.getPcmBuffer(), 0, this.chorusRing, old, this.getPcmBuffer().length);
		}

		// process flanger delay line
		EffectSettings flanger = (EffectSettings) this.fxChannels.get(6);
		if (flanger != null) {
			int[] flangerBuffer = this.getFlangerBuffer();

			if (flanger.setting.getFxId() == 3) {

				// Channel 6 with effect id 3 uses the LFO-modulated delay of applyChorus on its
				// own ring.
				this.applyChorus(flanger, flangerBuffer, this.flangerRing, this.flangerPos);

				float feedBack = 1.0f;
				float maxFxSendLevel = 0;
				if (flanger != null && flanger.fxSendChannel > 0) {
					maxFxSendLevel = flanger.fxSend;
				}
				if (maxFxSendLevel != 0) {
					feedBack = 1.0f - (float) Math.pow(maxFxSendLevel, 2);
				}

				float revSendLevel = 0;
				if (this.reverbOn) {
					revSendLevel = flanger.reverbSend;
				}
				if (revSendLevel != 0) {
					feedBack *= 1.0f - (float) Math.pow(revSendLevel, 2);
				}

				if (revSendLevel > 0.0f) {
					SampleUtils.mixShortIntoInts(flangerRing, this.flangerPos, this.getReverbBuffer(), revSendLevel
							* this.masterReverbGain);
				}
				if (maxFxSendLevel > 0.0f && flanger.fxSendChannel > 0 && flanger.fxSendChannel < 4) {
					SampleUtils.mixShortIntoInts(flangerRing, this.flangerPos,
							this.getChannelBuffer(flanger.fxSendChannel - 1), maxFxSendLevel);
				}
				SampleUtils.mixShortIntoInts(flangerRing, this.flangerPos, this.getFxBuffer(), feedBack);
			}

		}
		int old3 = this.flangerPos;
		this.flangerPos += this.getFxBuffer().length;
		if (this.flangerPos >= this.flangerRing.length) {
			this.flangerPos = this.flangerPos - (this.flangerRing.length);
			System.arraycopy(this.getPcmBuffer(), 0, this.flangerRing, old3, this.flangerRing.length - old3);
			System.arraycopy(this.getPcmBuffer(), 0, this.flangerRing, 0, this.flangerPos);
		} else {
			System.arraycopy(this.getPcmBuffer(), 0, this.flangerRing, old3, this.getPcmBuffer().length);
		}

		// process channel buffers
		for (int i = 0; i < 3; i++) {

			// A high cut writes into the temp buffer and a following low cut writes back into the
			// bus, so channelBuffer always names the buffer holding the latest result.
			EffectSettings fxS = (EffectSettings) this.fxChannels.get(i + 1);
			if (fxS != null) {
				int[] channelBuffer = this.getChannelBuffer(i);

				boolean sysDone = false;

				if (fxS.highCut > 0.0f) {
					sysDone = true;
					long filterTime = System.nanoTime();
					applyLowPass(fxS.highCut, channelBuffer, this.getTempBuffer(), this.shelfStateC[i]);

					channelBuffer = this.getTempBuffer();
					long nanoLengh = System.nanoTime() - filterTime;
					this.filterCount++;
					this.filterTimeTotal += nanoLengh;
				}

				if (fxS.lowCut > 0.0f) {
					long filterTime = System.nanoTime();
					if (!sysDone) {
						this.applyHighPass(fxS.lowCut, channelBuffer, this.getTempBuffer(), this.shelfStateA[i],
								this.shelfStateB[i]);
						channelBuffer = this.getTempBuffer();
					} else {
						this.applyHighPass(fxS.lowCut, channelBuffer, this.getChannelBuffer(i), this.shelfStateA[i],
								this.shelfStateB[i]);
						channelBuffer = this.getChannelBuffer(i);
					}
					long nanoLengh = System.nanoTime() - filterTime;
					this.filterCount++;
					this.filterTimeTotal += nanoLengh;
				}

				// Effect id 1 is a tempo-based delay; its return is split between the reverb bus
				// (fxToRevSend) and the master (the rest).
				if (fxS.setting.getFxId() == 1) {
					this.applyDelay(fxS, channelBuffer, this.chorusDelayLines[i], this.chorusDelayPos[i]);

					if (this.reverbOn && fxS.fxToRevSend > 0.0f) {
						SampleUtils.mixShortIntoInts(this.chorusDelayLines[i], this.chorusDelayPos[i], this.getReverbBuffer(),
								fxS.fxToRevSend * this.masterReverbGain);
						SampleUtils.mixShortIntoInts(this.chorusDelayLines[i], this.chorusDelayPos[i], this.getFxBuffer(),
								1.0f - fxS.fxToRevSend);
					} else {
						SampleUtils.mixShortIntoInts(this.chorusDelayLines[i], this.chorusDelayPos[i], this.getFxBuffer(),
								1.0f);
					}

				}
			}

			// Every channel line advances, also for channels without settings.
			int old2 = this.chorusDelayPos[i];
			this.chorusDelayPos[i] = this.chorusDelayPos[i] + this.getFxBuffer().length;
			if (this.chorusDelayPos[i] >= this.chorusDelayLines[i].length) {
				this.chorusDelayPos[i] = this.chorusDelayPos[i] - (this.chorusDelayLines[i].length);
				System.arraycopy(this.getPcmBuffer(), 0, this.chorusDelayLines[i], old2, this.chorusDelayLines[i].length
						- old2);
				System.arraycopy(this.getPcmBuffer(), 0, this.chorusDelayLines[i], 0, this.chorusDelayPos[i]);
			} else {
				System.arraycopy(this.getPcmBuffer(), 0, this.chorusDelayLines[i], old2, this.getPcmBuffer().length);
			}
		}

		// add master reverb
		EffectSettings fxS = (EffectSettings) this.fxChannels.get(4);
		// Runs only with reverb on, channel 4 configured and a positive master gain; the feedback
		// line and every allpass line are then added to the master at unity.
		if (this.reverbOn && fxS != null && this.masterReverbGain > 0.0) {
			int[] reverbBuffer = this.getReverbBuffer();
			if (fxS.highCut > 0.0f) {
				long filterTime = System.nanoTime();
				applyLowPass(fxS.highCut, this.getReverbBuffer(), this.getTempBuffer(), this.shelfStateC[3]);
				reverbBuffer = this.getTempBuffer();
				long nanoLengh = System.nanoTime() - filterTime;
				this.filterCount++;
				this.filterTimeTotal += nanoLengh;
			}
			this.applyReverb(fxS, reverbBuffer, this.reverbLines, this.reverbBuffer, this.reverbPos);
			SampleUtils.mixShortIntoInts(this.reverbBuffer, this.reverbPos, this.getFxBuffer(), 1.0f);
			for (int i = 0; i < this.allpassDelays.length; i++) {
				SampleUtils.mixShortIntoInts(this.reverbLines[i], this.reverbPos, this.getFxBuffer(), 1.0f);
			}
		}

		boolean full = false;
		int oldReverbPos = this.reverbPos;
		this.reverbPos += this.getFxBuffer().length;
		if (this.reverbPos >= this.reverbLines[0].length) {
			this.reverbPos = this.reverbPos - (this.reverbLines[0].length);
			full = true;
		}

		for (int i = 0; i < this.allpassDelays.length; i++) {
			if (full == true) {
				System.arraycopy(this.getPcmBuffer(), 0, this.reverbLines[i], oldReverbPos, this.reverbLines[i].length
						- oldReverbPos);

				System.arraycopy(this.getPcmBuffer(), 0, this.reverbLines[i], 0, this.reverbPos);
			} else {
				System.arraycopy(this.getPcmBuffer(), 0, this.reverbLines[i], oldReverbPos, this.getPcmBuffer().length);
			}
		}

		if (full) {
			System.arraycopy(this.getPcmBuffer(), 0, this.reverbBuffer, oldReverbPos, this.reverbBuffer.length
					- oldReverbPos);

			System.arraycopy(this.getPcmBuffer(), 0, this.reverbBuffer, 0, this.reverbPos);
		} else {
			System.arraycopy(this.getPcmBuffer(), 0, this.reverbBuffer, oldReverbPos, this.getPcmBuffer().length);
		}

		this.fxTimeTotal += System.currentTimeMillis() - fxTime;

	}

	/**
	 * Maps the control to a cutoff of 16000 * (1 - pos^0.25) Hz, so 0.0625 gives 8000 Hz, capped
	 * just below Nyquist.
	 */
	private void applyLowPass(float effectPos, int[] inputBuffer, int[] outputBuffer, int[] x1x2) {

		float fc = 16000.0f - (float) (Math.sqrt(Math.sqrt(effectPos)) * 16000.0);
		if (fc > this.sampleRate / 2) {
			fc = this.sampleRate / 2 - 1;
		}

		// One-pole coefficient exp(-2 pi fc / sampleRate); 8000 Hz at 44100 Hz gives about 0.32.
		float coeff = (float) Math.exp(fc / this.sampleRate * -2.0 * Math.PI);

		SampleUtils.applyLowPassFilter(inputBuffer, outputBuffer, x1x2, coeff);

		// Saves the last left and right outputs so the next block continues the filter without a
		// jump.
		x1x2[0] = outputBuffer[outputBuffer.length - 2];
		x1x2[1] = outputBuffer[outputBuffer.length - 1];

	}

	private void applyHighPass(float effectPos, int[] inputBuffer, int[] outputBuffer, int[] inputState,
			int[] outputState) {

		// Cutoff grows with the fourth power of the control, so 0.5 gives 1000 Hz.
		float fc = (float) (Math.pow(effectPos, 4) * 16000);
		if (fc > this.sampleRate / 2) {
			fc = this.sampleRate / 2 - 1;
		}

		float coeff = (float) Math.exp(fc / this.sampleRate * -2.0 * Math.PI);

		SampleUtils.applyHighPassFilter(inputBuffer, outputBuffer, inputState, outputState, coeff);

		outputState[0] = outputBuffer[outputBuffer.length - 2];
		outputState[1] = outputBuffer[outputBuffer.length - 1];
		// The high-pass also needs the last inputs, kept apart from the outputs.
		inputState[0] = inputBuffer[inputBuffer.length - 2];
		inputState[1] = inputBuffer[inputBuffer.length - 1];

	}

	/**
	 * Feedback gain is 0.94 * feedback^0.25, so 0.0625 gives 0.47; room size 1, 2 or any other
	 * value picks the tap gains and a length factor of 1, 1.25 or 1.5.
	 */
	private void applyReverb(EffectSettings fxS, int[] outBuffer, short[][] delayLines, short[] feedBackLine,
			int bufferPos) {

		int sampleRate = this.sampleRate;
		float delay = fxS.predelay;
		float f = (float) (0.94f * Math.sqrt(Math.sqrt(fxS.feedback)));
		int roomSize = fxS.roomSize;
		float times = 1.0f;
		float f2;
		float f3;
		float f4;
		float combGain;

		if (roomSize == 1) {
			f2 = 0.80f * f;
			f3 = f - 0.0031f;
			f4 = 0.0251f + f2;
			combGain = f;
		} else if (roomSize == 2) {
			f2 = f * 0.85f;
			f3 = f - 0.0031f;
			times = 1.25f;
			f4 = f2 - 0.00251f;
			combGain = f * 0.65f;
		} else {
			f2 = f * 0.90f;
			f3 = f + 0.0031f;
			times = 1.5f;
			f4 = f2 - 0.00251f;
			combGain = f * 0.45f;
		}

		// double the delay lengths at 44.1 kHz
		if (this.sampleRate == 44100) {
			times *= 2.0f;
		}

		// comb delays into the feedback line
		float allPassdelayValue = 0.0f;
		// Three comb taps into the feedback line with a gain falling by 0.7 each, for example
		// 0.47, 0.329 and 0.230 at room size 1; the first two get small offsets on the first
		// multiplier.
		for (int i = 0; i < this.combDelays.length; i++) {
			if (i == 0)
				allPassdelayValue = 0.0093f;
			else if (i == 1)
				allPassdelayValue = -0.0032f;
			else if (i == 3)
				allPassdelayValue = 0.0019f;

			this.addFxWrapped(outBuffer, feedBackLine, combGain + allPassdelayValue, combGain, combGain, combGain,
					bufferPos, (int) (this.combDelays[i] * times), false, false);
			combGain *= 0.7f;
		}

		// allpass delays, all measured from the first one
		int allPassDelay = (int) (this.allpassDelays[0] * times);

		this.addFxWrapped(outBuffer, delayLines[0], f2, f4, f3, f, bufferPos, allPassDelay, true, false);
		for (int i = 1; i < this.allpassDelays.length; i++) {
			this.addFxWrapped(outBuffer, delayLines[i], f2, f4, f3, f, bufferPos,
					(int) (allPassDelay + this.allpassDelays[i] * times), true, false);

			// swap the feedback taps between the lines
			float f5 = f4;
			f4 = f2;
			f2 = f5;

		}
	}

	/**
	 * The LFO phase in degrees is the beat position within one modSpeed period; each block steps
	 * it by 0.0625 * division / modSpeed * 360, so modSpeed 1 at division 1 gives 22 after the int
	 * cast.
	 */
	private void applyChorus(EffectSettings chorus, int[] inBuffer, short[] delayLine, int bufferPos) {

		float modPosition = (int) ((this.beatPosition % chorus.modSpeed) / chorus.modSpeed * 360.0);
		float modSpeedLfo = (int) (0.0625 * this.transport.getBeatDivision() / chorus.modSpeed * 360.0);

		float delayValue = chorus.flangerDelay;
		if (delayValue < 0.000099f) {
			delayValue = 0.0001f;
		}
		if (delayValue > 0.004101f) {
			delayValue = 0.0041f;
		}

		// Delay and depth are clamped to 0.1..4.1 ms and 0..5 ms, turned into interleaved samples
		// and rounded down to a multiple of 4; 2 ms at 44100 Hz gives 176.
		int delaySamples = (int) (delayValue * (2 * this.sampleRate));

		float modDepthValue = chorus.modDepth;
		if (modDepthValue < 0.0f) {
			modDepthValue = 0.0f;
		}
		if (modDepthValue > 0.005f) {
			modDepthValue = 0.005f;
		}
		int depthSamples = (int) (modDepthValue * (2 * this.sampleRate));
		// The second tap's LFO runs flangerStereo * 180 degrees ahead of the first.
		int phaseShift = (int) (chorus.flangerStereo * 180.0f);

		while (delaySamples % 4 != 0) {
			delaySamples--;
		}
		while (depthSamples % 4 != 0) {
			depthSamples--;
		}
		// Java's % keeps the sign of a negative beat position, so the phase is moved back into
		// 0..360.
		if (modPosition < 0) {
			modPosition += 360;
		}

		this.addModulatedDelay(inBuffer, delayLine, 1.0f, 0.0f, chorus.feedback, chorus.feedback, bufferPos,
				delaySamples, depthSamples, modPosition, modSpeedLfo, sineTable);
		this.addModulatedDelay(inBuffer, delayLine, 0.0f, 1.0f, chorus.feedback, chorus.feedback, bufferPos,
				delaySamples, depthSamples, (phaseShift + modPosition) % 360.0f, modSpeedLfo, sineTable);

	}

	private static void addModulatedDelay(int[] addingBuffer, short[] delayLine, float multiplierAdding,
			float multiplierDelay, float feedbackTap, float feedbackRelease, int bufferPos, int delayValue, int depth, float phaseAngle,
			float lfoSpeed, float[] sineTable2) {

		// Passes the block position and that position plus the base delay; the sine table shapes
		// the depth.
		SampleUtils.applyModulatedDelay(addingBuffer, delayLine, bufferPos, bufferPos + delayValue, multiplierAdding,
				multiplierDelay, feedbackTap, feedbackRelease, depth, phaseAngle, lfoSpeed, sineTable2);
	}

	private void applyDelay(EffectSettings fxS, int[] inBuffer, short[] delayLine, int bufferPos) {
		// making the tap delay proportional to tempo
		int delay = (int) (this.sampleRate * (480.0 / this.song.getBpm()) * fxS.delay);

		// round down to a multiple of 4
		while (delay % 4 != 0) {
			delay--;
		}
		// Feedback is scaled to 0.8 of the setting, and the release tap gets a slightly larger
		// value.
		float f = 0.80f * fxS.feedback;

		this.addFxWrapped(inBuffer, delayLine, 1.0f, 1.0f, f, (f + 0.0381f), bufferPos, delay, true, fxS.pingPong);

	}

	/**
	 * Splits one block into up to four calls so neither the offset position nor the delayed
	 * position runs past the ring end; ring 1000, block 300, offset 800 and delay 100 give the
	 * pieces (0, 800, 900, 100), (100, 900, 0, 100) and (200, 0, 100, 100).
	 */
	private static void addFxWrapped(int[] addingBuffer, short[] addingBuffer2, float multiplierAdding,
			float multiplierDelay, float feedbackTap, float feedbackRelease, int offset, int delay, boolean bufferFilled,
			boolean mixDown) {

		// keep the delay aligned with the interleaved stereo frames
		if (delay % 2 != 0) {
			delay--;
		}

		// no wrap-around in the delay line
		if (addingBuffer2.length >= addingBuffer.length + delay + offset) {
			SampleUtils.addFxToStereoShorts(addingBuffer, addingBuffer2, 0, offset, offset + delay, addingBuffer.length,
					multiplierAdding, multiplierDelay, feedbackTap, feedbackRelease, bufferFilled, mixDown);
			return;
		}

		// The delayed position wraps to the ring start; in the example 900 stays as it is.
		int delayPos = offset + delay;
		if (delayPos >= addingBuffer2.length) {
			delayPos -= addingBuffer2.length;
		}
		// part that fits before the delay position reaches the end of the line
		int firstLength = addingBuffer2.length - delayPos;
		if (firstLength > addingBuffer.length) {
			firstLength = addingBuffer.length;
		}
		// True when the delayed position hits the ring end inside the block, so the rest of the
		// delayed writes restart at 0.
		boolean delayWrapped = firstLength != addingBuffer.length;

		// split where the read position reaches the end of the line
		int copy1stPart;
		int copy2ndPart;
		if (offset + firstLength > addingBuffer2.length) {
			copy1stPart = addingBuffer2.length - offset;
			copy2ndPart = firstLength - copy1stPart;
		} else {
			copy2ndPart = 0;
			copy1stPart = firstLength;
		}
		SampleUtils.addFxToStereoShorts(addingBuffer, addingBuffer2, 0, offset, delayPos, copy1stPart,
				multiplierAdding, multiplierDelay, feedbackTap, feedbackRelease, bufferFilled, mixDown);

		if (copy2ndPart != 0) {
			SampleUtils.addFxToStereoShorts(addingBuffer, addingBuffer2, copy1stPart, 0, delayPos + copy1stPart,
					copy2ndPart, multiplierAdding, multiplierDelay, feedbackTap, feedbackRelease, bufferFilled, mixDown);
		}

		int restDelayPos = delayWrapped ? 0 : delayPos + copy1stPart + copy2ndPart;

		int length = addingBuffer.length;
		if (firstLength < length) {
			int restLength = length - firstLength;
			int rest1stPart;
			int rest2ndPart;
			// Splits the rest again where the offset position passes the ring end; in the example
			// 100 samples before the end and 100 after it.
			if (addingBuffer.length + offset > addingBuffer2.length) {
				rest1stPart = addingBuffer2.length - offset - firstLength;
				rest2ndPart = restLength - rest1stPart;
			} else {
				rest2ndPart = 0;
				rest1stPart = restLength;
			}

			SampleUtils.addFxToStereoShorts(addingBuffer, addingBuffer2, firstLength, offset + firstLength,
					restDelayPos, rest1stPart, multiplierAdding, multiplierDelay, feedbackTap, feedbackRelease,
					bufferFilled, mixDown);
			if (rest2ndPart != 0) {
				SampleUtils.addFxToStereoShorts(addingBuffer, addingBuffer2, firstLength + rest1stPart, 0,
						restDelayPos + rest1stPart, rest2ndPart, multiplierAdding, multiplierDelay,
						feedbackTap, feedbackRelease, bufferFilled, mixDown);
			}
		}

	}

	/**
	 * Every buffer getter uses the same counter test, so all buffers used in one block have the
	 * same length.
	 */
	private int[] getDryBuffer() {
		return this.mixLoopCounter < this.tempoBpm ? this.dryBufferA : this.dryBufferB;
	}

	private int[] getFxBuffer() {
		return this.mixLoopCounter < this.tempoBpm ? this.fxBufferA : this.fxBufferB;
	}

	/**
	 * Filters write into row 0 of the tap arrays.
	 */
	private int[] getTempBuffer() {
		return this.mixLoopCounter < this.tempoBpm ? this.tapLoopA[0] : this.tapLoopB[0];
	}

	private int[] getAuxBuffer() {
		return this.mixLoopCounter < this.tempoBpm ? this.auxLoopA : this.auxBufferB;
	}

	/**
	 * Channel positions 0 to 2 only; any other value returns null.
	 */
	private int[] getChannelBuffer(int fxChannelPos) {
		if (fxChannelPos >= 0 && fxChannelPos < 3)
			return this.mixLoopCounter < this.tempoBpm ? this.channelDryA[fxChannelPos]
					: this.channelDryB[fxChannelPos];
		else
			return null;
	}

	private int[] getChorusBuffer() {
		return this.mixLoopCounter < this.tempoBpm ? this.dryLoopA : this.dryLoopB;
	}

	private int[] getFlangerBuffer() {
		return this.mixLoopCounter < this.tempoBpm ? this.fxLoopA : this.fxLoopB;
	}

	private int[] getReverbBuffer() {
		return (this.mixLoopCounter < this.tempoBpm ? this.reverbSendA : this.reverbSendB);
	}

	private short[] getPcmBuffer() {
		return this.mixLoopCounter < this.tempoBpm ? this.pcmBufferA : this.pcmBufferB;
	}

	/**
	 * Walks back one block per division / 16 bars and sums block lengths, counting a tail block
	 * when the countdown from the current counter drops below 0; at division 1, 0.125 bars from
	 * counter 5 gives two loopSamples.
	 */
	public final int getSamplesForBars(float barsOffset) {
		int offset = 0;
		if (barsOffset != 0) {
			int samples = 0;
			int nBuffer = this.mixLoopCounter;

			for (float i = barsOffset; i > 0.001f; i -= this.transport.getBeatDivision() / 16.0f) {
				if (--nBuffer < 0) {
					samples += this.tailSamples;
					// After the tail block the countdown restarts at 1000, so later steps count
					// regular blocks.
					nBuffer = 1000;

				} else {
					samples += this.loopSamples;
				}
			}
			offset = samples;
		}
		return offset;
	}

	public final int getSampleRate() {
		return this.sampleRate;
	}

	/**
	 * Restarts the block cycle and timing; a new rate, or force, recalculates and reallocates,
	 * otherwise effect memory is cleared unless muted.
	 */
	public final void setSampleRate(int sampleRate, boolean force) {
		this.fxTimeTotal = 0;
		this.barCounter = 0;
		this.mixLoopCounter = 0;
		this.mixTimeTotal = 0;
		if (this.sampleRate != sampleRate || force) {
			this.sampleRate = sampleRate;
			recalculateBuffers();
		} else if (!this.muted) {
			this.clearBuffers();
		}
	}

	/**
	 * Renders a PatternNote voice into pcmBuffer, applying pitch ramps whose beat span overlaps
	 * this block, and moves the voice position to where rendering stopped.
	 */
	private void fillPlayBuffer(VoiceState voice, short[] pcmBuffer) {

		long time = System.currentTimeMillis();
		Arrays.fill(pcmBuffer, (short) 0);
		short[] pcmData = voice.playable.getCachedPCMData();
		float offset = voice.startOffset;
		// Mono data gives one value per frame, so only pcmBuffer.length / 2 output values are
		// produced; stereo uses the full length.
		int increment = 1;
		if (voice.playable.getNumChannels() == 1) {
			increment = 2;
		}
		int channelStride = increment;
		// Callers reach this only for PatternNote voices, so the cast holds there.
		PatternNote note = (PatternNote) voice.playable;

		SampleNote sample = note.sampleNote;
		// This block's window on the note's time line: from beat minus voice length to that plus
		// one beat length.
		float oldBeatPosition = (float) this.beatPosition - voice.getLength();
		float newBeatPosition = (float) this.beatPosition - voice.getLength() + this.transport.getBeatLength();

		List list = new ArrayList();
		GridCell baseRamp = null;
		// Ramps starting before the window ends are sorted: those that ended before it starts
		// compete as base ramp, the latest end winning, and the rest overlap this block.
		if (note.soloRamps != null) {
			Iterator it = note.soloRamps.iterator();
			while (it.hasNext()) {
				GridCell ramp = (GridCell) it.next();
				if (ramp.scaleX < newBeatPosition) {
					if (ramp.scaleY <= oldBeatPosition) {
						if (baseRamp == null || baseRamp.scaleY < ramp.scaleY) {
							baseRamp = ramp;
						}
					} else {
						list.add(ramp);
					}
				}
			}
		}

		int baseRampLeft = 0;
		if (baseRamp != null) {
			// The base ramp's end value y is the pitch held when no ramp overlaps.
			baseRampLeft = baseRamp.y;
		}

		if (list.size() > 0 || baseRamp != null) {
			if (list.size() != 0) {
				float aggregatedOffset = 0;
				int totalBufferPos = 0;
				GridCell lastRamp = null;
				Iterator it = list.iterator();
				while (it.hasNext()) {
					lastRamp = (GridCell) it.next();

					float steps = lastRamp.scaleY - lastRamp.scaleX;
					int repeatTimes = 1;

					// A ramp shorter than the block gets a share of it; ramp 0.03125 in block
					// 0.0625 gives repeatTimes 2 and half the output per ramp.
					if (steps < this.transport.getBeatLength()) {
						repeatTimes = (int) ((this.transport.getBeatLength() / steps) + 0.001);
					}
					int sampleLength = lastRamp.y - lastRamp.x;
					float rampLeft = oldBeatPosition - lastRamp.scaleX;
					// Start and end fractions are clamped to 0..1, and the start and end values
					// are interpolated between the ramp's x and y.
					float startPercentage = rampLeft / steps;
					if (startPercentage < 0.0f) {
						startPercentage = 0.0f;
					}

					float rampRight = newBeatPosition - lastRamp.scaleX;
					float percentRight = rampRight / steps;
					if (percentRight > 1.0f) {
						percentRight = 1.0f;
					}
					int renderLength = pcmBuffer.length / (repeatTimes * channelStride);
					// For stereo the share is kept even, then clamped to the output left.
					if (channelStride == 1) {
						if (renderLength % 2 != 0) {
							renderLength += 1;
						}
					}

					if (totalBufferPos + renderLength > pcmBuffer.length / channelStride) {
						renderLength = pcmBuffer.length / channelStride - totalBufferPos;
					}
					int rampA = lastRamp.x + ((int) (startPercentage * sampleLength));
					int rampB = lastRamp.x + ((int) (sampleLength * percentRight));

					float rendered = renderPatternNote(note, voice, pcmData, voice.startOffset + aggregatedOffset, rampA, rampB,
							pcmBuffer, totalBufferPos, renderLength, voice.playable.getNumChannels());
					totalBufferPos += renderLength;
					// Each piece continues from where the last ended, and the voice is moved there
					// as well.
					aggregatedOffset = rendered - voice.startOffset;
					voice.seek(rendered);
				}
				// Output left after the ramps is filled at the end value of the last ramp.
				if (totalBufferPos < pcmBuffer.length / channelStride && lastRamp != null) {

					int renderLength = pcmBuffer.length / channelStride - totalBufferPos;

					float rendered = renderPatternNote(note, voice, pcmData, voice.startOffset + aggregatedOffset,
							lastRamp.y, lastRamp.y, pcmBuffer, totalBufferPos, renderLength,
							voice.playable.getNumChannels());
					voice.seek(rendered);

				}

			} else {
				// Without overlapping ramps the whole block plays at the base ramp's end value.
				float aggregatedOffset = renderPatternNote(note, voice, pcmData, voice.startOffset, baseRampLeft, baseRampLeft,
						pcmBuffer, 0, pcmBuffer.length / channelStride, voice.playable.getNumChannels());

				voice.seek(aggregatedOffset);
			}
		} else {
			// Without ramps the data is copied unscaled and unpitched; a negative offset leaves
			// that many leading values untouched.
			int maxPos = pcmBuffer.length / channelStride;
			int sampleRenderLength = maxPos;
			float negativePosition = 0;
			if (offset < 0) {
				negativePosition = -offset;
			}
			if (sample != null && sample.isSampleLooped()) {
				float positionInSample = 0;
				if (offset > 0) {
					positionInSample = offset;
				}
				for (int i = (int) negativePosition; i < maxPos; i++) {
					if (positionInSample >= pcmData.length) {
						// Looped samples restart at the note's queueIndex when the read position
						// passes the end of the data.
						positionInSample = note.queueIndex;
					}
					pcmBuffer[i] = pcmData[(int) positionInSample];
					positionInSample += 1.0f;
				}
				voice.seek(pcmBuffer.length / channelStride + offset);
			} else {
				// Unlooped samples stop at the end of the data, leaving the rest of the buffer
				// zero.
				if (sampleRenderLength + offset > pcmData.length) {
					sampleRenderLength = (int) (pcmData.length - offset);
				}
				for (int i = (int) negativePosition; i < sampleRenderLength; i++) {
					pcmBuffer[i] = pcmData[i + (int) offset];
				}
				voice.seek(pcmBuffer.length / channelStride + offset);
			}

		}
	}

	/**
	 * Linear-interpolation resampler: each output frame reads between two input frames at the
	 * current position, then moves on by channels * pitchFactor, with pitch set from cents as
	 * 2^(cents / 1200).
	 */
	private static float renderPatternNote(PatternNote note, VoiceState voice, short[] inBuf, float position,
			int startCents, int endCents, short[] outBuf, int start, int stride, int channels) {
		float volume = voice.volume;
		double pitchFactor = Math.pow(2, (startCents / 1200.0));
		int semitonesDiff = (int) (endCents - startCents);
		// Pitch is recalculated every 256 frames, moving linearly from startCents to endCents over
		// the span; 1200 cents doubles the step.
		int pitchStepSize = channels * 256;

		for (int i = 0, buffIndex = start; buffIndex < start + stride; buffIndex += channels, i++) {
			// Pitch Bend
			if (i == pitchStepSize) {

				// The share of the span done, times the cents difference, plus the start value; it
				// is read one step ahead of the current frame.
				int currentPitch = (int) ((float) (buffIndex - start + pitchStepSize) / stride * semitonesDiff + startCents);
				pitchFactor = Math.pow(2, (currentPitch / 1200.0));
				i = 0;

			}

			// nächster block bei note Ende
			if (channels + position > inBuf.length) {
				// Without a loop start (queueIndex 0) rendering stops here and the rest of the
				// output stays unchanged.
				if (note.queueIndex == 0)
					return position;
				// Wraps to the loop start carrying the overshoot, and scales the stored voice
				// volume by pan on each wrap.
				position = note.queueIndex + (inBuf.length - position);
				voice.volume *= voice.pan;
				volume = voice.volume;

			}
			int bufferPosition = (int) (position);

			if (channels == 2) {
				// make sure begins left!
				if (bufferPosition % 2 != 0) {
					bufferPosition -= 1;
				}
			}
			// Fraction of the way to the next frame, divided by channels, used as the
			// interpolation weight.
			float fractional = (position - bufferPosition) / (float) channels;

			int nextPos = bufferPosition + channels;
			// When the next frame lies beyond the data, the loop start is used as the next frame,
			// or rendering stops if there is none.
			if (nextPos + channels > inBuf.length) {
				if (note.queueIndex == 0)
					return position;
				nextPos = note.queueIndex;
			}
			float z1 = (1.0f - fractional) * volume;
			float z2 = fractional * volume;

			// Positions before the data start write nothing.
			if (bufferPosition >= 0) {
				outBuf[buffIndex] = (short) (inBuf[bufferPosition] * z1 + inBuf[nextPos] * z2);

				if (channels == 2) {
					outBuf[buffIndex + 1] = (short) (inBuf[bufferPosition + 1] * z1 + inBuf[nextPos + 1] * z2);
				}
			}
			position += channels * pitchFactor;
		}
		return position;
	}

	public final void setMuted(boolean muted) {
		this.muted = muted;
	}

	/**
	 * Takes effect only on the next idle block rendered through render; renderDry never consumes
	 * it.
	 */
	public final void requestReset() {
		this.resetPending = true;

	}
}
