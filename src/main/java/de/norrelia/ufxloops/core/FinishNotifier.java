package de.norrelia.ufxloops.core;

/**
 * Delivers the finish event to the listener on the handler's thread.
 */
final class FinishNotifier implements Runnable {
    final ListenerHandler handler;

    FinishNotifier(ListenerHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (handler.listener != null) {
            handler.listener.onFinish();
        }
    }
}
