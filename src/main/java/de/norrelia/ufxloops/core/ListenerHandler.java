/*
 * Android Handler that posts player callbacks as Runnables onto its looper. Each post method
 * returns false and posts nothing once release has cleared the listener; the notifiers check the
 * listener again when they run, so events queued before release are dropped.
 */
package de.norrelia.ufxloops.core;

import android.os.Handler;

/**
 * Handler that forwards listener events to its own thread.
 */
public final class ListenerHandler extends Handler {

    protected PlayerListener listener;

    public ListenerHandler(PlayerListener listener) {
        this.listener = listener;
    }

    public final boolean postEnd() {
        return listener != null ? super.post(new EndNotifier(this)) : false;
    }

    public final boolean postIndex(int index) {
        return listener != null ? super.post(new IndexNotifier(this, index)) : false;
    }

    public final boolean postFinish() {
        return listener != null ? super.post(new FinishNotifier(this)) : false;
    }

    public final void release() {
        listener = null;
    }

    protected String name;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        // A null name is rejected with NullPointerException.
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;
    }
}
