/*
 * Coordinates when loop slots (PlayableComponent) start and stop against the shared
 * TransportClock. It hands timeline placement to a PlaybackScheduler and audio to a MixEngine
 * driven by a PlaybackThread. Each slot is tracked in parallel maps keyed by component: an integer
 * state code, the bar it is queued at, the bar it actually started and any bar below zero. Part
 * variants, which are ordered SlotActionAssoc lists, are queued as pending and promoted to active
 * as the beat passes their start; their start slots and later actions are queued as playback
 * advances. The scheduler feeds back through the PlayableListener callbacks, and call-state codes
 * arrive through onValueChanged.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.CallStateListener;
import de.norrelia.ufxloops.IntValueCallback;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PartVariant;
import de.norrelia.ufxloops.bo.Playable;
import de.norrelia.ufxloops.bo.PlayableComponent;
import de.norrelia.ufxloops.bo.SlotActionAssoc;
import de.norrelia.ufxloops.export.ProjectExporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps and engine objects exist only after init; most public entry points either call init lazily
 * or return a neutral value when it has not run.
 */
public final class SlotQueue implements PlayableListener, IntValueCallback {
	/**
	 * Static, so every SlotQueue shares one handler; setListener releases the previous handler's
	 * target before replacing it.
	 */
	private static PlaybackHandler playbackHandler;
	private static ListenerHandler progressListener;

	/**
	 * Public static monitor guarding the variant fields below, shared by all instances; it is
	 * never used as a real variant.
	 */
	public static final PartVariant lock = new PartVariant();
	/**
	 * Component to state code: 2 is set by markQueued (waiting to start), 3 by isActivelyQueued's
	 * check (queued loop), 4 means stopping or rejected, and 5 is set only by advanceQueue;
	 * isWaitingToStart and tryRemove turn 5 back into 2 once the scheduler no longer plays it.
	 */
	private Map slotStates;
	/**
	 * Absolute bar each component is queued at, minus any relative join offset; removeSlot moves
	 * it back one loop when a running slot is stopped before its next start.
	 */
	private Map queuedBars;
	/**
	 * Start bars below zero recorded while the transport is stopped; startPlaybackInternal starts
	 * the transport at the smallest of them so the pre-roll is heard.
	 */
	private Map negativeBars;
	/**
	 * Bar at which a component really began; tryRemove adds the slot length to it to decide
	 * whether a non-Playable component has finished.
	 */
	private Map startBars;
	/**
	 * Bars of slots held back by limitQueuing or by removeComponent during a part switch;
	 * resumeDeferredSlots queues them again.
	 */
	private Map pendingBars;
	/**
	 * Together with a nonzero partSwitchBar this marks a running part switch; slots of this part
	 * that would run past partSwitchBar are rejected with -999.9f.
	 */
	private Part switchingPart;
	/**
	 * Looped slot spared from automatic dequeuing mapped to the slot that would have dequeued it;
	 * advanceQueue drops the spared slot once it would overlap that slot's queued bar.
	 */
	private Map ignoredBy;

	private boolean initialized;
	/**
	 * Set only when a call-state change pauses playback, so onValueChanged resumes only pauses it
	 * caused itself.
	 */
	private boolean pausedByCall;
	private PlaybackThread playbackThread;

	private MixEngine mixEngine;

	private PlaybackScheduler scheduler;

	private PlaybackUpdateListener updateListener;
	/**
	 * Listener saved by changeUpdateListener so restoreUpdateListener can switch back to it.
	 */
	private PlaybackUpdateListener previousListener;
	/**
	 * Whole-bar end of the furthest scheduled material; raised by the scheduler callbacks, lowered
	 * by dequeueSlot and zeroed by reset, and each change is pushed to updateListener.
	 */
	private int partEndBar;

	private boolean recording;
	private String recordingPath;
	/**
	 * When true, the next stopAll resets playback instead of posting a tick, and clears this flag.
	 */
	private boolean suspended;

	// guarded by lock:
	private PartVariant activeVariant;
	/**
	 * Variant queued to follow the active one; pendingStart is its absolute start bar and may
	 * equal the active variant for a repeat.
	 */
	private PartVariant pendingVariant;
	private float activeStart;
	private float pendingStart;
	/**
	 * Start slots queued for a repeat of the same variant (pendingVariant == activeVariant).
	 */
	private Map pendingComponents;
	/**
	 * Start slots queued for a different pending variant, keyed to its start bar; finishVariant
	 * and cancelVariant dequeue them.
	 */
	private Map pendingVariantSlots;
	/**
	 * Slots removed because they would overlap the pending variant's start, keyed to one slot
	 * length before that start; cleared on each variant switch.
	 */
	private Map deferredSlots;
	/**
	 * Relative bar of the last slot action advanceQueue queued in the active variant; actions at
	 * or before it are skipped on later scans.
	 */
	private float lastSlotBar = 0;
	/**
	 * Relative bar in the active variant up to which advanceQueue scans slot actions; zero means
	 * no limit.
	 */
	private float endBarToCheck = 0;
	/**
	 * Shorter of the pending variant's length and the length of its looped bar-0 start slots;
	 * becomes endBarToCheck when that variant turns active.
	 */
	private float variantBars = 0;
	/**
	 * Bar from which slots of switchingPart may no longer be queued; zero means no part switch is
	 * running.
	 */
	private float partSwitchBar = 0;

	// global state:
	private TransportClock transport = TransportClock.getInstance();
	/**
	 * Reapplied to the transport by every fresh start, so a tempo set while stopped takes effect
	 * then.
	 */
	private double bpm;

	/**
	 * Sets the tempo on the singleton transport at once; none of the maps exist until init.
	 */
	public SlotQueue(double bpm) {
		transport.setBpm(bpm);
		this.bpm = bpm;
	}

	/**
	 * Re-setting the same handler keeps its target; a running thread is switched to the new
	 * handler immediately.
	 */
	public synchronized void setListener(PlaybackHandler handler) {
		if (playbackHandler != null && playbackHandler != handler) {
			playbackHandler.clearTarget();
		}
		playbackHandler = handler;
		if (playbackThread != null) {
			playbackThread.setListener(handler);
		}
	}

	/**
	 * Same replacement rule as setListener: the old progress listener is released only when a
	 * different one is set.
	 */
	public synchronized void setProgressListener(
			ListenerHandler listenerHandler) {
		if (progressListener != null && progressListener != listenerHandler) {
			progressListener.release();
		}
		progressListener = listenerHandler;
		if (playbackThread != null) {
			playbackThread.setProgressListener(listenerHandler);
		}
	}

	public void setMuted(boolean muted) {
		// Ignored before init and while the transport is stopped, so it only affects a running mix
		// engine.
		if (!initialized) {
			return;
		}
		if (transport.isStopped() || mixEngine == null)
			return;
		mixEngine.setMuted(!muted);
	}

