package de.norrelia.ufxloops.export;

import com.evritix.io.AudioOutputStream;
import com.evritix.io.VorbisFileOutputStream;
import com.evritix.io.VorbisInfo;

import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.AudioFileInfo;
import de.norrelia.ufxloops.core.SampleLoader;
import de.norrelia.ufxloops.core.SampleUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Keeps the pcm data as shorts.
 */
public final class SampleFiles {
    /**
     * Samples Subdirectory.
     */
    public static final String samplesDirectory;

    static {
        // The path is fixed once, when the class is initialised. Later changes to the app data
        // directory are not picked up.
        String appDataDir = SampleUtils.getAppDataDir().toString() + "/";
        AppSession.getInstance();
        samplesDirectory = appDataDir + "uFXloops/internal/samples";
    }

    /**
     * Lädt die PCM-Daten.
     * @param sample Sample.
     * @return PCM - Daten
     */
    public static short[] loadPcm(Sample sample) {
        short[] result = null;
        File file;

        // For the filename "mmj", the PCM is decoded from the recording's source file and not from
        // the samples directory.
        if ("mmj".equals(sample.getFilename())) {
            if (sample.getRecording() != null) {
                String name = sample.getRecording().getSourceFileName();
                AudioFileInfo info = SampleLoader.probeFile(name);
                // Only a probe status of 0 followed by a read result of 0 counts as success.
                if (info.status == 0) {
                    try {
                        if (SampleLoader.readIntoSample(info, sample) == 0) {
                            result = sample.getCachedOriginalPCMData();
                            // The PCM is taken from the sample's cache, and that cache is then
                            // cleared on the sample.
                            sample.clearPcmCache();
                        }
                    } catch (Exception ex) {
                            // Ignore
                    }
                }
            }

            // Any failure here gives an empty array rather than null.
            if (result == null) {
                result = new short[0];
            }
        } else {
            // A readable .raw2 file is decoded as Vorbis and returned, even when the result is
            // empty. Otherwise the code falls through to the uncompressed .raw file.
            if (sample.getFilename() != null && sample.getFilename().endsWith(".raw2")) {
                // probing again to load PCM data
                file = new File(samplesDirectory + "/" + sample.getFilename());

                if (file.exists() && file.canRead() && !file.isDirectory()) {

                    AudioFileInfo info = SampleLoader.probeFile(file.getPath());

                    if (info.status == 0) {
                        try {
                            if (SampleLoader.readVorbisIntoSample(info, sample) == 0) {
                                result = sample.getCachedOriginalPCMData();
                                sample.clearPcmCache();

                            }
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }
                    if (result == null) {
                        result = new short[0];
                    }
                    return result;
                }
            }

            // Filename for raw file (also used if no readable raw2 file exists)
            String raw_filename = ((sample.getUniqueId() == null || sample.getFilename().startsWith("~temp")))
                    ? sample.getFilename()
                    : sample.getUniqueId() + ".raw";

            // A sample without a unique id, or one whose name starts with "~temp", uses its own
            // filename. Every other sample uses its unique id plus ".raw".
            file = new File(samplesDirectory + "/" + raw_filename);

            if (file.exists() && file.canRead() && !file.isDirectory()) {
                try {
                    byte[] buffer;
                    int read;
                    // Two bytes make one short, and an odd trailing byte is ignored. Example: 1001
                    // bytes give 500 shorts.
                    int numShorts = (int) file.length() / 2;
                    DataInputStream in = 
                        new DataInputStream(new FileInputStream(file));

                    // For stereo, an odd short count is reduced by one so that only whole frames
                    // remain. Example: 501 shorts become 500.
                    if (sample.getNumChannels() == 2 && numShorts % 2 != 0) {
                        String error = "Severe Problem for Sample " + sample.getName()
                               + " detected. uneven samples for stereo!";
                        numShorts--;
                    }

                    result = new short[numShorts];
                    buffer = new byte[result.length * 2];
                    read = in.read(buffer);
                    // The bytes are decoded big-endian, which matches what PcmWriterThread writes.
                    ByteBuffer.wrap(buffer).asShortBuffer().get(result);
                    read /= 2;
                    in.close();

                } catch (IOException ex) {
                    // Fehler -> leeres Array zurückgeben
                    result = new short[0];
                }
            } else {
                result = new short[0];
            }
        }

        return result;
    }

    /**
     * Tests, whether the sample file is present in the file system.
     * @param sample Sample to check.
     * @return <b>true</b>, when the file is present. In addition it is readable.
     */
    public static boolean hasFile(Sample sample) {
        // Checks the stored filename as it is, with no .raw fallback. An empty file counts as
        // absent.
        File file = new File(samplesDirectory + "/" + sample.getFilename());
        boolean result = file.exists();

        if (result) {
            result = file.canRead() && !file.isDirectory() && file.length() > 0;
        }

        return result;
    }

    /**
     * Savet ein Sample in seinem Target File
     * @param sample Sample.
     * @param shorts PCM-Daten als Array von short.
     * @param synchronous <b>false</b>, um auf das Ende des Schreibens zu warten;
     * bei <b>true</b> wird nicht gewartet.
     * @return <b>true</b>, if file has been saved successfully.
     */
    public static boolean savePcm(Sample sample, short[] shorts, boolean synchronous) {
        boolean result = false;

        // Save if we know sample unique id !
        if (sample.getUniqueId() == null) {
            return false;
        }

        File file = new File(samplesDirectory, sample.getFilename());

        // Stereo data with an odd number of shorts is refused before any file is created.
        if (sample.getNumChannels() == 2 && shorts.length % 2 != 0) {
            return false;
        }

        try {
            Thread thread;

            // The suffix decides the format. .raw2 and its work name .raw2~tmp get Vorbis at
            // quality 0.7; any other name gets raw big-endian PCM.
            if (file.getName().endsWith(".raw2") || file.getName().endsWith(".raw2~tmp")) {
                VorbisInfo vInfo = new VorbisInfo();
                vInfo.channels = sample.getNumChannels();
                vInfo.quality = 0.7f;
                vInfo.sampleRate = sample.getRate();

                final AudioOutputStream stream =
                    new VorbisFileOutputStream(file.getPath(), vInfo);

                thread = new VorbisWriterThread(stream, shorts);

            } else {
                FileOutputStream stream = new FileOutputStream(file);
                thread = new PcmWriterThread(stream, shorts);
            }

            thread.start();

            // The writer thread closes its own stream. When synchronous is false, this polls every
            // 100 ms until the thread ends, and interrupts are swallowed.
            if (!synchronous) {
                while (thread.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) { /* ignore */ }
                }
            }

            // Write errors are caught inside the writer thread, so only failures up to the thread
            // start lead to false.
            result = true;
        } catch (Exception e) {
            // Fehler -> false zurückgeben
            result = false;
        }

        return result;
    }

