/*
 * Keeps the song position from wall-clock time and tempo in a single shared instance. setBpm must
 * set a non-zero tempo first, since start refuses bpm 0 and the position divides by barMillis.
 * While playing, the position is the milliseconds since startTime, or since pauseTime after a
 * tempo change, divided by barMillis plus pausedBeats, so it counts bars. While paused or stopped
 * it comes from startOffset and extraSteps. Only setBpm is synchronized.
 */
package de.norrelia.ufxloops.core;

public final class TransportClock {
	private static final TransportClock INSTANCE = new TransportClock();

	private boolean running, paused;

	public double bpm;
	public double beatsPerSecond;
	public double beatMillis;
    public double stepMillis;
	public double barMillis;

	private double pausedBeats = 0;

	public int beatsPerBar = 4;
	public int stepsPerBeat = 4;
	/**
	 * Computed once from the initial 4 and 4, giving 1/16 bar per step.
	 */
	public float stepFraction = 1f / (beatsPerBar * stepsPerBeat);

	long startTime;
	// Reference time after a tempo change while running; 0 if unused
	private long pauseTime;

	int lastStep = 0;
    private float startOffset;

    // Steps added to the position while not playing
	private int extraSteps = 0;
	int pendingDelay = 0;

	int stepCounter = 0;

	private TransportClock() {
		// Private singleton
	}

	public static TransportClock getInstance() {
		return INSTANCE;
	}

	public final boolean isPlaying() {
		return running && !paused;
	}

	public final boolean isStopped() {
		return !running;
	}

	public final boolean start(float startOffset) {
		boolean started = false;
		if (isStopped() && bpm != 0) {
			running = true;
			startTime = System.currentTimeMillis();
			pauseTime = 0;
            pausedBeats = 0;
            pendingDelay = 0;
            lastStep = 0;
            started = true;
        }
        if (started) {
            // Moves the start back by the offset in bars; at 120 bpm (2000 ms per bar) an offset
            // of 0.5 moves it 1000 ms earlier.
            startTime = startTime - (long) (barMillis * startOffset);
            this.startOffset = startOffset;
        }
		return started;
	}

    public final float getStartOffset() {
        return startOffset;
    }

    public final void pause() {
		if (!paused && running) {
			// Freezes the current position and drops the tempo-change reference.
			pausedBeats = getBeatPosition();
			pauseTime = 0;
			extraSteps = 0;
			paused = true;
		}
	}

	public final void resume() {
		if (paused) {
			// Elapsed time counts again from now, on top of the frozen position.
			startTime = System.currentTimeMillis();
			paused = false;
		}
	}

	public final void nudgeForward() {
		if (pauseTime != 0) {
			// Shifting the reference 3 ms later pulls the position back by 3 ms.
			pauseTime += 3L;
		} else {
			startTime += 3L;
		}
	}

	public final void stop() {
		running = false;
		paused = false;
        pendingDelay = 0;
        lastStep = 0;
        extraSteps = 0;
        stepCounter = 0;
    }

	public final double getBpm() {
		return bpm;
	}
	/**
	 * While playing (not paused), the position is frozen and the time reset, so playback continues from the
	 * same spot at the new tempo.
	 */
	public final synchronized boolean setBpm(double bpm) {
		if (isPlaying()) {
			// While playing, the position is frozen and timing restarts from now so the next
			// position at the new tempo continues from it.
			pausedBeats = getBeatPosition();
			pauseTime = System.currentTimeMillis();
		}
		boolean changed = false;
		if (this.bpm != bpm) {
			this.bpm = bpm;
			beatsPerSecond = bpm / 60d;
			// Example: 120 bpm gives 500 ms per beat, 125 ms per step and 2000 ms per bar.
			beatMillis = 60d / bpm * 1000d;
			stepMillis = beatMillis / stepsPerBeat;
			barMillis = beatMillis * beatsPerBar;
			changed = true;
		}
		return changed;
	}

	public final double getBeatPosition() {
		double beats;
		if (isPlaying()) {
            if (pauseTime == 0) {
                long delta = System.currentTimeMillis() - startTime;
                beats = (delta / barMillis) + pausedBeats;
            } else {
                long delta = System.currentTimeMillis() - pauseTime;
                beats = (delta / barMillis) + pausedBeats;
            }
		} else {
            // Example: offset 0 and 2 extra steps give 0 + 1/16 + 0.003125 = 0.065625.
            beats = (startOffset + ((extraSteps - 1) * stepFraction) + 0.003125);
		}
		return beats;
	}

	public final void adjustPosition(double beats, int millis) {
		// Shifts the time reference so the position lands on the target plus millis; e.g. target
		// 1.0 from 0.9 at 2000 ms per bar moves the reference 200 ms earlier. The shift is
		// truncated to int.
		double millisOffset = ((beats - getBeatPosition()) * barMillis) + millis;
		if (pauseTime != 0) {
			pauseTime -= (int)millisOffset;
		} else {
			startTime -= (int)millisOffset;
		}
	}

	public final void setPendingDelay(int pendingDelay) {
		this.pendingDelay = pendingDelay;
		if (pendingDelay == 0) {
		// Only clearing through this method syncs lastStep with stepCounter; clearPendingDelay
		// does not.
		lastStep = stepCounter;
		}
	}

	public final void clearPendingDelay() {
		pendingDelay = 0;
	}

	public final long beatsToMillis(double beats, double toBeats) {
		// Example: from 0.5 to 1.0 at 2000 ms per bar gives 1000 ms.
		return (long) ((toBeats - beats) * barMillis);
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void addExtraSteps(int steps) {
		extraSteps += steps;
	}
}
