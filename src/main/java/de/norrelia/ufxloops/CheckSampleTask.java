/*
 * Background job started by the name dialog. It imports a project using the entered name, the
 * dialog's stored string and the checkbox state, with the other flags fixed, then stores the
 * resulting LoopPackInfo on the activity and posts message 15 to the activity's handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.export.LoopPackInfo;
import de.norrelia.ufxloops.export.ProjectExporter;

final class CheckSampleTask implements Runnable {

    private final String name;
    private final String folder;
    private final boolean checked;
    final NameDialogListener parent;

    CheckSampleTask(NameDialogListener parent, String name, String folder, boolean checked) {
        this.parent = parent;
        this.name = name;
        this.folder = folder;
        this.checked = checked;
    }

    @Override
    public final void run() {
        LoopPackInfo looppackinfo = ProjectExporter.importProject(false, false, name, folder, checked, true, false, parent.activity.appStatus);
        parent.activity.importResult = looppackinfo;
        // importResult is written before the message is sent, so it is already set when the
        // handler reacts to message 15.
        parent.activity.handler.sendEmptyMessage(15);
    }
}