	/**
	 * Builds a per-project timestamped path under the app data directory; if the transport is
	 * running the thread opens the output now, otherwise startPlaybackInternal does it when it
	 * creates the thread. Returns the path, or null when recording is turned off.
	 */
	public String setRecording(boolean recording) {
		this.recording = recording;
		if (this.recording) {
			recordingPath = SampleUtils.getAppDataDir() + "/uFXloops/liveRecordings/"
					+ AppSession.getInstance().project.getName() + "_"
					+ ProjectExporter.timestampFormat.format(new Date());
			if (!transport.isStopped()) {
				playbackThread.prepareOutput(recordingPath);
			}
		} else {
			recordingPath = null;
		}
		return recordingPath;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setUpdateListener(PlaybackUpdateListener l) {
		updateListener = l;
	}

	/**
	 * The current listener is remembered as previous only when it is non-null, differs from the
	 * new one and is not already remembered, so repeated swaps keep the first real listener.
	 */
	public void changeUpdateListener(PlaybackUpdateListener l) {
		if (previousListener != updateListener && updateListener != null
				&& updateListener != l) {
			previousListener = updateListener;
		}
		updateListener = l;
	}

	/**
	 * previousListener is kept, so calling this again restores the same listener.
	 */
	public void restoreUpdateListener() {
		if (previousListener != null) {
			updateListener = previousListener;
		}
	}

	/**
	 * Idempotent; creates the scheduler and engine, registers this object as the scheduler's
	 * player and builds all slot maps. slotStates, queuedBars, ignoredBy and startBars are
	 * ConcurrentHashMaps, the rest plain HashMaps.
	 */
	public synchronized void init() {
		if (initialized) {
			return;
		}
		scheduler = new PlaybackScheduler();
		mixEngine = new MixEngine(TransportClock.getInstance(), scheduler);
		mixEngine.setSampleRate(AppSession.getInstance().playbackRate, true);
		scheduler.setPlayer(this);
		slotStates = new ConcurrentHashMap();
		queuedBars = new ConcurrentHashMap();
		pendingComponents = new HashMap();
		pendingVariantSlots = new HashMap();
		deferredSlots = new HashMap();
		ignoredBy = new ConcurrentHashMap();
		startBars = new ConcurrentHashMap();
		negativeBars = new HashMap();
		pendingBars = new HashMap();
		// Registers for call-state changes so onValueChanged can pause and resume playback;
		// dispose unregisters it.
		CallStateListener callStateListener = AppSession.getInstance().phoneStateTracker;
		if (callStateListener != null) {
			callStateListener.setCallStateListener(this);
		}
		initialized = true;
	}

	/**
	 * Releases the static handlers, which affects every instance, halts the playback thread, stops
	 * the transport and drops the engine; init recreates all maps on the next use.
	 */
	public synchronized void dispose() {
		if (initialized) {

			if (playbackHandler != null) {
				playbackHandler.clearTarget();
				playbackHandler = null;
			}
			if (progressListener != null) {
				progressListener.release();
				progressListener = null;
			}
			if (playbackThread != null) {
				playbackThread.halt();
				// A single fixed 100 ms wait rather than a join, so the thread may still be
				// finishing when the timeline is reset.
				if (playbackThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

			scheduler.resetTimeline();
			playbackThread = null;
			mixEngine = null;
			slotStates = null;
			negativeBars = null;
			updateListener = null;
			transport.stop();
			initialized = false;
			CallStateListener callStateListener = AppSession.getInstance().phoneStateTracker;
			if (callStateListener != null) {
				callStateListener.setCallStateListener(null);
			}

		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Read under lock, unlike getActiveStart, so it is consistent with queueVariant and
	 * advanceQueue updates.
	 */
	public PartVariant getActiveVariant() {
		synchronized (lock) {
			return activeVariant;
		}
	}

	public float getActiveStart() {
		return activeStart;
	}

	public PartVariant getPendingVariant() {
		synchronized (lock) {
			return pendingVariant;
		}
	}

	public synchronized void startPlayback(int sampleRate, boolean force) {
		startPlaybackInternal(sampleRate, force, 0.0f);
	}

	public synchronized void startPlayback(int sampleRate, boolean force,
			float endBar) {
		startPlaybackInternal(sampleRate, force, endBar);
	}

	/**
	 * Lazily inits; a paused transport is just resumed and a running one is left alone, so only a
	 * stopped transport leads to a new PlaybackThread.
	 */
	private void startPlaybackInternal(int sampleRate, boolean force,
			float endBar) {
		if (!initialized) {
			init();
		}
		if (transport.isPaused()) {
			transport.resume();
			return;
		}
		if (!transport.isStopped()) {
			return;
		}

		// setBpm reports whether the tempo changed, which tells the mix engine whether its buffers
		// must follow the new tempo.
		boolean newBpm = transport.setBpm(bpm);

		AppSession.getInstance().shownMessages.clear();

		// Finds the most negative recorded start bar, e.g. {A: -0.5, B: -1.0} gives -1.0, so
		// playback begins early enough for every pre-roll; with an end bar given it starts at 0
		// instead.
		float negativeStart = 0;
		for (PlayableComponent component : (Set<PlayableComponent>) negativeBars.keySet()) {
			if ((Float) negativeBars.get(component) < negativeStart) {
				negativeStart = (Float) negativeBars.get(component);
			}
		}
		if (endBar == 0) {
			transport.start(negativeStart);
		} else {
			transport.start(0);
		}
		// The transport is started and immediately paused; the thread created below works from
		// this position.
		transport.pause();

		// Muted unless force is set.
		mixEngine.setMuted(!force ? true : false);
		mixEngine.setSampleRate(sampleRate, newBpm);

		playbackThread = new PlaybackThread(mixEngine, scheduler, playbackHandler, progressListener, endBar);
		if (recording) {
			playbackThread.prepareOutput(recordingPath);
		}
		playbackThread.start();
	}

	/**
	 * True only while stopped with slots already in the map, i.e. slots queued before playback
	 * begins.
	 */
	public boolean hasActiveSlots() {
		return transport.isStopped() && !slotStates.isEmpty();
	}

	public synchronized void pausePlayback() {
		if (!initialized) {
			init();
		}
		transport.pause();
	}

	/**
	 * When stopped only the timeline is cleared and slot states survive; when running the thread
	 * is halted, the transport stopped and every map and variant field replaced under lock, and
	 * recording is switched off.
	 */
	public void reset() {
		if (initialized) {
			if (transport.isStopped()) {
				scheduler.resetTimeline();
			} else {

				if (playbackThread != null) {
					playbackThread.halt();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				transport.stop();
				scheduler.resetTimeline();
				synchronized (lock) {
					slotStates = new ConcurrentHashMap();
					queuedBars = new ConcurrentHashMap();
					pendingComponents = new HashMap();
					pendingVariantSlots = new HashMap();
					deferredSlots = new HashMap();
					ignoredBy = new HashMap();
					startBars = new ConcurrentHashMap();
					pendingBars = new HashMap();
					negativeBars = new HashMap();

					partEndBar = 0;
					endBarToCheck = 0;
					variantBars = 0;
					pendingVariant = null;
					pendingStart = 0;
					activeVariant = null;
					activeStart = 0;
					lastSlotBar = 0;
					clearPartSwitch();
					switchingPart = null;

					setRecording(false);

				}

			}
		}
	}

	/**
	 * No effect before init or while stopped; the slot is marked or removed first, then stopped in
	 * the scheduler.
	 */
	public void stopSlot(PlayableComponent c) {
		if (!initialized) {
			return;
		}
		if (transport.isStopped()) {
			return;
		}
		removeSlot(c);
		scheduler.stopComponent(c);
	}

	public boolean isTransportStopped() {
		return transport.isStopped();
	}

	public boolean isTransportPaused() {
		return transport.isPaused();
	}

	public boolean isActivelyQueued(PlayableComponent playable) {
		if (!initialized) {
			return false;
		}
		if (slotStates.get(playable) == null) {
			return false;
		}
		// State 3 only; a queued slot still waiting to start (2) answers false.
		return 3 == (Integer) slotStates.get(playable);
	}

	/** Returns true if the slot is queued and waiting to start. */
	public boolean isWaitingToStart(PlayableComponent c) {
		if (!initialized) {
			return false;
		}
		if (slotStates.get(c) == null) {
			return false;
		}
		int state = (Integer) slotStates.get(c);
		if (state == 2) {
			return true;
		}
		// Side effect: a slot in state 5 that the scheduler no longer plays is put back to state
		// 2, and its playables are reset by markQueued.
		if (state == 5 && !scheduler.isPlaying(c)) {
			markQueued(c);
			return true;
		}
		return false;
	}

	/**
	 * States 4 and 5 both count as stopping.
	 */
	public boolean isStopping(PlayableComponent c) {
		if (!initialized) {
			return false;
		}
		if (slotStates.get(c) == null) {
			return false;
		}
		return 4 == (Integer) slotStates.get(c)
				|| 5 == (Integer) slotStates.get(c);
	}

	/**
	 * Returns true when nothing needs removing (no state) or when a state-4 slot has finished, and
	 * then drops its state, queued bar and start bar. Callers pass the result to the scheduler as
	 * the new-loop flag.
	 */
	public boolean tryRemove(PlayableComponent c, boolean forceEnd) {
		if (!initialized) {
			return true;
		}
		if (slotStates.get(c) == null) {
			return true;
		}
		boolean toRemove;
		// A Playable is finished as soon as the scheduler stops playing it; other components are
		// finished when the next beat reaches start plus length, e.g. start 8 and 4 bars finish at
		// beat 12, or at once when no start bar exists.
		if (c instanceof Playable) {
			toRemove = 4 == (Integer) slotStates.get(c)
					&& !scheduler.isPlaying(c);
		} else {
			toRemove = 4 == (Integer) slotStates.get(c)
					&& (startBars.get(c) == null || scheduler.getNextBeat() >= ((Float) startBars
							.get(c) + c.getBars()));
			// forceEnd keeps a still-playing component from being removed even when its length has
			// elapsed.
			if (toRemove && forceEnd && scheduler.isPlaying(c)) {
				toRemove = false;
			}
		}
		if (toRemove) {
			slotStates.remove(c);
			queuedBars.remove(c);
			startBars.remove(c);
		} else {
			// A state-5 slot that is no longer playing goes back to waiting and the call reports
			// false.
			if (5 == (Integer) slotStates.get(c) && !scheduler.isPlaying(c)) {
				markQueued(c);
				return false;
			}
		}
		return toRemove;
	}

	public boolean isIdle() {
		if (!initialized) {
			return true;
		}
		return scheduler.isIdle();
	}

	/**
	 * If another looped slot on the same track is queued this falls back to queueAt. Otherwise a
	 * slot of at least two bars whose next start is more than 0.375 bars away is joined mid-loop:
	 * its notional start is one slot length before the next start, clamped to the part start. It
	 * is then queued at the next quarter-bar with the matching offset, and loops are queued again
	 * at the following start. Returns the bar used, or the normal queue result.
	 */
	public float queueWithFallback(PlayableComponent c,
			float nextStartBarProposal, float currentPartStartBar) {
		String message = "slot: " + c.getName() + ","
				+ "nextStartBarProposal: " + nextStartBarProposal + ", "
				+ "currentPartStartBar: " + currentPartStartBar;
		float queuedBar;
		if (wouldDequeueOthers(c)) {
			message = "slot " + c.getName()
					+ " would dequeue other slots, calling normal queuing instead";
			queuedBar = queueAt(c, nextStartBarProposal);
		} else {
			c.release();
			float nextStartBar = findNextStart(c, nextStartBarProposal);
			
			if (nextStartBar!=0 && c.getBars() >= 2
					&& scheduler.getNextBeat() + 0.375 < nextStartBar) {
					
				// E.g. next start 8, slot of 4 bars and part start 0 give a notional start at bar
				// 4.
				queuedBar = nextStartBar - c.getBars();

				if (queuedBar < currentPartStartBar) {
					queuedBar = currentPartStartBar;
				}
				message = "slot " + c.getName()
						+ " is candidate for immediate queuing at bar "
						+ queuedBar + ", currentPartStartBar is "
						+ currentPartStartBar + ", nextStartBarProposal is "
						+ nextStartBarProposal;

				// next quarter-bar position after the current beat
				double mixedBeat;
				// Steps from the whole beat in quarter bars to the first position at least 1/8
				// past the next beat: next beat 5.3 tries 5, 5.25 and stops at 5.5.
				for (mixedBeat = (int) scheduler.getNextBeat(); mixedBeat < scheduler
						.getNextBeat()
						+ 1 / 8d; mixedBeat += 1 / 4d)
					;
				// With the numbers above the offset is 5.5 - 4 = 1.5, so playback starts 1.5 bars
				// into the slot at beat 5.5.
				double barsOffset = mixedBeat - queuedBar;
				// An offset equal to the slot length would mean joining at its very end, so the
				// immediate join is dropped and normal queuing below is used instead.
				if (barsOffset == c.getBars()) {
					message = "current mixed beat = " + scheduler.getNextBeat()
							+ ", barsOffset = slotbars. this does not work!";
					queuedBar = -1;
				} else {
					message = "current mixed beat = " + scheduler.getNextBeat()
							+ ", next Beat to queue = " + mixedBeat
							+ ", with bars offset = " + barsOffset;
					queueComponent(c, (float) mixedBeat,
							(float) barsOffset, false);

				}
			} else {
				queuedBar = -1;
			}
			// A looped slot joined mid-loop also gets its next full start queued (notional start +
			// length, e.g. 4 + 4 = 8); ignoreIfQueued is set because the join has just marked it
			// queued.
			if (queuedBar != -1 && c.isLooped()) {
				queuedBar = queueComponent(c, queuedBar
						+ c.getBars(), 0, true);
			} else if (queuedBar == -1) {
				queuedBar = queueComponent(c, nextStartBar, 0, false);
			}
		}
		return queuedBar;

	}

	/**
	 * Queues at the bar findNextStart derives from the proposal, with no relative offset.
	 */
	public float queueAt(PlayableComponent c, float nextStartBarProposal) {
		c.release();
		float nextStartBar = findNextStart(c, nextStartBarProposal);
		return queueComponent(c, nextStartBar, 0, false);
	}

	/**
	 * Returns -55 if the slot is already queued or waiting. When the scheduler's next bar is at or
	 * before a non-negative proposal, a slot of two or more bars keeps the proposal's phase by
	 * stepping back whole lengths while staying at or after that bar. Otherwise the scheduler's
	 * bar is used. A later scheduler bar wins unless the proposal is positive and still ahead of
	 * the next beat plus the slot's start difference.
	 */
	private float findNextStart(PlayableComponent playable,
			float nextStartBarProposal) {
		if (!initialized) {
			init();
		}
		float nextStartBar;
		if (isActivelyQueued(playable) || isWaitingToStart(playable)) {
			return -55;
		}
		nextStartBar = scheduler.getNextBarFor(playable, -99);

		if (nextStartBar <= nextStartBarProposal
				&& nextStartBarProposal >= 0) {
			if (playable.getBars() >= 2
					&& nextStartBar < nextStartBarProposal
					&& nextStartBar != -999.9f) {
				// E.g. scheduler bar 5, proposal 16, 4 bars: 16 to 12 to 8, then 4 would fall
				// before 5, so 8 is returned.
				while (true) {
					if (nextStartBarProposal - playable.getBars() < nextStartBar) {
						break;
					}
					nextStartBarProposal -= playable.getBars();
				}
			} else {
				nextStartBarProposal = nextStartBar;
			}

		} else if (!(scheduler.getNextBeat() < playable.getStartBarDiff()
				+ nextStartBarProposal) || !(nextStartBarProposal > 0)) {
			nextStartBarProposal = nextStartBar;
		}
		return nextStartBarProposal;
	}

	/**
	 * Queues a slot at the scheduler's next bar without variant logic. Returns -55 when already
	 * queued or when the scheduler rejects it (state 4), -999.9f when a part switch forbids it,
	 * else the bar used.
	 */
	public float queueSlot(PlayableComponent playable) {
		float nextStartBar;
		if (!initialized) {
			init();
		}
		boolean scheduled = true;
		if (isActivelyQueued(playable) || isWaitingToStart(playable)) {
			return -55;
		}
		nextStartBar = scheduler.getNextBarFor(playable, -99);

		// Rejects a slot of the switching part whose end would pass the switch bar, e.g. 4 bars
		// queued at 14 with the switch at 16.
		if (partSwitchBar != 0 && playable.getPart() == switchingPart
				&& playable.getBars() + nextStartBar > partSwitchBar) {
			String message = "Not queued, because there is a running part switch and slot would be running behind. (nextStartBar="
					+ nextStartBar + ")";
			return -999.9f;
		} else {
			// A negative start difference moves the queue bar earlier, e.g. next bar 8 and -0.25
			// give 7.75; positive differences are not applied here.
			if (playable.getStartBarDiff() < 0) {
				// queue early
				nextStartBar += playable.getStartBarDiff();
			}
			boolean newLoop = tryRemove(playable, false);
			float remoteStartBar = scheduler.queueComponent(playable,
					nextStartBar, 0, newLoop);
			if (remoteStartBar != -999.9f) {
				if (remoteStartBar < 0 && transport.isStopped()) {
					negativeBars.put(playable, remoteStartBar);
				}
				queuedBars.put(playable, remoteStartBar);
				scheduled = true;
			} else {
				scheduled = false;
			}
			if (scheduled) {
				// A slot that was stopping but is queued again resumes as state 3; any other slot
				// starts out waiting (2).
				if (slotStates.get(playable) != null
						&& (Integer) slotStates.get(playable) == 4) {
					slotStates.put(playable, 3);
				} else {
					markQueued(playable);
				}
			} else {
				slotStates.put(playable, 4);
				nextStartBar = -55;
			}
		}
		return nextStartBar;
	}

	/**
	 * Queues a variant to follow the active one. Returns -999.9f during a blocking part switch,
	 * -55 if it is already pending, 0 when the transport is stopped, otherwise nextStartBar. While
	 * stopped only its bar-0 start slots are queued and it stays pending until removeComponent
	 * promotes it. While running, a not yet started or other pending variant is cancelled first,
	 * then the new one becomes pending and its start slots are queued through advanceQueue unless
	 * earlier queued slots will trigger that later.
	 */
	public float queueVariant(PartVariant selectedVariant, float nextStartBar) {
		synchronized (lock) {
			if (partSwitchBar != 0
					&& selectedVariant.getPart() == switchingPart
					&& selectedVariant.getNumBars() + nextStartBar > partSwitchBar) {
				return -999.9f;
			}
			if (!initialized) {
				init();
			}

			if (isPendingVariant(selectedVariant)) {
				return -55;
			}
			SlotActionAssoc startAction;
			float earlySlotBar = 0;

			// Collects the most negative start difference of the bar-0 actions, e.g. -0.5 and
			// -0.25 give -0.5; the value stays at most zero.
			for (Iterator it2 = selectedVariant.getSlotActions().iterator(); it2
					.hasNext();) {
				startAction = (SlotActionAssoc) it2.next();
				if (startAction.getBar() != 0) {
					break;
				}

				if (startAction.getSlot().getStartBarDiff() < earlySlotBar) {
					earlySlotBar = startAction.getSlot().getStartBarDiff();
				}
			}

			// advanceQueue switches to this variant that many bars before the active one ends, so
			// early-starting slots are queued in time.
			selectedVariant.bars = earlySlotBar;

			if (transport.isStopped()) {
				pendingVariant = selectedVariant;
				pendingStart = 0;
				lastSlotBar = 0;
				// Stops at the first action that is not at bar 0 or is not a start action
				// (function 1), so only the leading start actions are queued.
				for (Iterator it2 = selectedVariant.getSlotActions().iterator(); it2
						.hasNext();) {
					startAction = (SlotActionAssoc) it2.next();
					if (startAction.getBar() != 0) {
						break;
					}
					if (startAction.getFunction() != 1) {
						break;
					}

					String message = "Queue slotAction: "
							+ startAction.getSlot().getName() + ", bar: "
							+ startAction.getBar();
					if (startAction.getSlot() != null) {
						queueSlot(startAction.getSlot());
					}

				}
				return 0;
			}

			// An active variant that has not begun yet, or a different pending variant, is
			// cancelled by unqueuing its leading actions at the bar it was due.
			if (activeVariant != null && !isVariantActive()
					|| pendingVariant != null && pendingVariant != activeVariant) {
				// removes previously pending, only starting slots

				float startBar;
				List<SlotActionAssoc> oldActions;

				if ((activeVariant != null && !isVariantActive())) {
					startBar = activeStart;
					oldActions = activeVariant.getSlotActions();
				} else {
					startBar = pendingStart;
					oldActions = pendingVariant.getSlotActions();
				}
				for (Iterator it = oldActions.iterator(); it.hasNext();) {
					startAction = (SlotActionAssoc) it.next();
					if (startAction.getBar() > 0) {
						break;
					}
					String msg = "Dequeuing Startslot "
							+ startAction.getSlot().getName()
							+ " for cancelled Part Variant, Bar " + startBar;
					scheduler.unqueueComponentAt(startAction.getSlot(),
							startBar);
					removeSlot(startAction.getSlot());
					endBarToCheck = 0;
				}
				deferredSlots.clear();
				pendingVariantSlots.clear();
			}

			// An active variant whose start beat has not yet passed is dropped, so the new one can
			// take its place below.
			if (!isVariantActive()) {
				activeVariant = null;
			}

			// Read once, before any maps change, for the expiry check further down.
			double mixedBeat = transport.getBeatPosition();
			pendingVariant = selectedVariant;
			pendingStart = nextStartBar;
			// Start slots of a different upcoming variant are remembered so finishVariant and
			// cancelVariant can undo them.
			if (activeVariant != null && pendingVariant != activeVariant) {

				for (Iterator it = pendingVariant.getSlotActions().iterator(); it
						.hasNext();) {
					startAction = (SlotActionAssoc) it.next();

					if (startAction.getBar() > 0) {
						break;
					}
					pendingVariantSlots.put(startAction.getSlot(),
							nextStartBar);
				}
			}
			// E.g. a variant of 8 bars whose looped start slot has 4 bars gives 4.
			variantBars = pendingVariant.getNumBars();
			for (Iterator it = pendingVariant.getSlotActions().iterator(); it
					.hasNext();) {
				startAction = (SlotActionAssoc) it.next();

				if (startAction.getBar() > 0) {
					break;
				}

				if (startAction.getSlot().isLooped()
						&& variantBars > startAction.getSlot().getBars()) {
					variantBars = startAction.getSlot().getBars();
					String message = "Queued Variant Endbar to check set to "
							+ variantBars;
				}
			}

			for (PlayableComponent c : (Set<PlayableComponent>) pendingComponents
					.keySet()) {
				removeSlot(c);
			}

			pendingComponents.clear();

			// Copied because activateNextVariant advances pendingStart by the variant length.
			float pendingStartCopy = pendingStart;

			if (activeVariant == null) {
				activateNextVariant();
			}

			// removes other old slots, too
			List removeList = new ArrayList();
			// collected first to avoid concurrent modification

			for (PlayableComponent c : (Set<PlayableComponent>) slotStates
					.keySet()) {
				if (((Integer) slotStates.get(c) == 3
						|| (Integer) slotStates.get(c) == 2 || (Integer) slotStates
						.get(c) == 4)
						&& (queuedBars.get(c) == null || (Float) queuedBars.get(c) + c.getBars() < mixedBeat)) {
					removeList.add(c);
				}
			}
			for (Iterator it = removeList.iterator(); it.hasNext();) {
				PlayableComponent c = (PlayableComponent) it.next();
				queuedBars.remove(c);
				startBars.remove(c);
				slotStates.remove(c);
			}

			// If a slot in state 2 or 3 is queued before the new variant starts, queuing the
			// variant's start slots is left to advanceQueue when that slot comes round.
			boolean queued = false;
			for (Iterator it = slotStates.keySet().iterator(); it.hasNext();) {
				PlayableComponent c = (PlayableComponent) it.next();

				if (((Integer) slotStates.get(c) == 3 || (Integer) slotStates
						.get(c) == 2)
						&& queuedBars.get(c) != null
						&& ((Float) queuedBars.get(c)) < pendingStartCopy) {
					queued = true;
					break;
				}
			}
			if (!queued) {
				if (pendingVariant.getSlotActions().size() > 0) {
					// only queue the start slots at bar 0
					for (Iterator it2 = pendingVariant.getSlotActions()
							.iterator(); it2.hasNext();) {
						startAction = (SlotActionAssoc) it2.next();
						if (startAction.getBar() == 0
								&& startAction.getFunction() == 1) {
							// Only a negative start difference shifts the bar; advanceQueue adds
							// it back to find the real start.
							float startDiff = 0;
							if (startAction.getSlot().getStartBarDiff() < 0) {
								startDiff = startAction.getSlot()
										.getStartBarDiff();
							}
							advanceQueue(startAction.getSlot(), startDiff
									+ pendingStartCopy, true);
						} else {
							break;
						}
					}

				} else {
					// remove all slots
					for (PlayableComponent c : (Set<PlayableComponent>) pendingComponents
							.keySet()) {
						removeSlot(c);
					}
					pendingComponents.clear();

				}

			}

		}
		return nextStartBar;
	}

	/**
	 * Identity comparisons read without the lock.
	 */
	public boolean isActiveVariant(PartVariant variant) {
		return activeVariant == variant;
	}

	public boolean isPendingVariant(PartVariant variant) {
		return pendingVariant == variant;
	}

	/**
	 * True only while playing, for a looped slot on a nonzero track, when another looped slot on
	 * the same track is in state 2 or 3, the same set queueComponent would dequeue.
	 */
	private boolean wouldDequeueOthers(PlayableComponent c) {
		if (transport.isStopped() || c.getTrack() == 0 || !c.isLooped()) {
			return false;
		}
		List dequeueMsgs = new ArrayList();
		for (Iterator iterator = slotStates.keySet().iterator(); iterator
				.hasNext();) {

			PlayableComponent other = (PlayableComponent) iterator.next();
			if (other == c || !other.isLooped()) {
				continue;
			}
			if (((Integer) slotStates.get(other) != 3 && (Integer) slotStates.get(other) != 2)
					|| other.getTrack() != c.getTrack()) {
				continue;
			}

			return true;

		}
		return false;

	}

	/**
	 * Queues a slot with the scheduler at absoluteBar, moved earlier by a negative start
	 * difference, optionally joining relativeOffset bars into it. On success, looped slots on a
	 * nonzero track dequeue other looped slots of that track, and one-shots limit the play range
	 * of looped slots on their track. Returns absoluteBar, -55 when already queued or rejected, or
	 * -999.9f during a blocking part switch.
	 */
	private float queueComponent(PlayableComponent component,
			float absoluteBar, float relativeOffset, boolean ignoreIfQueued) {
		String message;
		if (!ignoreIfQueued
				&& (isActivelyQueued(component) || isWaitingToStart(component))) {
			return -55;
		}

		boolean queued;
		float earlyBar = absoluteBar;
		if (component.getStartBarDiff() < 0) {
			// queue early
			earlyBar += component.getStartBarDiff();
		}
		if (partSwitchBar != 0 && component.getPart() == switchingPart
				&& component.getBars() + absoluteBar > partSwitchBar) {
			message = "Not queued, because there is a running part switch and slot would be running behind. (nextStartBar="
					+ absoluteBar + ")";
			return -999.9f;
		}

		// A finished stopping entry is cleared first, and the result tells the scheduler whether
		// this is a new loop.
		boolean newLoop = tryRemove(component, false);
		float remoteStartBar = scheduler.queueComponent(component, earlyBar,
				relativeOffset, newLoop);

		if (remoteStartBar != -999.9f) {
			queued = true;
			// Stores the notional start, e.g. queued at 5.5 with offset 1.5 stores 4.
			queuedBars.put(component, remoteStartBar - relativeOffset);

			if (remoteStartBar < 0 && transport.isStopped()) {
				negativeBars.put(component, remoteStartBar - relativeOffset);
			}
			// A mid-loop join counts as already started: looped slots become 3, one-shots 4, and
			// the notional start goes to startBars.
			if (relativeOffset != 0) {
				if (component.isLooped()) {
					slotStates.put(component, 3);
				} else {
					slotStates.put(component, 4);
				}

				startBars.put(component, remoteStartBar - relativeOffset);
			}
		} else {
			queued = false;
		}

		if (queued) {
			if (component.getTrack() != 0 && component.isLooped()) {
				// dequeue other looped slots on the same track
				List removeList = new ArrayList();
				for (Iterator iterator = slotStates.keySet().iterator(); iterator
						.hasNext();) {

					PlayableComponent other = (PlayableComponent) iterator
							.next();
					if (other == component || !other.isLooped()) {
						continue;
					}
					if (((Integer) slotStates.get(other) != 3 && (Integer) slotStates
							.get(other) != 2)
							|| other.getTrack() != component.getTrack()) {
						continue;
					}

					removeList.add(other);

				}
				for (Iterator iterator = removeList.iterator(); iterator
						.hasNext();) {
					PlayableComponent other = (PlayableComponent) iterator
							.next();
					// With a variant active, a waiting slot whose queued bar has been reached is
					// promoted to running, and a slot shorter than the gap to absoluteBar is
					// spared and noted in ignoredBy. E.g. absoluteBar 16 and next beat 9 leave a
					// 7-bar gap, so a 4-bar loop is spared and an 8-bar loop removed.
					if (activeVariant != null) {
						if (slotStates.get(other) != null
								&& (Integer) slotStates.get(other) == 2 && queuedBars.get(other) != null && ((Float)queuedBars.get(other)) <= scheduler.getNextBeat()) {
							// starting immediately
							slotStates.put(other, 3);
							startBars.put(other, (Float) queuedBars.get(other));
						}
						float barsToNextStartBar = (float) (absoluteBar - scheduler
								.getNextBeat());
						if (other.getBars() < barsToNextStartBar) {
							String message1 = "ignoring automatic dequeuing for "
									+ other.getName();
							message1 = "barsToNextStartBar: "
									+ barsToNextStartBar
									+ ", "
									+ "toDequeue Bars: "
									+ other.getBars();
							ignoredBy.put(other, component);
							continue;
						}
					}
					removeSlot(other);
				}
			} else if (remoteStartBar >= 0 && component.getTrack() > 0
					&& !component.isLooped()) {
				// Whether the scheduler already plays the one-shot is passed on as the third
				// argument to setPlayRangeStacked.
				boolean atBar0 = scheduler.isPlaying(component);
				for (Iterator it2 = slotStates.keySet().iterator(); it2
						.hasNext();) {
					PlayableComponent c2 = (PlayableComponent) it2.next();
					if (c2 == component) {
						continue;
					}

					if ((Integer) slotStates.get(c2) != 3
							&& (Integer) slotStates.get(c2) != 2
							&& (Integer) slotStates.get(c2) != 4) {
						continue;
					}

					if (c2.getTrack() == component.getTrack() && c2.isLooped()) {

						// A negative earliest start bar skips the range limit for this pair.
						float smallestStartDiff = PlaybackScheduler
								.getEarliestStartBar(component);
						if (smallestStartDiff >= 0) {

							message = "must mute "
									+ c2.getName()
									+ "from "
									+ (remoteStartBar + smallestStartDiff)
									+ " to "
									+ (component.getBars() + remoteStartBar);
							if (atBar0) {
								// The range runs from the one-shot's earliest start to its end,
								// e.g. remote start 8, earliest 0, 2 bars gives 8 to 10.
								float start = smallestStartDiff
										+ remoteStartBar;
								c2.setPlayRangeStacked(start,
										component.getBars() + remoteStartBar,
										true);
							} else {
								float start = smallestStartDiff
										+ remoteStartBar;
								c2.setPlayRangeStacked(start,
										component.getBars() + remoteStartBar,
										false);
							}

						}

					}
				}
			}
			// A slot already in state 3 or 4 becomes 3, except a one-shot joined with an offset,
			// which keeps the 4 set above; any other slot waits in state 2.
			if (slotStates.get(component) != null
					&& ((Integer) slotStates.get(component) == 4 || ((Integer) slotStates
							.get(component) == 3))) {

				if (component.isLooped()) {
					slotStates.put(component, 3);
				} else {
					if (relativeOffset == 0) {
						slotStates.put(component, 3);
					}
				}

			} else {
				message = "Putting Slot " + component.getName()
						+ " to state queued.";
				markQueued(component);
			}
		} else {
			slotStates.put(component, 4);
			absoluteBar = -55;
		}

		return absoluteBar;
	}

	/**
	 * Limits queuing of slots of the given part to bars below {@code bars};
	 * slots queued at or behind that bar are unqueued and remembered for
	 * {@link #resumeDeferredSlots()}.
	 */
	public void limitQueuing(float bars, Part part) {
		// Replaces pendingBars, so slots held back by an earlier call are no longer resumed.
		String msg = "Do not allow queuing for bars >= " + bars + "in part "
				+ part.getName();
		switchingPart = part;
		partSwitchBar = bars;
		pendingBars = new HashMap();
		for (PlayableComponent component : (Set<PlayableComponent>) queuedBars
				.keySet()) {

			// Only a negative start difference lowers the limit, e.g. bars 16 and -0.5 unqueue
			// slots queued at 15.5 or later.
			float startBarDiff = 0;
			if (component.getStartBarDiff() < 0) {
				startBarDiff = component.getStartBarDiff();
			}

			if ((Float) queuedBars.get(component) >= startBarDiff + bars) {
				// Remembered one loop earlier, e.g. queued at 16 with 4 bars gives 12, which
				// resumeDeferredSlots passes to the scheduler as its starting point.
				float pendingBar = (Float) queuedBars.get(component)
						- component.getBars();
				scheduler.unqueueComponent(component);
				slotStates.put(component, 4);
				pendingBars.put(component, pendingBar);
			}
		}

	}

	/**
	 * Same cut-off as limitQueuing but without the start-difference adjustment, and the unqueued
	 * slots are not recorded for resuming.
	 */
	public synchronized void limitQueuingNow(float bars, Part part) {
		switchingPart = part;
		String msg = "Do not allow queuing for bars >= " + bars + "in part "
				+ part.getName();
		partSwitchBar = bars;

		for (PlayableComponent component : (Set<PlayableComponent>) queuedBars
				.keySet()) {
			if ((Float) queuedBars.get(component) >= bars) {
				scheduler.unqueueComponent(component);
				slotStates.put(component, 4);
			}
		}

	}

	public void clearPartSwitch() {
		partSwitchBar = 0;
		switchingPart = null;
	}

	/**
	 * Each held-back slot is queued at the scheduler's next bar from its remembered bar and is
	 * then forced to state 3 whatever queueComponent returned.
	 */
	public void resumeDeferredSlots() {
		if (pendingBars != null) {
			for (PlayableComponent playable : (Set<PlayableComponent>) pendingBars
					.keySet()) {
				float nextStartBar = scheduler.getNextBarFor(playable,
						((Float) pendingBars.get(playable)).floatValue());

				queueComponent(playable, nextStartBar, 0, false);
				slotStates.put(playable, 3);
			}

		}
	}

	/**
	 * Removes a slot from the scheduler and every map at once, unlike removeSlot, which lets a
	 * running slot finish. For a slot of eight bars or more that had started, the part end is
	 * pulled back to the latest queued start of the remaining looped slots. Always returns 0.
	 */
	public synchronized float dequeueSlot(PlayableComponent playable) {
		String message = "entry for slot " + playable.getName();
		if (!initialized) {
			init();
		}
		scheduler.unqueueComponent(playable);
		scheduler.stopComponent(playable);
		negativeBars.remove(playable);
		slotStates.remove(playable);
		queuedBars.remove(playable);
		Float removedStartBar = (Float) startBars.remove(playable);

		// A one-shot on a nonzero track also stops every other tracked slot on that track.
		if (!playable.isLooped() && playable.getTrack() != 0) {

			// stop other slots
			for (Iterator it2 = slotStates.keySet().iterator(); it2.hasNext();) {
				PlayableComponent s2 = (PlayableComponent) it2.next();
				if (s2.getTrack() == playable.getTrack()) {
					s2.stop();
				}
			}
		}

		// When nothing is left scheduled the mix engine is asked to reset.
		if (scheduler.isIdle()) {
			mixEngine.requestReset();
		}

		if (removedStartBar != null && playable.getBars() >= 8) {
			float highestEnd = removedStartBar;
			float origEnd = removedStartBar
					+ playable.getBars();
			String message1 = "check reducing partEnd, removedStartBar (highestEnd) ="
					+ highestEnd;
			Set<PlayableComponent> queuedPlayables = this.queuedBars.keySet();
			if (queuedPlayables.size() > 0) {
				for (PlayableComponent c2 : queuedPlayables) {
					Float queuedStart = (Float) this.queuedBars.get(c2);
					if (queuedStart == null) {
						continue;
					}
					if (!c2.isLooped()) {
						continue;
					}
					// A looped slot starting within one bar of the next beat is counted from its
					// following loop.
					if (queuedStart - 1 <= scheduler.getNextBeat()) {
						queuedStart += c2.getBars();
					}

					// E.g. removed slot started at 16 with 8 bars (end 24) and a 4-bar loop queued
					// at 20 with next beat 18: highestEnd becomes 20.
					if (queuedStart > highestEnd) {
						highestEnd = queuedStart;
						if (highestEnd >= origEnd) {
							break;
						}
					}

				}
			} else {
				return 0;
			}

			// Only shortens the part end, and only when the new end is more than one bar ahead; it
			// is rounded up to a whole bar and sent as a forced update.
			if (highestEnd < origEnd && highestEnd > scheduler.getNextBeat() + 1) {
				partEndBar = (int) (highestEnd == (int) highestEnd ? (int) highestEnd
						: (int) highestEnd + 1);
				message1 = "Propagating new PartEnd forced: " + partEndBar;
				updateListener.onUpdate(partEndBar, true, true);
			}

		}

		return 0;
	}

	/**
	 * While stopped the slot is fully removed and 0 is returned. While running, a slot still
	 * waiting (state 2) is removed and its queued bar returned; any other slot is marked stopping
	 * so it plays out, returning its queued bar or -55.
	 */
	public synchronized float removeSlot(PlayableComponent playable) {
		float nextStartBar;
		if (!initialized) {
			init();
		}
		if (transport.isStopped()) {
			scheduler.unqueueComponent(playable);

			negativeBars.remove(playable);
			slotStates.remove(playable);
			queuedBars.remove(playable);
			startBars.remove(playable);
			// A one-shot on a nonzero track also stops the other tracked slots on its track.
			if (!playable.isLooped() && playable.getTrack() != 0) {
				// stop other slots
				for (Iterator it2 = slotStates.keySet().iterator(); it2
						.hasNext();) {
					PlayableComponent s2 = (PlayableComponent) it2.next();
					if (s2.getTrack() == playable.getTrack()) {
						s2.stop();
					}
				}
			}
			nextStartBar = 0;

		} else {
			scheduler.unqueueComponent(playable);
			if (slotStates.get(playable) != null
					&& (Integer) slotStates.get(playable) == 2) {
				slotStates.remove(playable);
				nextStartBar = (Float) queuedBars.remove(playable);

				if (!playable.isLooped() && playable.getTrack() != 0) {
					// stop other slots
					for (Iterator it2 = slotStates.keySet().iterator(); it2
							.hasNext();) {
						PlayableComponent s2 = (PlayableComponent) it2.next();
						if (s2.getTrack() == playable.getTrack()) {
							s2.stop();
						}
					}
				}
			} else {
				slotStates.put(playable, 4);
				Float startBarObject = (Float) queuedBars.get(playable);
				if (startBarObject != null) {
					nextStartBar = startBarObject;
					// A future queued bar is moved back one loop to the current run, e.g. queued
					// at 12 with 4 bars at beat 10 becomes 8, so tryRemove can judge when it ends.
					if (nextStartBar > TransportClock.getInstance()
							.getBeatPosition()) {
						queuedBars.put(playable, nextStartBar
								- playable.getBars());
					}
				} else {
					nextStartBar = -55;
				}
			}
		}
		return nextStartBar;
	}

	/**
	 * Unqueues slots in states 2 and 3, replaces the state and queued-bar maps and clears both
	 * variants; negative bars are cleared only while stopped.
	 */
	public void clearAllSlots() {
		if (!initialized) {
			init();
		}
		synchronized (slotStates) {
			for (PlayableComponent playable : (Set<PlayableComponent>) slotStates
					.keySet()) {
				if (!((Integer) slotStates.get(playable) == 2 || (Integer) slotStates.get(playable) == 3)) {
					continue;
				}
				scheduler.unqueueComponent(playable);
			}
			slotStates = new ConcurrentHashMap();

		}

		synchronized (queuedBars) {
			queuedBars = new ConcurrentHashMap();
		}
		synchronized (lock) {
			activeVariant = null;
			activeStart = 0;
			pendingVariant = null;
			pendingStart = 0;
		}
		if (transport.isStopped()) {
			negativeBars.clear();
		}
	}

	/**
	 * Scheduler callback when a component is placed at cursorBeat; raises the part end to the
	 * whole bar covering its run, e.g. cursor 6.5 and 4 bars give 10.5, rounded to 11.
	 */
	@Override
	public void scheduleComponent(float cursorBeat,
			PlayableComponent playable) {

		float tentativeBar = cursorBeat
				+ playable.getBars();
		if (partEndBar < tentativeBar) {
			// round the part end up to a whole bar
			if (tentativeBar == (int) tentativeBar) {
				partEndBar = (int) tentativeBar;
			} else {
				partEndBar = (int) (tentativeBar + 1);
			}
			if (updateListener != null) {
				String message = "Propagating new part end: " + partEndBar
						+ ", slot " + playable.getName() + ", mixedBeat="
						+ cursorBeat;
				updateListener.onUpdate(partEndBar, false, true);
			}
		}
		// Only playables marked as freshly queued are advanced to the cursor beat.
		List playables = playable.getPlayables();
		for (Iterator it = playables.iterator(); it.hasNext();) {
			Playable playable2 = (Playable) it.next();
			if (playable2.isFreshlyQueued()) {
				playable2.tick(cursorBeat);
			}
		}
	}

	/**
	 * Scheduler callback as a component's run begins; runs under lock and calls start on it.
	 * Unless it is queued for a later bar, it records the start and finds the next bar. It raises
	 * the part end and decides whether the slot runs again: directly without a variant, through
	 * advanceQueue with one, or not at all (state 4).
	 */
	@Override
	public void removeComponent(PlayableComponent playable) {
		double mixedBeat;
		synchronized (lock) {
			mixedBeat = this.transport.getBeatPosition();
			playable.start();

			// only handle slots that are not queued for a later bar
			if (!(queuedBars.get(playable) != null
					&& playable.getStartBarDiff() < 0 && (Float) queuedBars
					.get(playable) > mixedBeat - playable.getStartBarDiff())
					&& !(queuedBars.get(playable) != null
							&& playable.getStartBarDiff() >= 0 && (Float) queuedBars
							.get(playable) > mixedBeat)) {
				Float startBarObject = (Float) queuedBars.get(playable);
				float nextStartBar = 0;
				if (startBarObject != null) {
					nextStartBar = startBarObject;
					startBars.put(playable, nextStartBar);
				} else {
					nextStartBar = -99;
				}
				if (initialized) {
					if (slotStates.get(playable) != null
							) {
						nextStartBar = scheduler.getNextBarFor(playable,
								nextStartBar);
						// A variant queued while stopped (pending at 0, none active) becomes
						// active on the first slot start.
						if (pendingVariant != null
								&& activeVariant == null && pendingStart == 0) {
							activeVariant = pendingVariant;
							activeStart = pendingStart;
							pendingStart += pendingVariant.getNumBars();
						}
						if (nextStartBar == -999.9f) {
							slotStates.put(playable, 4);
						} else {
							if (partEndBar < nextStartBar) {
								if (nextStartBar == (int) nextStartBar) {
									partEndBar = (int) nextStartBar;
								} else {
									partEndBar = (int) (1 + nextStartBar);
								}
								if (updateListener != null) {
									updateListener.onUpdate(partEndBar, false, true);
								}
							}

							float startBarDiff = 0;
							if (playable.getStartBarDiff() < 0) {
								startBarDiff = playable.getStartBarDiff();
							}
							// The next start with the early shift undone, compared with the
							// part-switch bar.
							float nextPartStart = nextStartBar - startBarDiff;
							// Without a variant a one-shot plays once and is marked stopping.
							if (!playable.isLooped() && activeVariant==null) {
								slotStates.put(playable, 4);
							} else if (playable.isLooped()
									&& partSwitchBar != 0
									&& switchingPart != null && activeVariant == null
									&& playable.getPart() == switchingPart
									&& nextPartStart >= partSwitchBar) {
								// A loop of the switching part that would restart at or after the
								// switch bar is held back in pendingBars for resumeDeferredSlots.
								slotStates.put(playable, 4);
								pendingBars.put(playable, nextStartBar);
							} else {
								// An active variant whose length has passed is dropped when
								// nothing is pending, so the slot falls back to plain looping.
								if (activeVariant != null
										&& mixedBeat >= activeStart
												+ activeVariant.getNumBars()
										&& pendingVariant == null) {
									activeVariant = null;
								}
								if (activeVariant == null) {
									// A slot is requeued only if one of its playables has a
									// pattern or cached PCM data; otherwise it is marked stopping.
									boolean hasPatternOrPCMData = false;
									for (int i = 0; i < playable.getPlayables()
											.size(); i++) {
										Playable playableRef = (Playable) playable
												.getPlayables().get(i);

										if (playableRef.getPattern() != null
												|| playableRef.getCachedPCMData() != null) {
											hasPatternOrPCMData = true;
											break;
										}
									}
									if (hasPatternOrPCMData) {
										float remoteStartBar = scheduler.queueComponent(
												playable, nextStartBar, 0, false);
										if (remoteStartBar == -999.9f) {
											slotStates.put(playable, 4);
										} else {
											slotStates.put(playable, 3);
											queuedBars.put(playable, nextStartBar);
										}
									} else {
										slotStates.put(playable, 4);
									}
								} else {
									advanceQueue(playable, nextStartBar, false);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * A component whose playable is added is forgotten by state and queued bar, so it can be
	 * queued afresh.
	 */
	@Override
	public void addPlayable(Playable playable) {
		if (initialized) {
			slotStates.remove(playable.getPlayableComponent());
			queuedBars.remove(playable.getPlayableComponent());
		}
	}

	public double getBpm() {
		return bpm;
	}

	/**
	 * No effect before init or when unchanged; buffers are recalculated only when the transport
	 * reports a tempo change.
	 */
	public synchronized void setBpm(double bpm) {
		if (!initialized) {
			return;
		}
		if (this.bpm != bpm) {
			this.bpm = bpm;

			if (transport.setBpm(bpm)) {
				mixEngine.recalculateBuffers();
			}
		}
		transport.isPlaying();
	}

	/**
	 * Scheduler callback; with a handler and not suspended the handler gets a tick, otherwise
	 * playback is reset and the suspended flag is cleared.
	 */
	@Override
	public void stopAll() {
		if (playbackHandler != null && !suspended) {
			playbackHandler.postTick();
		} else {
			if (suspended) {
				suspended = false;
			}
			reset();
		}
	}

	/**
	 * Returns the recorded real start bar, 0 before init, or null when the slot has not started.
	 */
	public Float getDeferredStart(PlayableComponent c) {
		if (!initialized) {
			return 0f;
		}
		return (Float) startBars.get(c);
	}

	/**
	 * Returns the queued bar, 0 before init, or null when not queued.
	 */
	public synchronized Float getQueuedBar(PlayableComponent c) {
		if (!initialized) {
			return 0f;
		}
		return (Float) queuedBars.get(c);
	}

	/**
	 * Decides, at a slot's next start bar, whether it continues under the active or pending
	 * variant. It switches to the pending variant when due and queues the slot or marks it
	 * stopping from the variant's actions. From removeComponent it also queues later actions of
	 * other slots and, near the end, the pending variant's start slots. Needs a non-null
	 * activeVariant; remoteStartBarCopy already includes the negative start difference.
	 */
	private void advanceQueue(PlayableComponent component,
			float remoteStartBarCopy, boolean ignoreIfQueued) {
		System.currentTimeMillis();
		String message;
		double mixedBeat = transport.getBeatPosition();

		float startDiff = component.getStartBarDiff();
		if (startDiff >= 0) {
			// only early (negative) start differences are applied
			startDiff = 0;
		}
		// The early shift is undone, e.g. 15.5 with difference -0.5 gives 16; the queue calls
		// below apply it again.
		float nextStartBar = remoteStartBarCopy - startDiff;

		if (startDiff != 0) {
			message = "nextStartBar increased to " + nextStartBar
					+ " for the queue calls which auto-decrease it for slots";
		}
		float earlyVariant1Bar = activeVariant.bars;
		float earlyVariant2Bar = 0;
		if (pendingVariant != null) {
			earlyVariant2Bar = pendingVariant.bars;
		}

		boolean switched = false;
		if (pendingVariant != null) {
			float activeEnd = activeStart + activeVariant.getNumBars();
			// Switches up to the larger pre-roll of the two variants before the active one ends:
			// active at 0 with 8 bars and pending bars -0.5 switch at beat 7.5, and pendingStart
			// moves from 8 to 16 for an 8-bar variant.
			if (mixedBeat >= Math
					.min(earlyVariant1Bar, earlyVariant2Bar)
					+ activeEnd) {

				// the pending variant becomes the active one
				activeStart = pendingStart;
				activeVariant = pendingVariant;

				endBarToCheck = variantBars;
				message = "Variant Endbar to check set to " + endBarToCheck;

				pendingStart = pendingStart + pendingVariant.getNumBars();
				lastSlotBar = 0;
				pendingVariantSlots.clear();
				pendingComponents.clear();
				deferredSlots.clear();
				if (updateListener != null) {
					updateListener.onUpdate(pendingStart, false, false);
				}
				switched = true;
			}
		}
		// Past the active end, adjusted by its pre-roll, the listener is given pendingStart again
		// even without a switch.
		if (!switched && mixedBeat >= activeStart + activeVariant.bars
				+ activeVariant.getNumBars()) {
			message = "Active Variants startDiff is " + activeVariant.bars
					+ ", so will send new part end now.";
			if (updateListener != null) {
				updateListener.onUpdate(pendingStart, false, false);
			}
		}

		PartVariant var = activeVariant;
		float relativeStartBar = nextStartBar - activeStart;
		float activeCurrentBar = (float) mixedBeat - activeStart;

		// A start before the active variant begins only requeues loops.
		if (relativeStartBar < 0) {
			if (component.isLooped()) {
				queueComponent(component, nextStartBar, 0.0f, true);
			}
		} else {
			boolean visitedAfter0;
			// Called from removeComponent before the variant begins: a loop that ends before the
			// variant start, or that is one of its bar-0 slots, is requeued; others are marked
			// stopping.
			if (mixedBeat - startDiff < activeStart && !ignoreIfQueued) {
				if (component.isLooped()) {
					boolean removeRequired;
					if (component.getBars() + mixedBeat <= activeStart) {
						removeRequired = false;
						queueComponent(component, nextStartBar, 0.0f, true);
					} else {
						removeRequired = true;
						for (Iterator it = activeVariant.getSlotActions()
								.iterator(); it.hasNext();) {
							SlotActionAssoc action = (SlotActionAssoc) it
									.next();
							if (action.getBar() > 0) {
								break;
							}
							if (action.getSlot() == component) {
								queueComponent(component, nextStartBar,
										0.0f, true);
								removeRequired = false;
								break;
							}
						}
					}

					if (removeRequired) {
						slotStates.put(component, 4);
					}
				}
				visitedAfter0 = false;
			} else if (mixedBeat - startDiff < activeStart && ignoreIfQueued) {
				queueComponent(component, nextStartBar, 0.0f, true);
				visitedAfter0 = false;
			} else {
				visitedAfter0 = true;
			}
			if (visitedAfter0) {

				int visitedZero;
				float actionBar;

				// A start at or beyond the active end is governed by the pending variant's bar-0
				// actions; with nothing pending a loop just repeats (state 3) and a one-shot
				// stops.
				if (activeVariant.getNumBars() <= relativeStartBar) {
					if (pendingVariant == null) {
						if (!component.isLooped()) {
							slotStates.put(component, 4);
							return;
						}
						scheduler.queueComponent(component, nextStartBar
								+ startDiff, 0, false);
						slotStates.put(component, 3);
						queuedBars.put(component, nextStartBar + startDiff);
						return;
					}
					var = pendingVariant;
					visitedZero = 1;
					actionBar = 0;
				} else {
					visitedZero = 0;
					actionBar = relativeStartBar;
				}

				// Before a different variant takes over, a slot that is not one of its start slots
				// and would play past its start is removed and recorded in deferredSlots.
				if (visitedZero == 1 && pendingVariant != null
						&& pendingVariant != activeVariant) {
					if (component.getBars() + mixedBeat + startDiff > pendingStart
							&& pendingVariantSlots.get(component) == null) {
						removeSlot(component);
						deferredSlots.put(component, (pendingStart - component
								.getBars()));
					} else {
						if (pendingVariantSlots.get(component) != null) {
							message = "Check that "
									+ component.getName()
									+ " and all other slots queued for new variant start are queued now.";
						}
					}
				}

				// By default only a loop inside the active variant that is not stopping goes on;
				// actions at this bar can override that.
				boolean queue = component.isLooped()
						&& (visitedZero == 0)

						&& (slotStates.get(component) == null || (Integer) slotStates
								.get(component) != 4);

				for (Iterator it = var.getSlotActions().iterator(); it.hasNext();) {
					SlotActionAssoc action = (SlotActionAssoc) it.next();
					if (action.getBar() > actionBar) {
						break;
					}
					if (action.getBar() == actionBar) {

						if (action.getSlot() == component) {

							// A stop action (function 2) for this loop inside the active variant,
							// or a stopping state, blocks requeuing unless the call came from
							// queueVariant; a start action (function 1) forces it.
							if (((visitedZero == 0) && action
									.getFunction() == 2 && component
									.isLooped())
									|| (slotStates.get(component) != null && (Integer) slotStates
											.get(component) == 4)) {
								queue = false;
								if (ignoreIfQueued) {
									queue = true;
								}
								break;

							} else if (action.getFunction() == 1) {

								queue = true;
								break;
							}
							continue;
						}

					}
				}
				boolean decrease = true;
				// Already queued at exactly this bar: nothing is queued and the state is left as
				// it is.
				if (queuedBars.get(component) != null
						&& (Float) queuedBars.get(component) == nextStartBar) {
					message = "having " + component.getName()
							+ " still in playbar for this bar, setting queued to false";
					queue = false;
					decrease = false;
				}

				// The scan limit moves to this bar when a slot is queued; a limit behind the
				// current bar is cleared.
				if (endBarToCheck == 0 || endBarToCheck > relativeStartBar
						|| endBarToCheck < activeCurrentBar) {
					if (queue) {
						endBarToCheck = relativeStartBar;
					} else {
						if (endBarToCheck < activeCurrentBar) {
							endBarToCheck = 0;
						}
					}
				}

				if (queue) {
					float beat = nextStartBar + startDiff;
					PlayableComponent dequeueingSlot = (PlayableComponent) ignoredBy
							.get(component);

					float remoteStartBar;
					// A spared slot is dropped (-55) once its run would pass the queued bar of the
					// slot that spared it, and its ignoredBy entry is removed.
					if (dequeueingSlot != null) {
						Float otherStartBarObject = (Float) queuedBars
								.get(dequeueingSlot);
						if (otherStartBarObject != null) {
							float startBarOther = otherStartBarObject;
							if (component.getBars() + beat > startBarOther) {
								String message2 = "Dequeuing previously ignored slot now: "
										+ component.getName();
								ignoredBy.remove(component);
								remoteStartBar = -55;
							} else {
								remoteStartBar = scheduler.queueComponent(
										component, beat, 0, false);
							}
						} else {
							remoteStartBar = scheduler.queueComponent(
									component, beat, 0, false);
						}
					} else {
						remoteStartBar = scheduler.queueComponent(component,
								beat, 0, false);
					}

					if (remoteStartBar == -999.9f || remoteStartBar == -55) {
						slotStates.put(component, 4);
					} else {
						if (remoteStartBar < 0 && transport.isStopped()) {
							negativeBars.put(component, remoteStartBar);
						}

						if (slotStates.get(component) == null) {
							markQueued(component);
						} else {
							slotStates.put(component, 3);
						}
						queuedBars.put(component, remoteStartBar);

						// Slots carried into a repeat of the same variant are recorded so
						// cancelVariant can undo them.
						if (visitedZero == 1 && pendingVariant == activeVariant) {
							pendingComponents.put(component, nextStartBar);
						}
					}

				} else {
					if (decrease) {
						slotStates.put(component, 4);
					}
				}

			}

			// Only from removeComponent: scans the active variant's actions of other slots from
			// lastSlotBar up to endBarToCheck and queues their start actions ahead of time.
			if (!ignoreIfQueued) {
				// slot actions after the last handled slot action bar
				float barCheck = lastSlotBar;

				if (endBarToCheck != 0
						&& endBarToCheck < activeCurrentBar) {
					message = "repairing EndBarToCheck, previous: "
							+ endBarToCheck + ", relativeCurrentBar="
							+ activeCurrentBar;
					endBarToCheck = 0;
				}

				SlotActionAssoc action;

				boolean startPart;
				// At the variant's bar 0 the scan stops at the first later action of another slot.
				if (relativeStartBar == 0) {

					startPart = true;
				} else {
					startPart = false;
				}
				boolean dequeueStored = false;
				for (Iterator it = activeVariant.getSlotActions().iterator(); it
						.hasNext();) {
					action = (SlotActionAssoc) it.next();
					if (action.getSlot() == component) {
						if (action.getFunction() == 2
								&& action.getBar() == relativeStartBar) {

							String message3 = "found dequeuing for "
									+ component.getName() + ", bar: "
									+ action.getBar();

							dequeueStored = true;
						}
					} else {
						if (action.getBar() > 0 && startPart) {
							// stop if other slotAction bar > 0
							break;
						}

						// Actions already handled are skipped; bar-0 actions are revisited only
						// while the variant start, shifted by this slot's start difference, is
						// still ahead.
						if (action.getBar() <= barCheck
								&& (action.getBar() != 0 || activeStart < startDiff
										+ mixedBeat)) {
							continue;
						}
						if (action.getBar() > this.endBarToCheck
								&& this.endBarToCheck != 0) {
							break;
						}
						if (action.getFunction() == 1) {

							// A start action whose slot would run past the variant's length is
							// skipped.
							if (action.getBar() + action.getSlot().getBars() > activeVariant
									.getNumBars()) {
								message = "will not queue found slot "
										+ action.getSlot().getName()
										+ ", slotActionBar runs behind partVariantBars (inconsistent)";
								continue;
							}

							// At the start of the part, a loop that is already queued (state 3)
							// only narrows the scan limit to its length.
							if (startPart && action.getSlot().isLooped()
									&& slotStates.get(action.getSlot()) != null
									&& (Integer) slotStates.get(action.getSlot()) == 3) {

								PlayableComponent loopedSlot = action.getSlot();
								float numBars = loopedSlot.getBars();
								if (endBarToCheck == 0
										|| endBarToCheck > numBars) {
									message = "setting optimistic new variantEndBar to Check to: "
											+ numBars
											+ " according to already playing slot "
											+ loopedSlot.getName();
									endBarToCheck = numBars;
								}
								continue;
							}

							float slotNegativeOffset;
							float slotStartBarDiff = action.getSlot()
									.getStartBarDiff();
							if (slotStartBarDiff > 0) {
								slotNegativeOffset = 0;
							} else {
								slotNegativeOffset = slotStartBarDiff;
							}

							float nextActionStartBar = action.getBar()
									+ activeStart;
							// Queued only when not already queued at or after the action bar minus
							// its negative offset, e.g. action at relative bar 4 in a variant
							// starting at 16 queues at 20.
							if (queuedBars.get(action.getSlot()) == null
									|| (Float) queuedBars
											.get(action.getSlot()) < slotNegativeOffset
											+ nextActionStartBar) {
								queuedBars.get(action.getSlot());

								float remoteStartBar = queueComponent(action
										.getSlot(), nextActionStartBar, 0, true);

								if (remoteStartBar != -999.9f) {
									lastSlotBar = action.getBar();
									if (startPart == true) {
										PlayableComponent loopedSlot = action
												.getSlot();
										if (loopedSlot.isLooped()) {
											float numBars = loopedSlot
													.getBars();

											if (endBarToCheck == 0
													|| endBarToCheck > numBars) {
												message = "setting optimistic new variantEndBar to Check to: "
														+ numBars
														+ " according to slot "
														+ loopedSlot.getName();
												endBarToCheck = numBars;
											}
										}
									}
									if (!startPart) {
										if ((endBarToCheck == 0 || endBarToCheck > action
												.getBar())
												|| (endBarToCheck < activeCurrentBar)) {
											message = "Setting endBarToCheck to "
													+ action.getBar();
											endBarToCheck = action.getBar();

										}
									}
								}
							}
						}
					}
				}
				// A limit left behind the current bar is reset to the full variant length, which
				// allows the pending variant's start slots to be prepared below.
				if (endBarToCheck < activeCurrentBar) {
					endBarToCheck = activeVariant.getNumBars();
				}

				// queue the start slots of the pending variant
				if (endBarToCheck >= activeVariant.getNumBars()
						&& pendingVariant != null) {
					variantBars = pendingVariant.getNumBars();
					for (Iterator it3 = pendingVariant.getSlotActions()
							.iterator(); it3.hasNext();) {
						action = (SlotActionAssoc) it3.next();
						if (action.getBar() > 0) {
							break;
						}

						if (action.getFunction() == 1
								&& action.getBar() == 0
								&& (queuedBars.get(action.getSlot()) == null || (slotStates
										.get(action.getSlot()) != null && (Integer) slotStates
										.get(action.getSlot()) == 4))) {
							float start = pendingStart;
							if (action.getSlot().getStartBarDiff() < 0) {
								start += action.getSlot().getStartBarDiff();
							}
							float remoteStartBar = scheduler.getNextBarFor(
									action.getSlot(), start);

							if (action.getSlot().isLooped()) {
								float numBars = action.getSlot().getBars();

								if (variantBars > numBars) {
									variantBars = numBars;
								}
							}

							if (remoteStartBar != -999.9f) {
								if (remoteStartBar < 0
										&& transport.isStopped()) {
									negativeBars.put(action.getSlot(),
											remoteStartBar);
								}

								tryRemove(action.getSlot(), false);

								// A stopping loop is revived as state 3, except this slot when a
								// stop action for it was found at this bar, which goes to state 5.
								if (slotStates.get(action.getSlot()) != null
										&& (Integer) slotStates.get(action
												.getSlot()) == 4) {
									if (action.getSlot().isLooped()
											&& (action.getSlot() != component || !dequeueStored)) {
										slotStates.put(action.getSlot(), 3);
									} else {
										slotStates.put(action.getSlot(), 5);
									}
								} else {
									markQueued(action.getSlot());
								}

								queuedBars.put(action.getSlot(),
										remoteStartBar);
								if (pendingVariant == activeVariant) {
									pendingComponents.put(action.getSlot(),
											pendingStart);
								} else {
									pendingVariantSlots.put(action.getSlot(),
											pendingStart);
								}
							}

						}
					}

				}
			}
		}
	}

	/**
	 * True only strictly after the active variant's start beat.
	 */
	public boolean isVariantActive() {
		double mixedBeat = transport.getBeatPosition();
		return activeVariant != null && mixedBeat > activeStart;
	}

	/**
	 * Promotes the pending variant (which must be non-null) and moves pendingStart past it,
	 * resetting scan state. Looped slots queued at or after the new start that are not among its
	 * bar-0 actions are gathered and then removed.
	 */
	private void activateNextVariant() {
		activeVariant = pendingVariant;
		activeStart = pendingStart;
		pendingStart += pendingVariant.getNumBars();
		lastSlotBar = 0;
		endBarToCheck = 0;
		variantBars = 0;

		List removeList = new ArrayList();
		synchronized (queuedBars) {
			for (PlayableComponent component : (Set<PlayableComponent>) queuedBars
					.keySet()) {

				boolean found = false;
				if ((Float) queuedBars.get(component) >= activeStart) {
					// looped slots that are not start slots of the new variant
					if (component.isLooped()) {
						for (Iterator it6 = activeVariant.getSlotActions()
								.iterator(); it6.hasNext();) {
							SlotActionAssoc action = (SlotActionAssoc) it6
									.next();
							if (action.getBar() > 0) {
								break;
							}
							if (action.getSlot() == component) {
								found = true;
								break;
							}
						}
						if (!found) {
							removeList.add(component);
						}
					}

				}
			}
			for (Iterator it = removeList.iterator(); it.hasNext();) {
				PlayableComponent component = (PlayableComponent) it.next();
				removeSlot(component);

			}
		}

	}

	/**
	 * Stops following with a pending variant: its start slots not in state 3 or 4 are removed, and
	 * those that end by pendingStart lose their queue entry at that bar. The listener then gets
	 * the active variant's end with the first flag set.
	 */
	public void finishVariant() {
		synchronized (lock) {
			pendingVariant = null;
			if (pendingVariantSlots.size() > 0) {
				double mixedBeat = TransportClock.getInstance()
						.getBeatPosition();
				for (PlayableComponent component : (Set<PlayableComponent>) pendingVariantSlots
						.keySet()) {

					if (slotStates.get(component) == null
							|| ((Integer) slotStates.get(component) != 3 && (Integer) slotStates
									.get(component) != 4)) {
						String message = "Dequeuing " + component.getName()
								+ " (not playing) ";
						removeSlot(component);
					} else {
						if (component.getBars() + mixedBeat <= pendingStart) {
							scheduler.unqueueComponentAt(component,
									pendingStart);
						}

					}
				}
				pendingVariantSlots.clear();
			}
			if (updateListener != null && activeVariant != null) {
				updateListener.onUpdate(activeStart
						+ activeVariant.getNumBars(), true, false);
			}
		}
	}

	/**
	 * Clears both variants and ignoredBy. It undoes the start slots queued for the next variant,
	 * taken from pendingComponents when an active variant is being repeated and from
	 * pendingVariantSlots otherwise. Idle slots and one-shots are removed; while active, loops
	 * that end by pendingStart lose that bar's queue entry. The listener receives -1.
	 */
	public void cancelVariant() {
		boolean currentIsActive = false;
		synchronized (lock) {

			Map oldPendingMap = pendingVariantSlots;
			if (isVariantActive() && pendingVariant != null) {
				currentIsActive = true;
				if (pendingVariant == activeVariant) {
					oldPendingMap = pendingComponents;
				}
			}

			pendingVariant = null;
			activeVariant = null;
			ignoredBy.clear();

			if (oldPendingMap.size() > 0) {
				double mixedBeat = TransportClock.getInstance()
						.getBeatPosition();
				for (PlayableComponent component : (Set<PlayableComponent>) oldPendingMap
						.keySet()) {
					if (slotStates.get(component) == null
							|| ((Integer) slotStates.get(component) != 3 && (Integer) slotStates
									.get(component) != 4)) {
						String message = "Dequeuing " + component.getName()
								+ " (not playing) ";
						removeSlot(component);
					} else {
						if (!component.isLooped()) {
							String msg = "dequeuing slot " + component.getName()
									+ " for bar " + pendingStart;
							removeSlot(component);
						}
						if (currentIsActive) {
							if (component.getBars() + mixedBeat <= pendingStart) {
								// dequeue distant pending slots
								scheduler.unqueueComponentAt(component,
										pendingStart);
							}
						}

					}
				}
				pendingVariantSlots.clear();
				pendingComponents.clear();
			}
			if (updateListener != null) {
				updateListener.onUpdate(-1, false, false);
			}
		}

	}

	/**
	 * Falls back to 0.0625 when no scheduler exists yet.
	 */
	public float getBeatLength() {
		if (scheduler != null) {
			return scheduler.getBeatLength();
		} else {
			return 0.0625f;
		}
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/**
	 * Also resets every playable of the slot so it starts from its beginning.
	 */
	private void markQueued(PlayableComponent component) {
		slotStates.put(component, 2);
		List playables = component.getPlayables();
		for (Iterator it = playables.iterator(); it.hasNext();) {
			Playable playable = (Playable) it.next();
			playable.reset();
		}
	}

	/**
	 * Length of the longest queued loop not in state 4, rounded up, e.g. 3.5 bars gives 4.
	 */
	public int getRequiredBars() {
		float maxBars = 0;
		for (PlayableComponent comp : (Set<PlayableComponent>) this.queuedBars
				.keySet()) {
			if (comp.getBars() > maxBars && comp.isLooped()) {
				if (this.slotStates.get(comp) != null
						&& (Integer) this.slotStates.get(comp) != 4) {
					maxBars = comp.getBars();
				}
			}
		}
		int returnMessage = (int) maxBars;
		if (maxBars != returnMessage) {
			returnMessage = (int) maxBars + 1;
		}
		String message = "returning " + returnMessage;
		return returnMessage;
	}

	/**
	 * Code 1 pauses running playback and remembers doing so; code 0 resumes only a pause made
	 * here; other codes do nothing.
	 */
	@Override
	public void onValueChanged(int newState) {
		if (newState == 1) {
			if (transport.isPaused() || transport.isStopped()) {
				return;
			}
			pausedByCall = true;
			pausePlayback();
		} else {
			if (newState == 0 && pausedByCall && transport.isPaused()) {
				pausedByCall = false;
				if (!initialized) {
					init();
				}
				if (transport.isPaused()) {

					transport.resume();

				}
			}
		}

	}
}
