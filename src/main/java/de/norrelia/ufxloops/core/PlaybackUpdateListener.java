/*
 * Callback receiving playback progress together with the playing and looping flags.
 */
package de.norrelia.ufxloops.core;

public interface PlaybackUpdateListener {

    void onUpdate(float progress, boolean playing, boolean looping);
}
