package de.norrelia.ufxloops;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.server.CommunityServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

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
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) field.get(null);
        if (helper != null) {
            helper.close();
        }
        field.set(null, null);
    }

    /**
     * Drops the static singletons (AppSession, DatabaseHelper) of the previous test.
     */
    public static void resetSingletons() throws Exception {
        pinStorage();
        resetDatabase();
        Field field = AppSession.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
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
            files.sorted(java.util.Comparator.reverseOrder()).filter(path -> !path.equals(storage))
                    .forEach(path -> path.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
    }

    /**
     * Starts the community server replacement on 127.0.0.1 and points the session's hosts at it
     * (BaseActivity keeps them). Call after resetSingletons; stop() it when done.
     */
    public static CommunityServer startServer() throws Exception {
        CommunityServer server = CommunityServer.start();
        AppSession.getInstance().tokenProd = server.baseUrl();
        AppSession.getInstance().tokenDev = server.baseUrl();
        return server;
    }

    /**
     * Starts the program as the launcher does: storage mounted, permissions granted, MainActivity
     * created, started and resumed, and its start-up threads finished (messages 0 and 33 handled).
     */
    public static MainActivity startApp() throws Exception {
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
        while (joined || !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            joined = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (Class<? extends Thread> type : types) {
                    if (type.isInstance(thread) && thread.isAlive()) {
                        thread.join(30000);
                        joined = true;
                    }
                }
            }
        }
    }

    /** Writes a 440 Hz mono tone as a 16-bit PCM WAV file. */
    public static void writeWav(java.io.File file, int rate, int frames) throws java.io.IOException {
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + frames * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(frames * 2));
            for (int i = 0; i < frames; i++) {
                out.writeShort(Short.reverseBytes((short) (12000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
    }

    /**
     * The loudest peak of the engine's master mix seen within the given time (Robolectric's
     * AudioTrack drops what is written, so the mix is read where the engine keeps its peaks).
     */
    public static int loudestMix(de.norrelia.ufxloops.core.SlotQueue engine, long millis) throws Exception {
        Field field = de.norrelia.ufxloops.core.SlotQueue.class.getDeclaredField("mixEngine");
        field.setAccessible(true);
        int loudest = 0;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            de.norrelia.ufxloops.core.MixEngine mix = (de.norrelia.ufxloops.core.MixEngine) field.get(engine);
            if (mix != null && mix.getMasterOutput() != null) {
                loudest = Math.max(loudest, Math.max(mix.getMasterOutput().first().first, mix.getMasterOutput().first().second));
            }
        }
        return loudest;
    }
}
