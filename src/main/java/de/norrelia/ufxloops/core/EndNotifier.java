package de.norrelia.ufxloops.core;

/**
 * Delivers the end event to the listener on the handler's thread.
 */
final class EndNotifier implements Runnable {
    final ListenerHandler handler;

    EndNotifier(ListenerHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (handler.listener != null) {
            handler.listener.onEnd();
        }
    }
}
