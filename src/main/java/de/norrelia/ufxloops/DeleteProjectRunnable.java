/*
 * Deletes whichever project AppSession holds as current at the moment the thread runs, then sends
 * message 1 to the chooser's handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AppSession;

final class DeleteProjectRunnable implements Runnable {
    final DeleteProjectConfirmListener owner;

    DeleteProjectRunnable(DeleteProjectConfirmListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ProjectChooserActivity.deleteProject(owner.activity, AppSession.getInstance().project);
        owner.activity.handler.sendEmptyMessage(1);
    }
}
