package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleLoader;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.ufxmedia.ufxloops.R;

/**
 * The project jobs, reached from the start (Projects on the main screen): new, open, edit, copy,
 * delete, assign and play a sound, export to ZIP and import it back, and the premium and
 * own-project limits of free users.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private MainActivity main;
    private ActivityController<ProjectChooserActivity> controller;
    private ProjectChooserActivity chooser;
    private Intent studio;
    private boolean runStudio;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startApp();
    }

    @Test
    public void createOpenEditCopyAndDeleteAProject() throws Exception {
        openProjects();
        Project song = newProject("Song");
        fill(song);

        // open: the parts load, then the studio opens with the project
        work(() -> shadowOf(chooser.projectsList).performItemClick(0));
        Project opened = assertStudioOpens();
        assertEquals("Song", opened.getName());
        assertEquals(3, opened.getPart(0).getRacksAsList().size());

        // edit: the grid can't be made smaller than the used racks and slots
        contextMenu(0, 0);
        AlertDialog dialog = latest();
        Spinner gridX = dialog.findViewById(R.id.gridx);
        Spinner gridY = dialog.findViewById(R.id.gridy);
        // The smallest choices are the sizes in use: three racks across, slot positions up to 2
        // down.
        assertEquals("3", gridX.getItemAtPosition(0));
        assertEquals("4", gridX.getSelectedItem());
        assertEquals("2", gridY.getItemAtPosition(0));
        gridY.setSelection(0);
        ((EditText) dialog.findViewById(R.id.projectname_edit)).setText("Tune");
        ((EditText) dialog.findViewById(R.id.projectdesc_edit)).setText("first\nsketch");
        ok(dialog);
        Project tune = (Project) chooser.projects.get(0);
        assertEquals("Tune", tune.getName());
        // The line break in the description is stored as a space.
        assertEquals("first sketch", tune.getDescription());
        assertEquals(2, tune.getGridY());
        // the studio drops the rack outside the smaller grid when it opens the project
        work(() -> shadowOf(chooser.projectsList).performItemClick(0));
        runStudio = true;
        assertStudioOpens();
        assertEquals("intro[rack0 slot0@1:kick][rack1 slot1@2:kick]", describe(tune));

        // copy: a new project with the same parts, racks and slots
        contextMenu(0, 1);
        dialog = latest();
        assertEquals("Tune Backup", ((EditText) dialog.findViewById(R.id.projectname_edit)).getText().toString());
        ok(dialog);
        assertEquals(2, chooser.projects.size());
        Project copy = (Project) chooser.projects.get(1);
        assertEquals("Tune Backup", copy.getName());
        // A copy points back to its original through refId.
        assertEquals(tune.getUniqueId(), copy.getRefId());
        assertEquals(describe(tune), describe(copy));

        // text search (name, description), quick search, and the help pages, which wrap around
        ((EditText) chooser.findViewById(R.id.search)).setText("backup");
        chooser.findViewById(R.id.button_search).performClick();
        assertEquals(1, chooser.projectsList.getCount());
        chooser.findViewById(R.id.q1).performClick();
        assertEquals("dance", ((EditText) chooser.findViewById(R.id.search)).getText().toString());
        assertEquals(0, chooser.projectsList.getCount());
        chooser.clearSearch(chooser.findViewById(R.id.button_search));
        assertEquals(2, chooser.projectsList.getCount());
        chooser.onOpenHelp(null);
        chooser.onHelpPrevPage(null);
        // Going back from the first help page wraps around to the last one, help_4.
        assertEquals(main.getString(R.string.projectchooser_help_4), ((TextView) chooser.findViewById(R.id.helpText)).getText().toString());

        // delete the copy: the cascade leaves the original and the library alone
        contextMenu(1, 6);
        ok(latest());
        assertEquals(1, chooser.projects.size());
        assertEquals(1, chooser.appStatus.query(Part.class, null).size());
        assertEquals(2, chooser.appStatus.query(Slot.class, null).size());
        assertEquals(1, chooser.appStatus.query(Sample.class, null).size());
    }

    @Test
    public void aProjectExportedToZipImportsBackIntoASecondProject() throws Exception {
        // Premium is needed for export; the free-user test checks the refusal.
        UserStatusHelper.setUserStatus(main.appStatus, "premium", "true");
        openProjects();
        Project song = newProject("Song");
        File kick = fill(song);

        // assign a sound from the live recordings, then play and stop it
        File recordings = new File(SampleUtils.getAppDataDir(), "uFXloops/liveRecordings");
        recordings.mkdirs();
        File ogg = TestSupport.copyAudio("tone.ogg", recordings, "take1.ogg");
        contextMenu(0, 2);
        pick("take1.ogg", 5);
        assertEquals(ogg.getPath(), chooser.appStatus.queryFirst(Project.class, song.getUniqueId()).getSoundFile());
        // Gives the shadow player a 250 ms sound with no preparation delay for this path, so
        // playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ogg.getPath()), new ShadowMediaPlayer.MediaInfo(250, 0));
        // Builds the row views so getChildAt(0) exists.
        shadowOf(chooser.projectsList).populateItems();
        chooser.projectsList.getChildAt(0).findViewById(R.id.button_play_project).performClick();
        assertEquals(song.getUniqueId(), chooser.playingProject.getUniqueId());
        chooser.playingButton.performClick();
        // Stopping clears the playing button.
        assertNull(chooser.playingButton);

        // export: a signed ZIP with the project, its samples and its .ogg
        contextMenu(0, 3);
        ok(latest());
        File exports = new File(SampleUtils.getExportDir(), "uFXloops/export/projects");
        String[] zips = exports.list();
        assertEquals(1, zips.length);
        assertTrue(zips[0], zips[0].startsWith("Song_") && zips[0].endsWith(".zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(exports, zips[0]))) {
            zip.stream().forEach(entry -> entries.add(entry.getName()));
        }
        for (String name : new String[] { "Song.txt", "parts.txt", "racks.txt", "slots.txt", "samplesinslot.txt",
                "samplesamples.txt", kick.getName(), song.getUniqueId() + ".ogg", "signature.txt" }) {
            // All entries lie in a folder named after the project.
            assertTrue(name + " in " + entries, entries.contains("Song/" + name));
        }

        // import it back under a new name: a second project with the same parts, slots and samples
        importZip(zips[0], "Song", "Song again");
        assertEquals("Import result: OK", ((TextView) latest().findViewById(R.id.importresultheader)).getText().toString());
        assertEquals(2, chooser.projects.size());
        Project again = (Project) chooser.projects.get(1);
        assertEquals("Song again", again.getName());
        assertEquals(song.getUniqueId(), again.getRefId());
        // The import keeps the empty rack2. The edited project in the first test lost it when the
        // studio opened.
        assertEquals("intro[rack0 slot0@1:kick][rack1 slot1@2:kick][rack2]", describe(again));
        assertEquals(describe(chooser.appStatus.queryFirst(Project.class, song.getUniqueId())), describe(again));
        assertEquals(1, chooser.appStatus.query(Sample.class, null).size());

        // on a new install the samples come from the ZIP, and the result lists them by name
        byte[] exported = Files.readAllBytes(new File(exports, zips[0]).toPath());
        // Stands in for a new install: the activity is gone, the singletons are reset and the
        // database is deleted.
        controller.pause().stop().destroy();
        TestSupport.resetSingletons();
        main.deleteDatabase("ufxloops");
        // The reset session has to be pointed at the test server again.
        AppSession.getInstance().tokenProd = server.get().baseUrl();
        AppSession.getInstance().tokenDev = server.get().baseUrl();
        main = TestSupport.startApp();
        exports.mkdirs();
        // The ZIP is written back from the bytes read before the reset.
        Files.write(new File(exports, zips[0]).toPath(), exported);
        openProjects();
        importZip(zips[0], "Song", "Song");
        assertEquals("Copied Sample: kick\n", ((TextView) latest().findViewById(R.id.importresult)).getText().toString());
        // The sample file keeps its 4000 bytes after the import.
        assertEquals(4000, kick.length());
        assertEquals("intro[rack0 slot0@1:kick][rack1 slot1@2:kick][rack2]", describe((Project) chooser.projects.get(0)));

        // an empty ZIP (its end record alone) leaves the folder that it lies in as it was
        Files.write(new File(exports, "Empty_1.zip").toPath(), new byte[] {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        chooser.onImportProject(null);
        pick("Empty_1.zip", 7);
        ok(latest());
        // The exported ZIP next to the empty one is still there.
        assertTrue(new File(exports, zips[0]).exists());
    }

    @Test
    public void freeUsersCantExportAndKeepTheLimitOfOwnProjects() throws Exception {
        openProjects();
        // Six own projects reach the limit for a free user; the seventh is refused below, and the
        // count stays 6.
        for (int i = 1; i <= 6; i++) {
            newProject("Song " + i);
        }
        contextMenu(0, 3);
        assertEquals(main.getString(R.string.export_only_premium_title), shadowOf(latest()).getTitle());
        File exports = new File(SampleUtils.getExportDir(), "uFXloops/export/projects");
        // Nothing was exported: the folder is missing or empty.
        assertTrue(!exports.exists() || exports.list().length == 0);

        chooser.findViewById(R.id.btn_add_project).performClick();
        assertEquals(main.getString(R.string.ownProjectsLimit), shadowOf(latest()).getTitle());
        assertEquals(6, chooser.projects.size());
    }

    /** Projects on the main screen. */
    private void openProjects() throws Exception {
        controller = TestSupport.openProjects(main);
        chooser = controller.get();
    }

    /** New project (4 x 4 grid): saved, and opened in the studio. */
    private Project newProject(String name) throws Exception {
        chooser.findViewById(R.id.btn_add_project).performClick();
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.projectname_edit)).setText(name);
        ok(dialog);
        Project project = assertStudioOpens();
        assertEquals(name, project.getName());
        assertEquals(4, project.getGridX());
        assertEquals(4, project.getGridY());
        // The project is read back from the database, not taken from the session.
        return chooser.appStatus.queryFirst(Project.class, project.getUniqueId());
    }

    /** The studio opens with the project (returned); back from it, the list shows again. */
    private Project assertStudioOpens() throws Exception {
        studio = shadowOf(chooser).getNextStartedActivity();
        assertNotNull(studio);
        assertEquals(SoundBoardActivity.class.getName(), studio.getComponent().getClassName());
        Project project = AppSession.getInstance().project;
        // The chooser is stopped while the studio is in front; its restart and resume run in
        // work() because resuming may start loading threads.
        controller.pause().stop();
        // Once runStudio is set, every later open also runs the studio through its whole
        // lifecycle.
        if (runStudio) {
            Robolectric.buildActivity(SoundBoardActivity.class, studio).setup().pause().stop().destroy();
        }
        work(() -> controller.restart().resume());
        return project;
    }

    /** Import (the help shows the first time), the ZIP picked in the file chooser, the name dialog. */
    private void importZip(String zip, String suggested, String name) throws Exception {
        chooser.onImportProject(null);
        ok(latest());
        pick(zip, 7);
        AlertDialog dialog = latest();
        EditText nameField = dialog.findViewById(R.id.projectname_edit);
        assertEquals(suggested, nameField.getText().toString());
        nameField.setText(name);
        ok(dialog);
    }

    /** Picks the file in the FileChooserActivity that the chooser started, and hands back the result. */
    private void pick(String file, int requestCode) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
        // The request code must match the one the chooser started the file chooser with: 5 for the
        // sound of a project, 7 for an import.
        assertEquals(requestCode, started.requestCode);
        Intent intent = started.intent;
        FileChooserActivity files = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ListView rows = files.getListView();
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.fdrowtext);
            if (text.getText().toString().equals(file)) {
                // Every row whose text equals the name is clicked; if none matches, nothing is
                // picked and Select is still pressed.
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        files.findViewById(R.id.fdButtonSelect).performClick();
        assertTrue(files.isFinishing());
        // The chooser is paused and stopped before the result arrives, as it would be when the
        // file chooser covers it.
        controller.pause().stop();
        shadowOf(chooser).receiveResult(intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        work(() -> controller.restart().resume());
    }

    /** Long-presses the row and picks the entry of its context menu, with the threads that it starts. */
    private void contextMenu(int row, int item) throws Exception {
        work(() -> TestSupport.contextMenu(chooser.projectsList, row, R.array.projectlist_options, item));
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) throws Exception {
        work(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /**
     * Runs the action, then the worker threads it started (new Thread(task)) and what they post: a
     * worker that ends between an idle and the look for threads has left its message waiting.
     */
    private static void work(Runnable action) throws Exception {
        // Threads alive before the action are never joined, so only threads started by the action
        // or by what it posts are waited for.
        Set<Thread> seen = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        boolean joined = true;
        // The loop runs at least once and stops only after a pass that joined no new thread while
        // the main looper is idle; a joined worker may have posted more work or started another
        // thread.
        while (joined || !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            joined = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only plain Thread objects with the default "Thread-" name count, so each new
                // Thread(task) is joined once; named or subclassed threads are not waited for.
                if (seen.add(thread) && thread.getClass() == Thread.class && thread.getName().startsWith("Thread-")) {
                    // Joining waits at most 30 seconds per thread, so a stuck worker does not hang
                    // the test forever.
                    thread.join(30000);
                    joined = true;
                }
            }
        }
    }

    /** What the studio stores: a part with three racks, a slot with the sample "kick" in two of them. */
    private File fill(Project project) throws Exception {
        UnitOfWork uow = new UnitOfWork(chooser.appStatus);
        Sample sample = new Sample();
        sample.setName("kick");
        sample.persist(uow);
        Part part = TestSupport.part(uow, project);
        // Racks 0 to 2. Only racks 0 and 1 get a slot, at rack positions 1 and 2, which holds
        // "kick". Rack 2 stays empty.
        for (int r = 0; r < 3; r++) {
            Rack rack = TestSupport.rack(uow, part);
            rack.setRackNo(r);
            if (r < 2) {
                TestSupport.entry(uow, TestSupport.slot(uow, rack, "slot" + r, r + 1), sample);
            }
        }
        assertTrue(uow.save());
        // The sample file is 4000 zero bytes, written where SampleLoader looks for it; its parent
        // folders are created first.
        File file = new File(SampleLoader.samplesDirectory, sample.getFilename());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4000]);
        }
        return file;
    }

    /** Parts, racks, slots and their samples, as loaded from the database. */
    private String describe(Project stored) {
        Project project = chooser.appStatus.queryFirst(Project.class, stored.getUniqueId());
        SampleUtils.loadProject(project, chooser.appStatus);
        StringBuilder text = new StringBuilder();
        for (Part part : project.getPartsAsList()) {
            text.append(part.getName());
            for (Rack rack : part.getRacksAsList()) {
                text.append("[rack").append(rack.getRackNo());
                for (Slot slot : rack.getSlotsAsList()) {
                    text.append(" ").append(slot.getName()).append("@").append(slot.getRackPos());
                    for (SampleInSlot entry : slot.getSamplesInSlot()) {
                        text.append(":").append(entry.getSample().getName());
                    }
                }
                text.append("]");
            }
        }
        return text.toString();
    }
}
