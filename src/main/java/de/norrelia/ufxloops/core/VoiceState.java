/*
 * Holds the playback state of one voice bound to a playable: read position, loop lengths, ranges,
 * volume, pan and direction. seek can wrap the position for looping pattern notes.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Playable;
import de.norrelia.ufxloops.bo.PlayableComponent;

public final class VoiceState {
	Playable playable;
	float position; // current read position, set by seek()
	public float getLength(){
		// A nonzero loopLength overrides baseLength.
		return loopLength != 0 ? loopLength : baseLength;
	}
	boolean disabled; 
	public boolean isEnabled() {
		return !disabled;
	}
	/**
	 * Wraps only when cached PCM data is non-empty and newPos is at or past its length, and the
	 * playable is a PatternNote of pattern type 2 with a nonzero queueIndex. Example: length 1000,
	 * queueIndex 200, newPos 1300 gives 200 + 300 = 500.
	 */
	public void seek(float newPos){
		position = newPos;
		if (playable.getCachedPCMData() != null){
			int end = playable.getCachedPCMData().length;
			if (end != 0 && end <= newPos && playable instanceof PatternNote){
				PatternNote note = (PatternNote) playable;
				// type 2 patterns wrap past the end back to the note's offset
				if ( note.getPattern().getType() == 2 && note.queueIndex != 0){
					while (end <= newPos){
						newPos = note.queueIndex + (newPos - end);
					}
					position = newPos;
					return;
				}
			}
		}
	}

	float loopLength, baseLength, startOffset;
	int loopStart;
	public int[] pitchRange = new int[2];
	public int[] velocityRange = new int[2];
	public float volume = 1;
	public float pan = 1;
	public boolean reversed = false;

	int lastIndex = -1;
	/**
	 * False when no playable is bound; compares the component by identity.
	 */
	public final boolean matchesComponent(PlayableComponent component){
		return playable != null && playable.getPlayableComponent() == component;
	}
}
