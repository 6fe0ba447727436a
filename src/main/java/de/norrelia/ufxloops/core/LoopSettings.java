/*
 * Mutable holder of loop parameters, defaulting to offset 0 and two channels.
 */
package de.norrelia.ufxloops.core;

public final class LoopSettings {
	public int barCount;
	public int beatCount;
	public int offset = 0;
	public int channelCount = 2;
	public int repeatCount;
	public int endBar;
	public int startBeat;
}
