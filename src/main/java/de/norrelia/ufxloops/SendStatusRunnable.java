/*
 * Runnable that only sends message 7 to the editor's handler, the same message SampleLoadRunnable
 * sends after probing.
 */
package de.norrelia.ufxloops;

final class SendStatusRunnable implements Runnable {

    final SampleEditActivity activity;

    SendStatusRunnable(final SampleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(7);
    }
}
