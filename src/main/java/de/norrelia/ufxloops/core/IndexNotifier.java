package de.norrelia.ufxloops.core;

/**
 * Delivers the index event to the listener on the handler's thread.
 */
final class IndexNotifier implements Runnable {
    final ListenerHandler handler;
    private final int index;

    IndexNotifier(ListenerHandler handler, int index) {
        this.handler = handler;
        this.index = index;
    }

    @Override
    public final void run() {
        if (handler.listener != null) {
            handler.listener.onIndex(index);
        }
    }
}
