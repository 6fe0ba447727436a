package de.norrelia.ufxloops.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evritix.io.RawFileOutputStream;
import com.evritix.io.VorbisFileOutputStream;
import com.evritix.io.VorbisInfo;

import de.norrelia.ufxloops.bo.Sample;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The native libraries that SampleUtils.loadNativeLibraries loads: mixing, time-stretch and Ogg
 * Vorbis encoding; and the raw stream that a recording is written to before it is encoded.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IntStringPair loaded;

    @Before
    public void loadLibraries() {
        loaded = SampleUtils.loadNativeLibraries(RuntimeEnvironment.getApplication());
    }

    @Test
    public void librariesLoad() {
        assertEquals(loaded.stringValue, 0, loaded.intValue);
    }

    @Test
    public void blocksMixWithGainsLoopWrapAndRingWrap() {
        // a stereo block read from value 4: its last two frames, then the loop restarts at value 2
        short[] stereo = {100, 200, 300, 400, 500, 600, 700, 800};
        int[] temp = {9, 9, 9, 9, 9, 9};
        SampleUtils.transformStereoSample(null, false, stereo, 2, temp, 4, temp.length, 1f, 0f, 1f, 0f, false);
        assertArrayEquals(new int[] {500, 600, 700, 800, 300, 400}, temp);

        // a mono block added on top at volume 2, balanced right by 0.5 (left at half)
        short[] mono = {10, 20, 30};
        SampleUtils.transformMonoSample(null, false, mono, 0, temp, 0, temp.length, 2f, 0.5f, 1f, 0f, true);
        assertArrayEquals(new int[] {510, 620, 720, 840, 330, 460}, temp);

        // the slot's mix into the master buffer at send gain 0.5
        int[] master = {1, 1, 1, 1, 1, 1};
        SampleUtils.mixStereoIntArrays(temp, master, 0.5f);
        assertArrayEquals(new int[] {256, 311, 361, 421, 166, 231}, master);

        // a delay ring read from 6 wraps at its end
        int[] out = new int[4];
        SampleUtils.mixShortIntoInts(new short[] {1, 2, 3, 4, 5, 6, 7, 8}, 6, out, 2f);
        assertArrayEquals(new int[] {14, 16, 2, 4}, out);
    }

    @Test
    public void tempoTwoGivesHalfTheFrames() {
        Sample sample = new Sample();
        sample.setType(2);
        sample.setRate(44100);
        short[] pcm = stereoTone();
        short[] result = SampleUtils.timeStretchWithSoundTouch(sample, pcm, 2, 120, 100, 240, 0);
        assertEquals(22050, result.length / 2, 441);
    }

    @Test
    public void vorbisFileDecodesToSameLengthAndRate() throws Exception {
        File file = folder.newFile("mix.ogg");
        VorbisInfo info = new VorbisInfo();
        info.channels = 2;
        info.sampleRate = 44100;
        short[] pcm = stereoTone();
        VorbisFileOutputStream out = new VorbisFileOutputStream(file.getPath(), info);
        out.write(pcm, 0, pcm.length);
        out.close();

        VorbisDecoder decoder = new VorbisDecoder(file.getPath());
        short[] buffer = new short[4096];
        int values = 0;
        int read;
        while ((read = decoder.processSamples(buffer)) > 0) {
            values += read;
        }
        assertEquals(44100, decoder.getSampleRate());
        assertEquals(2, decoder.getChannels());
        assertEquals(pcm.length, values);
    }

    @Test
    public void rawRecordingOnAFullDiskFailsInsteadOfWaiting() throws Exception {
        // every write to /dev/full fails as on a full disk
        RawFileOutputStream out = new RawFileOutputStream("/dev/full");
        short[] pcm = stereoTone();
        ExecutorService recorder = Executors.newSingleThreadExecutor();
        try {
            recorder.submit(() -> {
                for (int i = 0; i < 100; i++) {
                    out.write(pcm);
                }
            }).get(10, TimeUnit.SECONDS);
            fail("the failed write is reported");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        } finally {
            recorder.shutdownNow();
        }
        out.close();
    }

    /** One second of a 440 Hz tone in stereo at 44.1 kHz. */
    private static short[] stereoTone() {
        short[] pcm = new short[44100 * 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(i / 2 * 2 * Math.PI * 440 / 44100));
        }
        return pcm;
    }
}
