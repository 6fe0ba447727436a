/*
 * Carries the position and step cursor for the next play event and, when run, passes them to the
 * handler's target if it is still set.
 */
package de.norrelia.ufxloops.core;

final class PlayRunnable implements Runnable {
	final PlaybackHandler owner;
	private double position;
	private StepSequence cursor;
	
	PlayRunnable(PlaybackHandler owner){
		this.owner = owner;
	}
	
	public final void setPosition(double value){
		position = value;
	}
	public final void setCursor(StepSequence value){
		cursor = value;
	}
	
	public final void run(){
		if (owner.target != null){
			owner.target.onPlay(position, cursor);
		}
	}
}
