package de.norrelia.ufxloops;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;
import de.norrelia.ufxloops.server.CommunityServer;
import de.ufxmedia.ufxloops.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared helpers of the tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Closes and drops DatabaseHelper's singleton: it would outlive the test's Application and
     * keep the database of the previous test open.
     */
    public static void resetDatabase() throws Exception {
        // The singleton field is private, so it is reached through reflection.
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) field.get(null);
        if (helper != null) {
            helper.close();
        }
        field.set(null, null);
    }

    /**
     * Drops the static singletons (AppSession, DatabaseHelper) of the previous test, and notes the
     * screens that this test opens, for stopApp. Called again within a test, it first closes them.
     */
    public static void resetSingletons() throws Exception {
        // The same Application means this test already tracks its screens; they are closed instead
        // of being registered a second time.
        if (tracked == RuntimeEnvironment.getApplication()) {
            closeScreens();
        } else {
            tracked = RuntimeEnvironment.getApplication();
            screens.clear();
            tracked.registerActivityLifecycleCallbacks(new ScreenTracker());
        }
        pinStorage();
        resetDatabase();
        Field field = AppSession.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Application tracked;
    /** The screens not destroyed yet, in the order they were created: 1 created, 2 started, 3 resumed. */
    private static final Map<Activity, Integer> screens = new LinkedHashMap<>();

    private static final class ScreenTracker implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle state) {
            screens.put(activity, 1);
        }

        public void onActivityStarted(Activity activity) {
            // screens call their own onStart() to refresh: a resumed one stays resumed
            screens.merge(activity, 2, Math::max);
        }

        public void onActivityResumed(Activity activity) {
            screens.put(activity, 3);
        }

        public void onActivityPaused(Activity activity) {
            screens.put(activity, 2);
        }

        public void onActivityStopped(Activity activity) {
            screens.put(activity, 1);
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        public void onActivityDestroyed(Activity activity) {
            screens.remove(activity);
        }
    }

    /**
     * Ends what a test leaves running, as when the user leaves the app, so that nothing of it reaches
     * the next test: the screens still open are paused, stopped and destroyed, the last first (their
     * own code ends their timers, draw threads and players), the engine stops with the transport
     * clock that every engine shares, and the threads still running the app's code are waited for.
     * Then the server replacement stops.
     */
    public static void stopApp(CommunityServer server) throws Exception {
        try {
            closeScreens();
        } finally {
            // The server stops even when closing the screens throws.
            server.stop();
        }
    }

    private static void closeScreens() throws Exception {
        Instrumentation instrumentation = new Instrumentation();
        List<Map.Entry<Activity, Integer>> open = new ArrayList<>(screens.entrySet());
        // The screens are closed last-created first, as the system would unwind them.
        Collections.reverse(open);
        for (Map.Entry<Activity, Integer> screen : open) {
            // The calls follow the lifecycle order: only resumed screens are paused, only started
            // ones are stopped, and every screen is destroyed.
            if (screen.getValue() == 3) {
                instrumentation.callActivityOnPause(screen.getKey());
            }
            if (screen.getValue() >= 2) {
                instrumentation.callActivityOnStop(screen.getKey());
            }
            instrumentation.callActivityOnDestroy(screen.getKey());
        }
        screens.clear();
        Field field = AppSession.class.getDeclaredField("instance");
        field.setAccessible(true);
        // The session may be null if it was never created in this test.
        if (field.get(null) != null) {
            ((AppSession) field.get(null)).stopEngine();
        }
        // the slot editor's poller outlives its screen after a reset engine: it ends only when the
        // slot stops or leaves the queue
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // requestStop is needed because these pollers do not end with their screen.
            if (thread instanceof PlaybackPollThread) {
                ((PlaybackPollThread) thread).requestStop();
            }
        }
        Thread left = appThread();
        // This waits at most 1000 × 10 ms, which is 10 s, before failing with the remaining
        // thread's stack.
        for (int i = 0; i < 1000 && left != null; i++, left = appThread()) {
            Thread.sleep(10);
        }
        if (left != null) {
            throw new AssertionError(left + " still runs " + java.util.Arrays.toString(left.getStackTrace()));
        }
        // Runs the messages that were posted while the screens shut down.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A thread other than the test's that runs the app's code (the server replacement's aside), or null. */
    private static Thread appThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The test's own thread and the server replacement's threads do not count; the
                // server's threads end in server.stop.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("de.norrelia.ufxloops.")
                        && !frame.getClassName().startsWith("de.norrelia.ufxloops.server.")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    private static java.nio.file.Path storage;

    /**
     * Gives every test the same, emptied external storage: SampleFiles, SampleLoader and Recording
     * fix their folders in statics at first use, while Robolectric makes a new folder per test.
     */
    public static void pinStorage() throws java.io.IOException {
        if (storage == null) {
            storage = java.nio.file.Files.createTempDirectory("ufxloops-storage");
        }
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(storage)) {
            // Reverse order deletes files before the folders that hold them. The storage root
            // itself is kept, because the statics point at it.
            files.sorted(java.util.Comparator.reverseOrder()).filter(path -> !path.equals(storage))
                    .forEach(path -> path.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
    }

    /**
     * Drops the previous test's singletons, starts the community server replacement on 127.0.0.1
     * and points the session's hosts at it (BaseActivity keeps them). stopApp(server) ends it.
     */
    public static CommunityServer startServer() throws Exception {
        resetSingletons();
        CommunityServer server = CommunityServer.start();
        // Both hosts point at the replacement, so requests reach it whichever host is in use.
        AppSession.getInstance().tokenProd = server.baseUrl();
        AppSession.getInstance().tokenDev = server.baseUrl();
        return server;
    }

    /**
     * The server replacement around each test of a class (a JUnit rule): before the test, startServer;
     * after it, stopApp.
     */
    public static final class Server extends ExternalResource {
        private CommunityServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            try {
                // after() cannot throw checked exceptions, so failures are wrapped in an
                // AssertionError.
                stopApp(server);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        public CommunityServer get() {
            return server;
        }
    }

    /**
     * Starts the program as the launcher does: storage mounted, permissions granted, MainActivity
     * created, started and resumed, and its start-up threads finished (messages 0 and 33 handled).
     */
    public static MainActivity startApp() throws Exception {
        // The storage state and permissions are set before setup, because MainActivity checks them
        // as it starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishThreads(VersionCheckThread.class, ServerSyncThread.class, ErrorUploadThread.class, ContentRequestThread.class);
        return activity;
    }

    /**
     * Joins every running thread of the given classes and idles the main looper, until no such
     * thread runs and no message waits (a handled message may start the next thread).
     */
    @SafeVarargs
    public static void finishThreads(Class<? extends Thread>... types) throws InterruptedException {
        boolean joined = true;
        // The loop repeats while a thread was joined or a message waits, because handling a
        // message may start another thread of the listed kinds.
        while (joined || !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            joined = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (Class<? extends Thread> type : types) {
                    if (type.isInstance(thread) && thread.isAlive()) {
                        // Each join is limited to 30 s, so a hung thread cannot hold the test
                        // forever.
                        thread.join(30000);
                        joined = true;
                    }
                }
            }
        }
    }

    /** Idles the main looper while the worker threads go on, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This waits at most 400 × 25 ms, which is 10 s. The final idle and assert let the last
        // state decide the result.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** A wifi connection, which the community screens ask for. */
    public static void wifiOn(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** From the started main screen: wifi on, the account prompt's "yes", the community screen and its silent login. */
    public static CommunityActivity openCommunity(MainActivity main) throws Exception {
        wifiOn(main);
        // The latest alert dialog is expected to be the account prompt that the main screen shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        finishThreads(AccountInfoThread.class);
        return community;
    }

    /** Projects on the main screen. */
    public static ActivityController<ProjectChooserActivity> openProjects(MainActivity main) {
        main.findViewById(R.id.button_projects).performClick();
        ActivityController<ProjectChooserActivity> projects = Robolectric.buildActivity(ProjectChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return projects;
    }

    /** Projects, then a tap on the project's row: LoadPartTask loads it and the studio opens. */
    public static ActivityController<SoundBoardActivity> openStudio(MainActivity main, int row) throws Exception {
        ProjectChooserActivity projects = openProjects(main).get();
        // LoadPartTask loads the project off the main thread, so the studio's intent appears only
        // later.
        shadowOf(projects.projectsList).performItemClick(row);
        waitFor(() -> shadowOf(projects).peekNextStartedActivity() != null);
        ActivityController<SoundBoardActivity> studio = Robolectric.buildActivity(SoundBoardActivity.class,
                shadowOf(projects).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return studio;
    }

    /** A long press on the list's row, then its context menu's entry of that index in the options array. */
    public static void contextMenu(ListView list, int row, int options, int item) {
        // populateItems creates the list's child views; without it getChildAt would return null.
        shadowOf(list).populateItems();
        list.showContextMenuForChild(list.getChildAt(row));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(items).populateItems();
        String title = list.getResources().getStringArray(options)[item];
        for (int i = 0; i < items.getCount(); i++) {
            // The entry is found by its title and not by position, because the dialog's list order
            // is not assumed to match the array.
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** A touch event of the action at x, y, handed to the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state. recycle returns the event to
        // its pool afterwards.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    // What the studio stores, through the bo save methods; the caller saves the unit of work.

    /** A project with a 4 x 4 grid. */
    public static Project project(UnitOfWork uow, String name) {
        Project project = new Project();
        project.setName(name);
        project.setGridX(4);
        project.setGridY(4);
        project.write(uow);
        return project;
    }

    /** The project's part "intro" at 120 BPM. */
    public static Part part(UnitOfWork uow, Project project) {
        Part part = new Part();
        part.setName("intro");
        part.setBpm(120);
        part.setProject(project);
        part.save(uow);
        return part;
    }

    /** A rack of the part. */
    public static Rack rack(UnitOfWork uow, Part part) {
        Rack rack = new Rack();
        rack.setPart(part);
        rack.write(uow);
        return rack;
    }

    /** A slot of one bar at the rack's position. */
    public static Slot slot(UnitOfWork uow, Rack rack, String name, int rackPos) {
        Slot slot = new Slot();
        slot.setName(name);
        slot.setBars(1);
        slot.setRackPos(rackPos);
        slot.setRack(rack);
        slot.save(uow);
        return slot;
    }

    /** The sample in the slot, played for one bar at full volume. */
    public static SampleInSlot entry(UnitOfWork uow, Slot slot, Sample sample) {
        SampleInSlot entry = new SampleInSlot();
        entry.setSlot(slot);
        entry.setSample(sample);
        entry.setVolume(1f);
        entry.setLoopBars(1f);
        entry.setPlayBars(1f);
        entry.registerReferences(uow);
        return entry;
    }

    /** A 440 Hz tone of the given frames, written as a 44.1 kHz WAV and imported as the app imports a file. */
    public static Sample importTone(DatabaseHelper helper, String name, int key, int frames) throws Exception {
        java.io.File wav = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".wav");
        writeWav(wav, 44100, 1, frames, 0);
        Sample sample = SampleUtils.importSample(helper, key, name, wav, 44100, 0);
        assertNotNull(sample.getUniqueId());
        return sample;
    }

    /** Writes a 440 Hz tone (about -8.7 dBFS) as a 16-bit PCM WAV file, after silentFrames of silence. */
    public static void writeWav(java.io.File file, int rate, int channels, int frames, int silentFrames) throws java.io.IOException {
        // 16-bit samples take 2 bytes each: 88200 mono frames give 176400 data bytes, and the RIFF
        // size is 36 + 176400 = 176436.
        int dataBytes = frames * channels * 2;
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataBytes));
            out.writeBytes("WAVEfmt ");
            // 16 is the size of the fmt chunk, and format 1 means PCM.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            // The byte rate and block align for 44100 Hz mono are 88200 and 2.
            out.writeInt(Integer.reverseBytes(rate * channels * 2));
            out.writeShort(Short.reverseBytes((short) (channels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataBytes));
            for (int i = 0; i < frames; i++) {
                // 12000 / 32767 ≈ 0.366, which is about -8.7 dBFS.
                short value = i < silentFrames ? 0 : (short) (12000 * Math.sin(2 * Math.PI * 440 * i / rate));
                for (int c = 0; c < channels; c++) {
                    out.writeShort(Short.reverseBytes(value));
                }
            }
        }
    }

    /** Copies the test audio file src/test/resources/audio/<name> into the folder, under the given name. */
    public static java.io.File copyAudio(String name, java.io.File dir, String target) throws java.io.IOException {
        java.io.File file = new java.io.File(dir, target);
        try (java.io.InputStream in = TestSupport.class.getResourceAsStream("/audio/" + name)) {
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** An instrument of the type with a sample note at each key: a 440 Hz tone imported from a WAV made here. */
    public static MultiSample instrument(DatabaseHelper db, int type, String name, int... keys) throws Exception {
        // All notes share one 22050-frame sample, which is 0.5 s at 44100 Hz, imported under the
        // first key.
        Sample sample = importTone(db, name, keys[0], 22050);
        UnitOfWork uow = new UnitOfWork(db);
        MultiSample instrument = new MultiSample();
        instrument.setName(name);
        instrument.setType(type);
        instrument.save(uow);
        for (int key : keys) {
            SampleNote note = new SampleNote();
            note.setNoteKey(key);
            // Type 2 lets every note span keys 0 to 127; any other type limits each note to its
            // own key.
            note.setKeyFrom(type == 2 ? 0 : key);
            note.setKeyTo(type == 2 ? 127 : key);
            note.setVolume(1f);
            note.setSample(sample);
            note.setMultiSample(instrument);
            note.save(uow);
        }
        assertTrue(uow.save());
        return instrument;
    }

    /** A stored template of the instrument's type, a quarter-bar note at each key, a quarter bar apart from bar 0 (a single one at a quarter). */
    public static Pattern template(DatabaseHelper db, MultiSample instrument, String name, int bars, int... keys) {
        UnitOfWork uow = new UnitOfWork(db);
        Pattern pattern = new Pattern();
        pattern.setName(name);
        pattern.setType(instrument.getType());
        pattern.setBars(bars);
        pattern.setQuantize(16);
        pattern.setTemplate(true);
        pattern.setDefaultMultiSample(instrument);
        pattern.persist(uow);
        for (int i = 0; i < keys.length; i++) {
            PatternNote note = new PatternNote();
            note.setNoteKey(keys[i]);
            // For keys {60, 64, 67} the notes start at bars 0, 0.25 and 0.5; a single key starts
            // at 0.25.
            note.setStartBar(keys.length == 1 ? 0.25f : 0.25f * i);
            note.setNoteLengthBars(0.25f);
            note.setVelocity(0.7f);
            pattern.addNote(note);
            uow.markChanged(note);
            uow.addLink(new RelationLink(pattern, note, "R_pattern_patternNote"));
        }
        assertTrue(uow.save());
        return pattern;
    }

    /**
     * The loudest peak of the engine's master mix seen within the given time (Robolectric's
     * AudioTrack drops what is written, so the mix is read where the engine keeps its peaks).
     */
    public static int loudestMix(de.norrelia.ufxloops.core.SlotQueue engine, long millis) throws Exception {
        // mixEngine is private and may be replaced or null, so it is read again on each pass.
        Field field = de.norrelia.ufxloops.core.SlotQueue.class.getDeclaredField("mixEngine");
        field.setAccessible(true);
        int loudest = 0;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            de.norrelia.ufxloops.core.MixEngine mix = (de.norrelia.ufxloops.core.MixEngine) field.get(engine);
            if (mix != null && mix.getMasterOutput() != null) {
                // The larger of the two values in the master output's first pair is kept.
                loudest = Math.max(loudest, Math.max(mix.getMasterOutput().first().first, mix.getMasterOutput().first().second));
            }
        }
        return loudest;
    }
}
