package de.norrelia.ufxloops.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norrelia.ufxloops.TestSupport;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.persistence.DatabaseHelper;

import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A WAV, an MP3 and an Ogg file go through the import path of SampleEditActivity and
 * SampleUtils.importSample: SampleLoader.probeFile, then writeTrimmedSample into a Sample.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleImportTest {

    private File dir;

    @Before
    public void makeFolders() throws Exception {
        TestSupport.pinStorage();
        new File(SampleLoader.samplesDirectory).mkdirs();
        dir = Files.createTempDirectory("import").toFile();
    }

    @Test
    public void wavAiffMp3AndOggAreProbedAndDecodedIntoSamples() throws Exception {
        // 0.25 s of stereo 48 kHz written here; tone.mp3 is 0.5 s mono 22.05 kHz (LAME),
        // tone.ogg 0.25 s stereo 44.1 kHz (oggenc)
        File wav = new File(dir, "tone.wav");
        TestSupport.writeWav(wav, 48000, 2, 12000, 0);
        checkImport(wav, "wav", 48000, 2, 0.25f);
        // an AIFF at 22.05 kHz, whose 80-bit rate has another exponent than 44.1 kHz
        File wav22 = new File(dir, "tone22.wav");
        TestSupport.writeWav(wav22, 22050, 1, 11025, 0);
        File aif = new File(dir, "tone.aif");
        AudioSystem.write(AudioSystem.getAudioInputStream(wav22), AudioFileFormat.Type.AIFF, aif);
        checkImport(aif, "aif", 22050, 1, 0.5f);
        // 8-bit AIFF is scaled to 16 bits
        File aif8 = new File(dir, "tone8.aif");
        AudioSystem.write(AudioSystem.getAudioInputStream(new AudioFormat(22050, 8, 1, true, true),
                AudioSystem.getAudioInputStream(wav22)), AudioFileFormat.Type.AIFF, aif8);
        checkImport(aif8, "aif", 22050, 1, 0.5f);
        checkImport(TestSupport.copyAudio("tone.ogg", dir, "tone.ogg"), "ogg", 44100, 2, 0.25f);
        Sample mp3 = checkImport(TestSupport.copyAudio("tone.mp3", dir, "tone.mp3"), "mp3", 22050, 1, -1f);
        // MPEG frames hold 576 samples here and the encoder adds its delay: 0.5 s becomes 22 frames
        float mp3Seconds = mp3.getCachedOriginalPCMData().length / 22050f;
        assertTrue("mp3 length " + mp3Seconds, mp3Seconds >= 0.5f && mp3Seconds < 0.6f);
    }

    @Test
    public void trimmedImportStartsAtTrimStartAndUnsupportedRateIsRefused() throws Exception {
        // 0.5 s silence, then 0.5 s tone; the import keeps 0.5 s to 0.8 s, a chunk of a long file
        File wav = new File(dir, "halfsilent.wav");
        TestSupport.writeWav(wav, 44100, 1, 44100, 22050);
        AudioFileInfo info = SampleLoader.probeFile(wav.getPath());
        Sample sample = new Sample();
        assertEquals(AudioFileInfo.SUCCESS, SampleLoader.writeTrimmedSample(info, 0.5, 0.8, sample, 0, 44100));
        short[] pcm = sample.getCachedOriginalPCMData();
        assertEquals(13230, pcm.length);
        int peak = 0;
        for (int i = 0; i < 200; i++) {
            peak = Math.max(peak, Math.abs(pcm[i]));
        }
        assertTrue("start of the chunk is silent", peak > 8000);

        // 32 kHz is not among the accepted rates (44.1, 48, 22.05, 11.025 kHz): refused with the rate found
        File wav32 = new File(dir, "tone32k.wav");
        TestSupport.writeWav(wav32, 32000, 1, 3200, 0);
        info = SampleLoader.probeFile(wav32.getPath());
        assertEquals(AudioFileInfo.FILE_TYPE_INVALID, info.status);
        assertEquals(32000, info.sampleRate);
    }

    @Test
    public void startFingerprintIsTheSameWhereverTheDecoderChunksEnd() throws Exception {
        // the same tone at the start, and after 1800 silent values, so that its first 256 values
        // run over the end of the second 1024-value chunk
        File tone = new File(dir, "early.wav");
        TestSupport.writeWav(tone, 44100, 1, 4410, 0);
        File silence = new File(dir, "silence.wav");
        TestSupport.writeWav(silence, 44100, 1, 1800, 1800);
        File late = new File(dir, "late.wav");
        AudioInputStream first = AudioSystem.getAudioInputStream(silence);
        AudioSystem.write(new AudioInputStream(new SequenceInputStream(first, AudioSystem.getAudioInputStream(tone)),
                first.getFormat(), 1800 + 4410), AudioFileFormat.Type.WAVE, late);
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        Recording early = SampleUtils.recordingFor(SampleLoader.probeFile(tone.getPath()), helper);
        Recording later = SampleUtils.recordingFor(SampleLoader.probeFile(late.getPath()), helper);
        assertEquals(early.getStartSeq1(), later.getStartSeq1());
        assertEquals(early.getStartSeq2(), later.getStartSeq2());
        assertEquals(early.getStartSeq3(), later.getStartSeq3());
        assertEquals(early.getStartSeq4(), later.getStartSeq4());
    }

    private static Sample checkImport(File file, String format, int rate, int channels, float seconds) throws Exception {
        AudioFileInfo info = SampleLoader.probeFile(file.getPath());
        assertEquals(file.getName(), AudioFileInfo.SUCCESS, info.status);
        assertEquals(format, info.format);
        assertEquals(rate, info.sampleRate);
        assertEquals(channels, info.channels);
        if (seconds > 0) {
            assertEquals(seconds, info.duration, 0.0001f);
        }

        Sample sample = new Sample();
        assertEquals(AudioFileInfo.SUCCESS, SampleLoader.writeTrimmedSample(info, 0.0, 0.0, sample, 0, rate));
        assertEquals(channels, sample.getNumChannels());
        short[] pcm = sample.getCachedOriginalPCMData();
        assertEquals(Math.round(info.duration * rate) * channels, pcm.length);
        // the tone is there, not silence
        int peak = 0;
        for (short value : pcm) {
            peak = Math.max(peak, Math.abs(value));
        }
        assertTrue(file.getName() + " peak " + peak, peak > 8000);
        return sample;
    }

}
