package de.norrelia.ufxloops.core;

/**
 * Listener for events delivered through {@link ListenerHandler}.
 */

public interface PlayerListener {
    /**
     * Called with the index passed to postIndex.
     */
    void onIndex(int index);

    void onEnd();

    void onFinish();
}
