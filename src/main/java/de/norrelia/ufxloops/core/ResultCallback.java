/*
 * Receives the LoopSettings that ResultHandler delivers on its looper thread.
 */
package de.norrelia.ufxloops.core;

public interface ResultCallback {
	void onResult(LoopSettings settings);
}