    /**
     * Löscht eine Sample-Datei.
     * @param sample Sample.
     * @return <b>true</b>, if the file is successfully deleted, otherwise <b>false</b>.
     */
    public static boolean deleteFile(Sample sample) {
        // A sample without an id never has its file deleted.
        if (sample.getId() == null) {
            return false;
        }
        boolean result = false;
        File file = new File(samplesDirectory, sample.getFilename());

        // LÖSCHEN
        if (file.canWrite()) {
            file.delete();
            result = true;

        } else if (file.getName().endsWith(".raw2")) {
            // If we could not delete the vorbis file, try to delete the raw file
            String namePCM = file.getName().substring(0, file.getName().length() - 5) + ".raw";
            File filePCM = new File(file.getParent(), namePCM);
            if (filePCM.canWrite()) {
                filePCM.delete();
                result = true;
            }
        }


        return result;
    }

    /**
     * Erzeugt die Raw2-Variante der Datei.
     * @param raw2 File, die nun im Vorbis vorhanden sein soll.
     * @param sample Sample.
     * @return true bei Erfolg
     */
    public static boolean createRaw2Copy(File raw2, Sample sample) {

        // raw2 names the existing .raw file. Appending "2" gives the target name, so "x.raw" leads
        // to "x.raw2" and the work file "x.raw2~tmp".
        final boolean result = true;

        try {
            File file2 = new File(raw2.getParent(), raw2.getName() + "2");

            // raw2 File already exists.
            if (file2.exists()) {
                return result;
            }

            File raw2tmp = new File(raw2.getParent(), raw2.getName() + "2~tmp");
            if (raw2tmp.exists()) {
                // A leftover work file is removed first, so that a successful rename only ever
                // moves freshly written data.
                raw2tmp.delete();
            }

            short[] pcm = sample.getPCMData();
            if (pcm.length > 0) {
                sample.markTemporary();
                // false makes savePcm wait for the writer, so the work file can be checked
                // directly afterwards.
                savePcm(sample, pcm, false);
                sample.unmarkTemporary();

                if (raw2tmp.exists()) {
                    // Writing under a work name and then renaming means the .raw2 name appears
                    // only once the file is complete.
                    raw2tmp.renameTo(file2);
                }

                if (file2.exists()) {
                    return result;
                }
            }

        } catch (Exception ex) {
            // Problems ignored.
        }

        return false;
    }

    /**
     * Erzeugt eine Raw Datei für das Sample.
     * @param sample Sample.
     * @param tmpDirectory Directory, in dem die Datei grschrieben werden soll. Muss
     * vorhanden und beschreibbar sein.
     * @param pcm PCM Daten.
     */
    public static void writeRawFile(
            Sample sample,
            File tmpDirectory,
            short[] pcm) {

        // Recording-backed samples and samples without a unique id get no raw file.
        if ("mmj".equals(sample.getFilename()) || sample.getUniqueId() == null) {
            return;
        }

        File fileTo = new File(
                tmpDirectory,
                sample.getUniqueId() + ".raw");
        try {
            FileOutputStream fileOut = new FileOutputStream(fileTo);

            Thread thread = new PcmWriterThread(fileOut, pcm);
            thread.start();

            // Polls every 20 ms until the writer finishes. The writer thread closes fileOut.
            while (thread.isAlive()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) { /* ignore */ }
            }
        } catch (Exception ex) {
            // Problems ignored.
        }
    }
}
