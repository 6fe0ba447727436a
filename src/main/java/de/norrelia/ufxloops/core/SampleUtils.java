/*
 * Static helpers for building projects out of audio samples. They mix and filter interleaved
 * 16-bit PCM buffers, resample and time-stretch sample data with SoundTouch, find and crossfade
 * loop points, load and import project and sample objects through DatabaseHelper and UnitOfWork,
 * hash sample identifiers, load the native audio libraries and format knob values for UI labels.
 * Much of the mixing and filtering goes through one lazily created PCMMixer held in a static
 * field; its native methods need the libraries that loadNativeLibraries loads and test-calls.
 * Loading a project walks parts, racks, slots and samples in slot in a fixed order, shares
 * MultiSample instances through a session-wide list, and then matches each pattern note to a
 * sample note through findSampleNoteForPattern, which caches its answer on the note. Stereo data
 * is interleaved left/right throughout, so indices, loop points and lengths are kept even or odd
 * to stay on frame boundaries.
 */
package de.norrelia.ufxloops.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.bo.Category;
import de.norrelia.ufxloops.bo.ListAware;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PartVariant;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class SampleUtils {

    /**
     * Shared formatter that renders only the four-digit year of a date; one instance serves every
     * caller of this class.
     */
    public static DateFormat yearFormat = new SimpleDateFormat("yyyy");

    /**
     * Casts every element to ListAware and returns a new list of their toMap() results in the same
     * order. An empty input gives an empty list, and an element of another type throws
     * ClassCastException inside the loop.
     */
    public static List collectListValues(List liste) {
        List result = new ArrayList();
        for (ListAware idAware : (List<ListAware>) liste) {
            result.add(idAware.toMap());
        }
        return result;
    }

    /**
     * Keeps the head and tail of text joined by "...". For length 20 and a 30-character text that
     * is 20/2-3 = 7 head characters, then "...", then the last 10, giving 20 characters. Null, or
     * text no longer than length, is returned as is. length must be at least 6, or the head bound
     * turns negative and substring throws.
     */
    public static String abbreviateMiddle(String text, int length) {
        if (text != null && text.length() > length) {
            String result = text.substring(0, (length / 2) - 3) + "...";
            result += text.substring((text.length() - (length / 2)), text.length());
            return result;
        }
        return text;
    }

    /**
     * Upper-cases only the first character and leaves the rest untouched. text must be non-null
     * and non-empty, because charAt(0) throws on an empty buffer.
     */
    public static String capitalize(String text) {
        StringBuffer result = new StringBuffer(text);
        result.setCharAt(0, Character.toUpperCase(result.charAt(0)));
        return result.toString();
    }

    /**
     * Mirror of capitalize with the same precondition: only the first character is lower-cased.
     */
    public static String uncapitalize(String text) {
        StringBuffer result = new StringBuffer(text);
        result.setCharAt(0, Character.toLowerCase(result.charAt(0)));
        return result.toString();
    }


    /**
     * Null becomes the empty string, a String is returned unchanged, and any other object yields
     * its toString().
     */
    public static String toStringOrEmpty(Object obj) {
        if (obj instanceof String && obj != null) {
            return (String) obj;
        } else if (obj == null) {
            return "";
        }
        return obj.toString();
    }


    /**
     * Works in one pass over a mutable copy. A '\n' at the current index becomes a space, and then
     * any '\r' characters at that same index are deleted so the next character shifts in. For
     * example, "a\n\rb" gives "a b".
     */
    public static String stripLineBreaks(String input) {
        StringBuffer tempStr = new StringBuffer(input);
        for (int i = 0; i < tempStr.length(); i++) {
            if (tempStr.charAt(i) == '\n')
                tempStr.setCharAt(i, ' ');

            // Deleting shortens the buffer, so the bound is rechecked on every pass, and the index
            // does not move past characters that shifted into place.
            while (i < tempStr.length() && tempStr.charAt(i) == '\r')
                tempStr.deleteCharAt(i);
        }

        return tempStr.toString();
    }

    /**
     * One PCMMixer shared by every native helper in this class; it is created on first use by
     * ensureMixer, not when the class loads.
     */
    private static PCMMixer mixer;

    /**
     * Every method that calls the mixer runs this first, so callers never have to create the mixer
     * themselves.
     */
    private static void ensureMixer() {
        if (mixer == null) {
            mixer = new PCMMixer();
        }
    }

    /**
     * Returns false and leaves both arrays alone when either array is null or volumeA is exactly
     * 0. Otherwise it passes a, start offset 0, b and volumeA to the native mixer and returns
     * true.
     */
    public static boolean mixStereoIntArrays(int[] a, int[] b, float volumeA) {
        if (a == null || b == null || volumeA == 0) {
            return false;
        }
        ensureMixer();
        mixer.addNativeStereoIntArrayToStereoIntArray(a, 0, b, volumeA);
        return true;
    }

    /**
     * Same contract as mixStereoIntArrays, except that the source holds 16-bit values and reading
     * starts at aStart instead of 0.
     */
    public static boolean mixShortIntoInts(short[] a, int aStart, int[] b, float volumeA) {
        if (a == null || b == null || volumeA == 0) {
            return false;
        }
        ensureMixer();
        mixer.addNativeStereoShortArrayToStereoIntArray(a, aStart, b, volumeA);
        return true;
    }

    /**
     * Hands the effect mix of stereoInts and stereoShorts to native code after a Java-side range
     * check. If the check fails, nothing happens and no error is reported.
     */
    public static void addFxToStereoShorts(int[] stereoInts, short[] stereoShorts, int fxBufferIdx, int fxBufferLen,
                                           int stereoIdx, int stereoLen,
                                           float fxAmount, float fxFeedback, float volumeStereo,
                                           float balance, boolean swapChannels, boolean reverseFx) {
        // Every index must be non-negative and every offset plus stereoLen must fit its array.
        // With stereoInts of length 1024 and stereoLen 512, fxBufferIdx may be at most 512.
        // fxBufferLen is tested like an offset into stereoShorts.
        if (fxBufferIdx >= 0 && fxBufferLen >= 0 && stereoIdx >= 0 &&
                fxBufferIdx + stereoLen <= stereoInts.length &&
                fxBufferLen + stereoLen <= stereoShorts.length &&
                stereoIdx + stereoLen <= stereoShorts.length) {
            ensureMixer();
            // The native signature takes ints, so both booleans become 1 or 0.
            int swapFlag = swapChannels ? 1 : 0;
            int reverseFlag = reverseFx ? 1 : 0;
            mixer.addNativeFxIntArrayToStereoShortArray(stereoInts, stereoShorts, fxBufferIdx, fxBufferLen,
                    stereoIdx, stereoLen, fxAmount, fxFeedback, volumeStereo, balance, swapFlag, reverseFlag);
        }
    }

    /**
     * Mixes srcData into targetData with a delay that is modulated per block of 512 values by the
     * sinusTable. The left channel is processed first, then the right channel; the feedback is
     * read from targetData.
     */
    public static void applyModulatedDelay(int[] srcData, short[] targetData, int srcIdx, int dstIdx, float wetL,
                                           float wetR, float feedbackL, float feedbackR, int depth, float lfoIdx,
                                           float lfoRange, float[] sinusTable) {
        // A negative start index ends the call without touching targetData.
        if (srcIdx < 0 || dstIdx < 0) {
            return;
        }

        // All of srcData is read, starting at index 0. srcIdx only sets where feedback is read in
        // targetData, and targetData is treated as a ring of dstDataEnd values.
        int srcDataEnd = srcData.length;
        int dstDataEnd = targetData.length;

        // The initial delay is the table value at lfoIdx times depth, nudged up to an even count
        // so that left values stay on even indices. Depth 100 and a table value of 0.37 give 37,
        // which becomes 38. lfoIdx must be a valid table index.
        int delaySamples = (int) (depth * sinusTable[(int) lfoIdx]);
        if (delaySamples % 2 != 0) {
            delaySamples++;
        }
        // Writing starts delaySamples values after dstIdx; the wrap inside the loop brings the
        // position back into targetData.
        int delayedDstIdx = dstIdx + delaySamples;

        // left channel
        if (wetL > 0) {
            int readIdx = 0;
            int blockStart = 0;
            // Work runs in blocks of 512 interleaved values, and the last block is cut at the end
            // of srcData.
            int blockEnd = (512 > srcDataEnd ? srcDataEnd : 512);
            int feedbackIdx = srcIdx;
            int writeIdx = delayedDstIdx;

            while (blockStart < srcDataEnd) {
                // LFO position for the end of the block: the share of srcData covered so far times
                // lfoRange, plus lfoIdx, wrapped to 360 entries. With blockEnd 512, srcDataEnd
                // 2048, lfoRange 90 and lfoIdx 10, that is 0.25 * 90 + 10 = 32.5, so entry 32. The
                // table therefore needs at least 360 entries.
                int currIndexShift = (int) (sinusTable[(int) ((float) blockEnd / srcDataEnd * lfoRange + lfoIdx) % 360] * depth);
                if (currIndexShift % 2 != 0) {
                    currIndexShift++;
                }
                // Change in delay, counted in values, that has to be spread over this block,
                // measured against the delay the previous block ended on.
                int accumIndexShift = currIndexShift - delaySamples;

                // Spreads that change evenly: the block length is divided by the number of stereo
                // frames to move plus one, and the result is made even. A 512-value block with a
                // shift of 8 gives 512 / 5 = 102, so one adjustment every 102 values until the
                // shift is used up.
                int accStep = (blockEnd - blockStart) / (Math.abs(accumIndexShift) / 2 + 1);
                if (accStep % 2 != 0) {
                    accStep--;
                }

                // Counts the values handled in this block in steps of 2, so checkSum % accStep
                // reaches zero exactly at the adjustment points.
                int checkSum = 0;
                for (int i = blockStart; i < blockEnd; i += 2) {
                    checkSum += 2;
                    // targetData is a ring: the write and feedback positions each wrap back by one
                    // buffer length.
                    if (writeIdx >= dstDataEnd) {
                        writeIdx -= dstDataEnd;
                    }
                    if (feedbackIdx >= dstDataEnd) {
                        feedbackIdx -= dstDataEnd;
                    }

                    // An adjustment happens only when a step is due and shift remains. A positive
                    // shift writes the same source frame twice and advances one extra frame, which
                    // lengthens the delay by one frame. A negative shift writes nothing and steps
                    // writeIdx back, so the next frame lands on the same spot and the delay
                    // shortens by one frame.
                    if (accStep != 0 && checkSum % accStep == 0 && accumIndexShift != 0) {
                        if (accumIndexShift > 0) {
                            // write the value twice to move the delay forward
                            int value = (int) (targetData[writeIdx] + (targetData[feedbackIdx] * feedbackL + srcData[readIdx] * wetL));
                            // The new value is what is already there, plus the scaled feedback
                            // value, plus the scaled dry source. It is clamped to the 16-bit range
                            // before the cast, so loud passages saturate instead of wrapping
                            // around.
                            if (value > 32767) {
                                value = 32767;
                            }
                            if (value < -32768) {
                                value = -32768;
                            }
                            targetData[writeIdx] = (short) value;

                            // One frame of the pending shift is used up. feedbackIdx is not
                            // advanced for the extra write.
                            accumIndexShift -= 2;
                            writeIdx += 2;
                            if (writeIdx >= dstDataEnd) {
                                writeIdx -= dstDataEnd;
                            }
                            value = (int) (targetData[writeIdx] + (targetData[feedbackIdx] * feedbackL + srcData[readIdx] * wetL));
                            if (value > 32767) {
                                value = 32767;
                            }
                            if (value < -32768) {
                                value = -32768;
                            }
                            targetData[writeIdx] = (short) value;
                        } else {
                            // skip one write to move the delay backward
                            accumIndexShift += 2;
                            writeIdx -= 2;
                        }
                    } else {
                        // Regular case: one mixed value per frame, clamped the same way as on the
                        // adjustment path.
                        int value = (int) (targetData[writeIdx] + (targetData[feedbackIdx] * feedbackL + srcData[readIdx] * wetL));
                        if (value > 32767) {
                            value = 32767;
                        }
                        if (value < -32768) {
                            value = -32768;
                        }
                        targetData[writeIdx] = (short) value;
                    }

                    // Each pass moves one stereo frame, so all three indices stay on the left
                    // channel.
                    feedbackIdx += 2;
                    readIdx += 2;
                    writeIdx += 2;
                }
                blockStart += 512;
                blockEnd += 512;
                if (blockEnd > srcDataEnd) {
                    blockEnd = srcDataEnd;
                }
                // The next block measures its shift from the delay this block reached.
                delaySamples = currIndexShift;
            }
        }

        // right channel
        if (wetR > 0) {
            // Same scheme as the left pass, offset by one so that only right-channel values are
            // addressed.
            int readIdx = 1;
            int feedbackIdx = srcIdx + 1;
            int writeIdx = delayedDstIdx + 1;
            int blockStart = 1;
            int blockEnd = (512 > srcDataEnd ? srcDataEnd : 512);

            // When the left pass ran, delaySamples still holds the last left block's value, so the
            // first right block measures its shift from there. writeIdx, however, starts again at
            // delayedDstIdx + 1.
            while (blockStart < srcDataEnd) {
                int currIndexShift = (int) (sinusTable[(int) ((float) blockEnd / srcDataEnd * lfoRange + lfoIdx) % 360] * depth);
                if (currIndexShift % 2 != 0) {
                    currIndexShift++;
                }
                int accumIndexShift = currIndexShift - delaySamples;

                int accStep = (blockEnd - blockStart - 1) / (Math.abs(accumIndexShift) / 2 + 1);
                if (accStep % 2 != 0) {
                    accStep--;
                }

                int checkSum = 0;
                for (int i = blockStart; i < blockEnd; i += 2) {
                    checkSum += 2;
                    if (writeIdx >= dstDataEnd) {
                        writeIdx -= dstDataEnd;
                    }
                    if (feedbackIdx >= dstDataEnd) {
                        feedbackIdx -= dstDataEnd;
                    }

                    // Same adjustment rule as the left channel, using feedbackR and wetR.
                    if (accStep != 0 && checkSum % accStep == 0 && accumIndexShift != 0) {
                        if (accumIndexShift > 0) {
                            int value = (int) (targetData[writeIdx] + (targetData[feedbackIdx] * feedbackR + srcData[readIdx] * wetR));
                            if (value > 32767) {
                                value = 32767;
                            }
                            if (value < -32768) {
                                value = -32768;
                            }
                            targetData[writeIdx] = (short) value;

                            accumIndexShift -= 2;
                            writeIdx += 2;
                            if (writeIdx >= dstDataEnd) {
                                writeIdx -= dstDataEnd;
                            }
                            value = (int) (targetData[writeIdx] + (targetData[feedbackIdx] * feedbackR + srcData[readIdx] * wetR));
                            if (value > 32767) {
                                value = 32767;
                            }
                            if (value < -32768) {
                                value = -32768;
                            }
                            targetData[writeIdx] = (short) value;
                        } else {
                            accumIndexShift += 2;
                            writeIdx -= 2;
                        }
                    } else {
                        int value = (int) (targetData[writeIdx] + (targetData[feedbackIdx] * feedbackR + srcData[readIdx] * wetR));
                        if (value > 32767) {
                            value = 32767;
                        }
                        if (value < -32768) {
                            value = -32768;
                        }
                        targetData[writeIdx] = (short) value;
                    }

                    readIdx += 2;
                    feedbackIdx += 2;
                    writeIdx += 2;
                }
                // Blocks keep their odd start (1, 513, ...), while blockEnd follows the same
                // multiples of 512 as on the left.
                blockStart += 512;
                blockEnd += 512;
                if (blockEnd > srcDataEnd) {
                    blockEnd = srcDataEnd;
                }
                delaySamples = currIndexShift;
            }
        }
    }

    /**
     * Returns false if the voice is muted or there is no data, otherwise the stereo data is
     * transformed into temp and true is returned.
     */
    public static boolean transformStereoSample(VoiceState sistate, boolean loop, short[] stereoData, int stPos,
                                                int[] temp, int switchChannels, int currentBpm, float autoAmpPrePan,
                                                float lfoPan, float autoAmpPostPan, float autoAmpGain, boolean dirtyVolume) {

        // Nothing is written to temp for a muted, temporarily muted or component-muted voice, or
        // for null data. A null voice state skips the mute checks.
        if (sistate != null && (sistate.playable.isMuted() || sistate.playable.isTempMuted()))
            return false;

        if (sistate != null && sistate.playable.getPlayableComponent().isMuted())
            return false;

        if (stereoData == null)
            return false;

        System.currentTimeMillis();

        // Range handed to native code: from loopStart up to lastIndex + 1 as an exclusive end. An
        // end of 0, or one beyond the data, means the whole array: lastIndex 9999 with 8000 values
        // gives 10000, which falls back to 8000.
        int startPos = 0;
        int endPos = 0;

        if (sistate != null) {
            startPos = sistate.loopStart;
        }

        if (sistate != null) {
            endPos = sistate.lastIndex + 1;
        }

        if (endPos == 0 || endPos > stereoData.length) {
            endPos = stereoData.length;
        }

        int dirtyFlag = dirtyVolume ? 1 : 0;

        ensureMixer();
        // Without a voice state, the native call runs at volume 1.0 and pan 1.0.
        float volume = 1.0F;
        float pan = 1.0F;
        // The loop flag and dirtyVolume cross into native code as 1 or 0.
        int useMomentum = loop ? 1 : 0;
        if (sistate != null) {
            volume = sistate.volume;
            pan = sistate.pan;
        }
        // The native call returns the volume it ended on. Storing it back in the voice state lets
        // the next buffer continue from that level.
        float newVolume = mixer.transformNativeStereoShortArrayToStereoIntArray(
                volume, pan, useMomentum,
                stereoData, stPos, temp, switchChannels, 0, currentBpm, autoAmpPrePan, lfoPan, autoAmpPostPan, autoAmpGain,
                startPos, endPos, dirtyFlag);

        if (sistate != null) {
            sistate.volume = newVolume;
        }

        return true;
    }


    /**
     * Mono counterpart of transformStereoSample, with the same mute checks, range rules and volume
     * write-back. It reads monoData and passes autoAmpPan and panStep where the stereo version
     * passes its pre-pan and LFO pan values.
     */
    public static boolean transformMonoSample(VoiceState sistate, boolean loop, short[] monoData, int stPos,
                                              int[] temp, int switchChannels, int currentBpm, float autoAmpPan, float panStep,
                                              float autoAmpPostPan, float autoAmpGain, boolean dirtyVolume) {

        if (sistate != null && (sistate.playable.isMuted() || sistate.playable.isTempMuted()))
            return false;

        if (sistate != null && sistate.playable.getPlayableComponent().isMuted())
            return false;

        if (monoData == null)
            return false;

        System.currentTimeMillis();

        int startPos = 0;
        int endPos = 0;

        if (sistate != null) {
            startPos = sistate.loopStart;
        }

        if (sistate != null) {
            endPos = sistate.lastIndex + 1;
        }

        if (endPos == 0 || endPos > monoData.length) {
            endPos = monoData.length;
        }

        int dirtyFlag = dirtyVolume ? 1 : 0;

        ensureMixer();
        float volume = 1.0F;
        float pan = 1.0F;
        int useMomentum = loop ? 1 : 0;
        if (sistate != null) {
            volume = sistate.volume;
            pan = sistate.pan;
        }
        float newVolume = mixer.transformNativeMonoShortArrayToStereoIntArray(
                volume, pan, useMomentum,
                monoData, stPos, temp, switchChannels, 0, currentBpm, autoAmpPan, panStep, autoAmpPostPan, autoAmpGain,
                startPos, endPos, dirtyFlag);

        if (sistate != null) {
            sistate.volume = newVolume;
        }

        return true;
    }

    /**
     * Scans interleaved stereo data in fixed-size intervals and records one clamped left/right
     * peak per interval for the returned sequence. It also writes a 16-bit copy into
     * processedData, softly compressing intervals whose peak would clip. processedData must be at
     * least as long as stereoData.
     */
    public static StepSequence buildPeakTable(int[] stereoData, short[] processedData, float preAmpGain,
                                              boolean enablePostGain, int steps) {
        System.currentTimeMillis();

        // one block per 12.5 display steps
        int blocks = (int) (steps / 12.5F);
        // ensure Block are even numbers ( stereo blocks )
        if ((blocks % 2) != 0) {
            // Intervals hold whole stereo frames: steps 1040 gives 83.2, which is cut to 83 and
            // then to 82. steps must give at least 2 here, because each interval advances
            // intervalStart by blocks.
            blocks = blocks - 1;
        }

        // The first interval ends at blocks or at the end of the data, whichever is smaller.
        int intervalEnd;
        // Make sure intervalEnd doesn't exceed the PCM Array length
        if (blocks < stereoData.length) {
            intervalEnd = blocks;
        } else {
            intervalEnd = stereoData.length;
        }

        List<ShortPair> peaks = new ArrayList<ShortPair>();

        int intervalStart = 0;
        // Pre-gain is applied in place, so the caller's stereoData itself is scaled before
        // scanning.
        if (preAmpGain != 1) {
            for (int i = 0; i < stereoData.length; i++) {
                stereoData[i] = (int) (stereoData[i] * preAmpGain);
            }
        }

        while (intervalStart < stereoData.length) {

            // Peaks start at 1 and -1, so a silent interval still reports 1.
            int peakLeft = 1;
            int negativePeakLeft = -1;
            int peakRight = 1;
            int negativePeakRight = -1;

            for (int k = intervalStart; k < intervalEnd; k += 2) {
                // channel 1
                if (stereoData[k] > peakLeft)
                    peakLeft = stereoData[k];

                if (stereoData[k] < negativePeakLeft)
                    negativePeakLeft = stereoData[k];

                // channel 2
                if (stereoData[k + 1] > peakRight)
                    peakRight = stereoData[k + 1];

                if (stereoData[k + 1] < negativePeakRight)
                    negativePeakRight = stereoData[k + 1];
            }

            // compare negative and positive peaks
            if (peakLeft < (Math.abs(negativePeakLeft) - 1))
                peakLeft = (Math.abs(negativePeakLeft) - 1);

            // As with the left channel above, a negative peak counts one less in magnitude, so
            // -32768 becomes 32767 and still fits a short.
            if (peakRight < (Math.abs(negativePeakRight) - 1))
                peakRight = (Math.abs(negativePeakRight) - 1);

            // maxPeak is taken before clamping, so a scaled peak above the 16-bit range still
            // triggers compression below.
            int maxPeak = Math.max(peakLeft, peakRight);

            peakLeft = (peakLeft > Short.MAX_VALUE ? Short.MAX_VALUE : peakLeft);
            peakRight = (peakRight > Short.MAX_VALUE ? Short.MAX_VALUE : peakRight);

            // Each interval contributes one entry, which becomes one step of the returned
            // sequence.
            peaks.add(new ShortPair((short) peakLeft, (short) peakRight));

            float adjustFactor = 1.0F;
            boolean adjust = false;

            // compress values above 26213 if the interval would clip
            if (maxPeak > Short.MAX_VALUE) {
                // Values above 26213 are squeezed into the room left below the limit. With maxPeak
                // 40000 the factor is 6554 / 13787, about 0.475, so 40000 maps to 6554 + 26203 =
                // 32757. Negative values mirror this.
                adjustFactor = 6554.0F / (maxPeak - 26213);
                adjust = true;
            }

            // Every value of the interval is written, either compressed or copied, so
            // processedData ends up covering all of stereoData.
            for (int k = intervalStart; k < intervalEnd; k++) {
                if (adjust && stereoData[k] > 26213) {
                    processedData[k] = (short) ((stereoData[k] - 26213) * adjustFactor + 26203.0F);
                } else if (adjust && -stereoData[k] > 26213) {
                    processedData[k] = (short) ((stereoData[k] + 26213) * adjustFactor - 26203.0F);
                } else {
                    processedData[k] = (short) (stereoData[k]);
                }
            }
            // Moves on to the next interval; the last one is cut at the array end.
            intervalStart += blocks;
            intervalEnd += blocks;

            if (intervalEnd > stereoData.length) {
                intervalEnd = stereoData.length;
            }
        }
        // Post-gain uses the session's default volume gain and runs over the whole processedData
        // array once all intervals are done.
        for (int i = 0; enablePostGain && i < processedData.length; i++) {
            processedData[i] = (short) (processedData[i] * AppSession.getInstance().volumeGainDefault);
        }

        StepSequence seq = new StepSequence(peaks.toArray(new ShortPair[peaks.size()]));

        return seq;
    }


    /**
     * Despite taking a volume knob, the value goes through knobToBalance and comes back as balance
     * text. Knob 130 gives 0.3, shown as the balance label with the right-side text and +3.
     */
    public static String formatVolumeKnob(Context context, int volumeKnob) {
        float volume = knobToBalance(volumeKnob);
        String result = formatBalanceText(context, volume);
        return result;
    }

    /**
     * volume is a percentage: 75 becomes 0.75 and is shown as 75%.
     */
    public static String formatVolumePercent(Context context, int volume) {
        return formatVolumeText(context, volume / 100F);
    }

    /**
     * The percentage is truncated, so 0.999 shows as 99%.
     */
    public static String formatVolumeText(Context context, float volume) {
        String volumeString = context.getResources().getString(R.string.volume_label);
        String result = volumeString + " " + (int) (100F * volume) + "%";
        return result;
    }

    /**
     * Balance is shown in truncated tenths: 0.35 gives right +3, and -0.05 gives center. Values
     * outside -1..1 are shown as center.
     */
    public static String formatBalanceText(Context context, float balance) {
        int balanceKnob = 0;
        if (balance <= 1D && balance >= -1D) {
            balanceKnob = (int) (balance * 10F);
        }
        String rightLeftCenterText = "";

        if (balanceKnob == 0) {
            rightLeftCenterText = context.getResources().getString(R.string.center);
        } else if (balanceKnob > 0) {
            rightLeftCenterText = context.getResources().getString(R.string.right);
        } else {
            rightLeftCenterText = context.getResources().getString(R.string.left);
        }

        String result = "";
        if (balanceKnob != 0) {
            int absPan = Math.abs(balanceKnob);
            result = context.getResources().getString(R.string.balance_label) + " " + rightLeftCenterText + " +" + absPan;
        } else {
            result = context.getResources().getString(R.string.balance_label) + " " + rightLeftCenterText;
        }

        return result;
    }

    /**
     * Knob 100 is the center. The offset is rounded to the nearest 10 and scaled to steps of 0.1.
     * Knob 134 gives 3.4, rounded to 3, so 0.3. Knob 55 gives -4.5, which Math.round turns into
     * -4, so -0.4.
     */
    public static float knobToBalance(int knobValue) {
        int val = 10 * (Math.round((knobValue - 100) / 10F));
        float pan = val / 100F;
        return pan;
    }

    /**
     * Inverse of knobToBalance apart from truncation: 0.3 gives 130, but a value slightly below
     * 0.3 gives 129.
     */
    public static int balanceToKnob(float balanceValue) {
        return 100 + (int) (balanceValue * 100);
    }

    /**
     * Truncates toward zero: 0.999 gives 99 and -0.5 gives -50.
     */
    public static int floatToPercent(float value) {
        return (int) (100 * value);
    }

    public static float percentToFloat(int value) {
        return (float) (value / 100F);
    }


    public static String nullToEmpty(String input) {
        return (input == null ? "" : input);
    }

    /**
     * Reduces only by the factors 2 and 3: 6/8 gives 3/4, but 5/10 stays 5/10. A zero numerator
     * gives "0".
     */
    private static String fractionString(int y, int x) {
        if (y == 0)
            return "0";

        while (y % 2 == 0 && y != 0 && x % 2 == 0) {
            y = y / 2;
            x = x / 2;
        }
        while (y % 3 == 0 && y != 0 && x % 3 == 0) {
            y = y / 3;
            x = x / 3;
        }
        int i = y;
        int j = x;
        return i + "/" + j;
    }

    /**
     * Displays integer and fraction amount of a float, e.g. 1.5 with denominator 4 -> 1 1/2.
     * The fraction is reduced by factors 2 and 3 only.
     */
    public static String formatMixedFraction(float val, int denominator) {
        String result = "";
        // The whole part is written first for magnitudes of 1 or more: 1.75 with denominator 4
        // gives "1" and leaves 0.75 for the fraction.
        if (val >= 1 || val <= -1) {
            result = result + ((int) val);
            val = val - (int) val;
        } else if (val == 0) {
            return "0";
        }
        if (val != 0) {
            // The remainder is scaled by the denominator and truncated: 0.75 with 4 gives "3/4",
            // and 0.3 with 4 gives 1.2, so "1/4".
            result = result + " " + fractionString((int) ((val - (int) val) * denominator), denominator);
        }

        return result;
    }

    /**
     * Changes the sample rate through SoundTouch's rate setting. Input goes in chunks of
     * SETTING_LIMIT values, and processed output is drained after each chunk and again after a
     * final flush. The filled part of the output buffer is returned, and output that would
     * overflow the buffer estimate is dropped.
     */
    public static short[] resampleWithSoundTouch(Sample sampl, short[] rawData, int srcRate, int targetRate) {
        // Ratio of target to source rate; 22050 to 44100 gives 2.0.
        float parameterPercentage = (float) targetRate / (float) srcRate;

        int scalefactor = 1;
        // extend short samples so SoundTouch gets enough input
        if (srcRate == 44100) {
            scalefactor = 2;
        }

        // When the rate goes up, short input is padded with trailing zeros to 6000 values, or to
        // 12000 for 44100 Hz sources.
        if ((rawData.length < 6000 * scalefactor) && parameterPercentage > 1) {

            short[] arrayX = new short[(int) (6000 * scalefactor)];

            System.arraycopy(rawData, 0, arrayX, 0, rawData.length);

            rawData = arrayX;
        }

        int channels = sampl.getNumChannels();

        SoundTouch s = new SoundTouch();
        // channels
        s.setChannels(channels);
        // rate change
        s.setRate(parameterPercentage);
        // sample rate
        s.setSampleRate(srcRate);

        s.setSetting(SoundTouch.SETTING_OPTION_2, 1);
        s.setSetting(SoundTouch.SETTING_OPTION_0, 0);


        short[] bufferIn = new short[SoundTouch.SETTING_LIMIT];
        // Output capacity is the input length divided by the ratio, plus 10% slack: 10000 values
        // at ratio 2 give 5000 + 1000 = 6000.
        short[] bufferOut = new short[(int) (rawData.length * (1F / parameterPercentage) + (rawData.length * 0.1F))];

        int res, i = 0, count;
        // SoundTouch counts frames, so each receive asks for at most the number of frames that
        // bufferIn can hold, and putSamples gets count / channels.
        int len = SoundTouch.SETTING_LIMIT / channels;
        int utilizedLen = 0;
        while (i < rawData.length) {
            count = rawData.length - i;
            if (count > bufferIn.length) {
                count = bufferIn.length;
            }
            // put samples
            s.putSamples(rawData, i, count / channels);

            do {
                // receive samples
                res = s.receiveSamples(bufferIn, len);
                // copy and append to total length
                count = res * channels;
                // A chunk is copied only if it fits strictly below the capacity. The first chunk
                // that does not fit is discarded, and draining stops.
                if (utilizedLen + count < bufferOut.length) {
                    System.arraycopy(bufferIn, 0, bufferOut, utilizedLen, count);
                    utilizedLen += count;
                } else {
                    break;
                }
            } while (res != 0);

            // Advances by a full buffer even on the last, shorter chunk, which simply ends the
            // loop.
            i += bufferIn.length;
        }

        // flush
        s.flush();

        // After the flush, the remaining processed frames are drained the same way.
        do {
            res = s.receiveSamples(bufferIn, len);
            count = res * channels;
            if (utilizedLen + count < bufferOut.length) {
                System.arraycopy(bufferIn, 0, bufferOut, utilizedLen, count);
                utilizedLen += count;
            } else {
                break;
            }
        } while (res != 0);

        // Copy holding exactly the produced values; the larger work buffer is not returned.
        short[] result = new short[utilizedLen];
        System.arraycopy(bufferOut, 0, result, 0, result.length);

        // clear everything from buffer and release
        s.clear();
        // The SoundTouch instance is cleared and disposed here and never reused, so every call
        // builds a fresh one.
        s.dispose();

        return result;
    }

    /**
     * Changes tempo and pitch with SoundTouch, using the same feed, drain, flush and trim scheme
     * as resampleWithSoundTouch. The channel count comes from the argument, while the rate comes
     * from the sample.
     */
    public static short[] timeStretchWithSoundTouch(Sample sampl, short[] rawData, int channels, double origBeatsPerMinute,
                                                    int playPerc, double targetBeatsPerMinute, float paramPitch) {

        // at least 50%
        playPerc = (playPerc < 50) ? 50 : playPerc;

        // playPerc has already been raised to at least 50. A source tempo of 0 is replaced by the
        // target tempo, so the tempo ratio starts at 1.
        if (origBeatsPerMinute == 0) {
            origBeatsPerMinute = targetBeatsPerMinute;
        }

        if (rawData == null)
            return null;

        float parameterPercentage = 0;
        // Only samples of type 2 follow the target tempo; for other types the ratio is orig/orig,
        // that is 1. The ratio is then scaled by playPerc: type 2 going from 100 to 120 BPM at
        // 100% gives 1.2, and any other type at 60% gives 0.6.
        parameterPercentage = (float) ((sampl.getType() == 2 ? targetBeatsPerMinute : origBeatsPerMinute) / (origBeatsPerMinute));

        parameterPercentage = parameterPercentage * (playPerc / 100F);

        // The input array itself is returned only when both the tempo ratio and the pitch are 0.
        if (parameterPercentage == 0 && paramPitch == 0) {
            return rawData;
        }

        SoundTouch s = new SoundTouch();
        // channels
        s.setChannels(channels);
        // sample rate
        s.setSampleRate(sampl.getRate());
        // pitch in semitones
        s.setPitchSemiTones(paramPitch);
        s.setSetting(SoundTouch.SETTING_OPTION_2, 1);
        s.setSetting(SoundTouch.SETTING_OPTION_0, 0);
        // tempo
        s.setTempo(parameterPercentage);


        short[] bufferIn = new short[SoundTouch.SETTING_LIMIT];
        // Capacity is worked out as in resampleWithSoundTouch, using the tempo ratio: 12000 values
        // at 1.2 give 10000 + 1200.
        short[] bufferOut = new short[(int) ((1F / parameterPercentage) * rawData.length + (rawData.length * 0.1F))];

        int res, i = 0, count = 0;
        int len = SoundTouch.SETTING_LIMIT / channels;
        int utilizedLen = 0;
        while (i < rawData.length) {
            count = rawData.length - i;
            if (count > bufferIn.length) {
                count = bufferIn.length;
            }
            s.putSamples(rawData, i, count / channels);

            do {
                res = s.receiveSamples(bufferIn, len);
                // copy and append to total length
                count = res * channels;
                if (utilizedLen + count < bufferOut.length) {
                    System.arraycopy(bufferIn, 0, bufferOut, utilizedLen, count);
                    utilizedLen += count;
                } else {
                    break;
                }
            } while (res != 0);

            i += bufferIn.length;
        }

        s.flush();

        do {
            res = s.receiveSamples(bufferIn, len);

            count = res * channels;
            if (utilizedLen + count < bufferOut.length) {
                System.arraycopy(bufferIn, 0, bufferOut, utilizedLen, count);
                utilizedLen += count;
            } else {
                break;
            }
        } while (res != 0);

        System.gc();

        short[] result = new short[utilizedLen];
        System.arraycopy(bufferOut, 0, result, 0, result.length);

        // clear everything from buffer and release
        s.clear();
        s.dispose();

        System.gc();

        return result;

    }

    /**
     * Pure rate change with no fixed length and no BPM. The input array comes back unchanged when
     * the power-of-two ratio works out to 1, as it does for 48000 to 44100.
     */
    public static final short[] resampleToRate(Sample sampl, short[] rawData, int targetRate) {
        return resampleWithPitch(sampl, rawData, targetRate, 0, 0);
    }


    /**
     * Changes the rate by a power-of-two ratio, repeating or dropping frames, and can fix the
     * output length and fade its end. Returns null for null data or a sample rate of 0, and
     * returns the same array when nothing changes.
     */
    public static final short[] resampleWithPitch(Sample sampl, short[] rawData, int targetRate,
                                                  float pitchSemiTones, double targetBPM) {
        if (rawData == null)
            return null;

        int sampLen = 0;
        if (pitchSemiTones > 0) {
            // Fixed output length in values when pitchSemiTones is positive: 240 / targetBPM
            // seconds, times pitchSemiTones, times rate, times channels. At 120 BPM with 2, 44100
            // Hz and stereo, that is 2 * 2 * 44100 * 2 = 352800.
            sampLen = (int) ((240 / (double) targetBPM) * pitchSemiTones * targetRate * sampl.getNumChannels());
        }

        float parameterPercentage = 1;
        int origRate = sampl.getRate();

        // Without this check, the doubling loop below would never end, since 0 stays 0.
        if (sampl.getRate() == 0) {
            return null;
        }
        // The ratio is always a power of two, because halving and doubling stop at the first rate
        // not below the target. 22050 to 44100 gives 2. 32000 to 44100 goes to 64000 with ratio 2.
        // 48000 to 44100 halves to 24000 and then doubles back, giving ratio 1.
        while (origRate > targetRate) {
            origRate = origRate / 2;
            parameterPercentage = parameterPercentage / 2;
        }
        while (origRate < targetRate) {
            origRate = origRate * 2;
            parameterPercentage = 2 * parameterPercentage;
        }

        if (parameterPercentage == 1 && sampLen == 0) {
            return rawData;
        }

        int channels = sampl.getNumChannels();
        // Scaled length is rounded up: 10001 values at ratio 0.5 give 5000.5, so 5001.
        int arrayLen = (int) (rawData.length * parameterPercentage);
        if (arrayLen != rawData.length * parameterPercentage) {
            arrayLen++;
        }

        // A fixed length is used only when it is shorter than the scaled data. For ratios of 1 or
        // more it is rounded up to a multiple of ratio * channels, so repeated frames are not cut.
        // Ratios below 1 skip this rounding, which also keeps the modulus from being 0.
        int fixedAmount = 0;
        // fix amount only if we have pitch parameter
        if (sampLen != 0 && sampLen < arrayLen) {
            while (parameterPercentage >= 1 && sampLen % ((int) parameterPercentage * channels) != 0) {
                sampLen++;
            }

            fixedAmount = sampLen;
        } else {
            // Otherwise the whole scaled length is used and fixedAmount stays 0, which turns off
            // the fade.
            sampLen = arrayLen;
        }

        // additional padding samples if stereo
        sampLen = (channels == 2 && ((sampLen % 2) != 0) ? sampLen + 1 : sampLen);
        // A stereo buffer has already been given an even length, so its last frame is complete.
        short[] arrayX = new short[sampLen];


        for (int i = 0; i < rawData.length; i += channels) {

            // Stops once the source position maps beyond the output buffer, which happens when the
            // fixed length cuts the data short.
            if (i >= (arrayX.length / parameterPercentage)) {
                break;
            } else if (parameterPercentage < 1) {
                int arrX = (int) (parameterPercentage / channels * i);
                // only write samples that fall exactly onto a target position
                if (arrX == ((parameterPercentage / channels) * i)) {
                    arrayX[arrX * channels] = rawData[i];

                    if (channels == 2) {
                        arrayX[arrX * channels + 1] = rawData[i + 1];
                    }
                }
            } else if (parameterPercentage > 1) {
                // Upsampling repeats each frame ratio times: at ratio 2 in stereo, the frame at i
                // = 2 fills indices 4 and 5, then 6 and 7.
                int arrX = (int) (i * parameterPercentage);
                for (int x = 0; x < channels * parameterPercentage; x += channels) {
                    arrayX[arrX + x] = rawData[i];
                    if (channels == 2) {
                        arrayX[arrX + x + 1] = rawData[i + 1];
                    }

                }
            } else {
                // Ratio 1 with a fixed length: frames are copied one to one.
                arrayX[i] = rawData[i];
                if (channels == 2) {
                    arrayX[i + 1] = rawData[i + 1];
                }
            }

        }
        // fade out the last 1024 samples
        if (fixedAmount != 0 && 1024 < arrayX.length) {
            // Only a fixed-length result is faded. The last 1024 values are scaled down in steps
            // of 1/1024, so the final value reaches 0.
            int fading = 0;

            for (int i = (arrayX.length - 1024); i < (arrayX.length); i++) {
                fading++;
                arrayX[i] = (short) (((1 - (0.0009765625f * fading))) * arrayX[i]);
            }
        }

        rawData = arrayX;

        return rawData;
    }

    /**
     * Loads a project graph only once; if parts are already in memory, nothing happens. The
     * session's list of loaded multi samples is passed to every part, so parts share MultiSample
     * instances and any newly read ones are added to that list.
     */
    public static void loadProject(Project project, DatabaseHelper helper) {
        if (project.getPartsAsList().size() == 0) {
            List multiSamples = AppSession.getInstance().loadedSamplesList;
            project.readParts(helper);
            for (Part part : (List<Part>) project.getPartsAsList()) {
                readPartFromDB(part, multiSamples, helper);
            }
        }
    }

    /**
     * Reloads a multi sample's notes and their samples, then walks every part, rack, slot and
     * sample in slot of the part's project. Each reference with the same id is switched to this
     * instance and its pattern notes are matched again. Only slots of the given part are released
     * from SampleCache. Nothing happens when the multi sample or the project is null.
     */
    public static void reloadMultiSample(MultiSample multiSample, Part part, DatabaseHelper helper) {
        Project project = part.getProject();
        if (multiSample != null && project != null) {
            DatabaseHelper.noOp();
            multiSample.loadSampleNotes(helper);
            for (SampleNote sampleNote : (List<SampleNote>) multiSample.getSampleNotes()) {
                sampleNote.resolveSample(helper);
            }
            for (Part otherPart : (List<Part>) project.getPartsAsList()) {
                for (Rack rack : (List<Rack>) otherPart.getRacksAsList()) {
                    Iterator slots = rack.getSlotsAsList().iterator();
                    while (slots.hasNext()) {
                        for (SampleInSlot sis : (List<SampleInSlot>) ((Slot) slots.next()).getSamplesInSlot()) {
                            if (sis.getMultiSample() != null && sameId(sis.getMultiSample().getId(), multiSample.getId())) {
                                sis.setMultiSample(multiSample);
                                if (sis.getPattern() != null) {
                                    sis.getPattern().setDefaultMultiSample(sis.getMultiSample());
                                    for (PatternNote note : (List<PatternNote>) sis.getPattern().getPatternNotes()) {
                                        // findSampleNoteForPattern returns a note's cached match
                                        // without searching, so the cache is cleared first to
                                        // force a new search against the reloaded notes.
                                        note.uniqueId = null;
                                        note.sampleNote = null;
                                        findSampleNoteForPattern(sis.getTransposeOctaves(),
                                                sis.getPitchSemiTones() + sis.getSlot().getPart().getPitchSemiTones(),
                                                sis.getMultiSample(), note);
                                    }
                                    // Reset so that resolveSoloNotes recomputes instead of keeping
                                    // its earlier result.
                                    sis.getPattern().soloResolved = false;
                                    sis.getPattern().resolveSoloNotes();
                                }
                                // Other parts keep their cached data; only the part passed in is
                                // released for recaching.
                                if (sameId(otherPart.getId(), part.getId())) {
                                    SampleCache.INSTANCE.releaseSlot(sis);
                                    String message = "recaching " + sis.getName() + " now.";
                                }
                            }
                        }
                    }
                }
            }
            DatabaseHelper.noOpAlt();
        }
    }

    /**
     * Null-safe id comparison: two nulls count as equal, a single null does not.
     */
    private static boolean sameId(Object id1, Object id2) {
        return id1 == null ? id2 == null : id1.equals(id2);
    }

    /**
     * Reads a part's full graph from the database once; a part that already has racks is left
     * alone. The order matters: racks come before slots and slots before samples in slot. Multi
     * samples are shared before patterns take them as their default and before pattern notes are
     * matched.
     */
    public static void readPartFromDB(Part part, List multiSamples, DatabaseHelper helper) {
        long startTime = System.currentTimeMillis();
        if (part.getRacksAsList() == null || part.getRacksAsList().size() <= 0) {
            DatabaseHelper.noOp();
            part.loadFxSettings(helper);
            part.loadRacks(helper);
            for (Rack rack : (List<Rack>) part.getRacksAsList()) {
                rack.readSlots(helper);
                for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
                    slot.resolveSamples(helper);
                    for (SampleInSlot sis : (List<SampleInSlot>) slot.getSamplesInSlot()) {
                        sis.resolveAutomationCurves(helper);
                        for (AutomationCurve curve : (List<AutomationCurve>) sis.getAutomationCurves()) {
                            curve.getValues();
                        }
                        sis.resolveMultiSample(helper);
                        // share multi samples that are already loaded
                        boolean shared = false;
                        // An already loaded multi sample with the same id replaces the freshly
                        // read one, so every slot points at one shared object; an unknown one is
                        // appended to the shared list. Ids are compared by int value and must be
                        // non-null.
                        if (sis.getMultiSample() != null) {
                            for (Iterator it = multiSamples.iterator(); it.hasNext(); ) {
                                MultiSample multiSample = (MultiSample) it.next();
                                if (multiSample.getId().intValue() == sis.getMultiSample().getId().intValue()) {
                                    sis.setMultiSample(multiSample);
                                    shared = true;
                                    break;
                                }
                            }
                            if (!shared) {
                                multiSamples.add(sis.getMultiSample());
                            }
                        }
                        // Patterns are resolved after sharing, so their default multi sample is
                        // the shared instance.
                        sis.resolvePattern(helper);
                        if (sis.getPattern() != null) {
                            sis.getPattern().setDefaultMultiSample(sis.getMultiSample());
                            sis.getPattern().loadPatternNotes(helper);
                        }
                        // Notes are loaded only for a multi sample first seen here; a shared one
                        // had its notes loaded when it was first added.
                        if (sis.getMultiSample() != null && !shared) {
                            sis.getMultiSample().loadSampleNotes(helper);
                            for (SampleNote sampleNote : (List<SampleNote>) sis.getMultiSample().getSampleNotes()) {
                                sampleNote.resolveSample(helper);
                            }
                        }
                        // Slots without a multi sample use a single sample. Those whose file name
                        // is "mmj" also get their recording loaded; importMmjSample sets the same
                        // marker.
                        if (sis.getMultiSample() == null) {
                            sis.resolveSample(helper);
                            if (sis.getSample() != null && "mmj".equals(sis.getSample().getFilename())) {
                                sis.getSample().loadRecording(helper);
                            }
                        }
                        // Pattern notes are matched last, once the multi sample notes they are
                        // matched against have been loaded.
                        if (sis.getPattern() != null) {
                            for (PatternNote note : (List<PatternNote>) sis.getPattern().getPatternNotes()) {
                                findSampleNoteForPattern(sis.getTransposeOctaves(),
                                        sis.getPitchSemiTones() + sis.getSlot().getPart().getPitchSemiTones(),
                                        sis.getMultiSample(), note);
                            }
                        }
                    }
                }
            }
            // Variants and their slot actions are loaded after all racks.
            part.loadPartVariants(helper);
            for (PartVariant variant : (List<PartVariant>) part.getPartVariantsAsList()) {
                variant.loadSlotActions(helper);
            }
            DatabaseHelper.noOpAlt();
            String message = "readPartFromDB took" + (System.currentTimeMillis() - startTime) + "millis for part "
                    + part.getName();
        }
    }

    /**
     * SHA-256 over the unique id bytes, a fixed salt, and then either the ref id or a fixed
     * fallback, in that order, using the default charset. Each byte is appended as hex without
     * padding, so bytes below 16 add a single digit, and stored hashes checked by
     * isSampleHashValid must be built the same way. Returns the empty string if SHA-256 is
     * unavailable.
     */
    public static String computeSampleHash(Sample sample) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] idBytes = sample.getUniqueId().getBytes();
            byte[] saltBytes = "SALT_PLACEHOLDER".getBytes();
            byte[] refBytes;
            if (sample.getRefId() != null) {
                refBytes = sample.getRefId().getBytes();
            } else {
                refBytes = "PEPPER_PLACEHOLDER".getBytes();
            }
            byte[] input = new byte[idBytes.length + saltBytes.length + refBytes.length];
            System.arraycopy(idBytes, 0, input, 0, idBytes.length);
            System.arraycopy(saltBytes, 0, input, idBytes.length, saltBytes.length);
            System.arraycopy(refBytes, 0, input, idBytes.length + saltBytes.length, refBytes.length);
            byte[] rawHash = digest.digest(input);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < rawHash.length; i++) {
                hexString.append(Integer.toHexString(rawHash[i] & 0xff));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    /**
     * Hashes the part from the last '-' on, dash included, so "abc-123" hashes "-123". Text
     * without a dash gives the empty string.
     */
    public static String hashSuffix(String text) {
        return text.lastIndexOf('-') != -1 ? saltedHash(text.substring(text.lastIndexOf('-'), text.length())) : "";
    }

    /**
     * Same hashing as computeSampleHash, but with the input order salt, text, fixed suffix, so the
     * two methods give different digests for the same text.
     */
    public static String saltedHash(String text) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] saltBytes = "SALT_PLACEHOLDER".getBytes();
            byte[] textBytes = text.getBytes();
            byte[] pepperBytes = "PEPPER_PLACEHOLDER".getBytes();
            byte[] input = new byte[saltBytes.length + textBytes.length + pepperBytes.length];
            System.arraycopy(saltBytes, 0, input, 0, saltBytes.length);
            System.arraycopy(textBytes, 0, input, saltBytes.length, textBytes.length);
            System.arraycopy(pepperBytes, 0, input, saltBytes.length + textBytes.length, pepperBytes.length);
            byte[] rawHash = digest.digest(input);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < rawHash.length; i++) {
                hexString.append(Integer.toHexString(rawHash[i] & 0xff));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    /**
     * A sample passes only when a stored hash exists, its unique id is longer than 10 characters,
     * and the recomputed digest matches exactly.
     */
    public static boolean isSampleHashValid(Sample sample) {
        return sample.getRefHash() != null && sample.getUniqueId() != null && sample.getUniqueId().length() > 10
                && sample.getRefHash().equals(computeSampleHash(sample));
    }

    /**
     * Maps the quantize values 1, 4, 6, 8, 10, 12, 16, 24 and 32 to their string resources. Any
     * other value, such as 2, gives the empty string.
     */
    public static String quantizeLabel(Context context, int quantize) {
        String label;
        switch (quantize) {
            case 1:
                label = context.getResources().getString(R.string.q1th);
                break;
            case 4:
                label = context.getResources().getString(R.string.q4th);
                break;
            case 6:
                label = context.getResources().getString(R.string.q4trd);
                break;
            case 8:
                label = context.getResources().getString(R.string.q8th);
                break;
            case 10:
                label = context.getResources().getString(R.string.q10th);
                break;
            case 12:
                label = context.getResources().getString(R.string.q8trd);
                break;
            case 16:
                label = context.getResources().getString(R.string.q16th);
                break;
            case 24:
                label = context.getResources().getString(R.string.q16trd);
                break;
            case 32:
                label = context.getResources().getString(R.string.q32th);
                break;
            default:
                label = "";
                break;
        }
        return label;
    }

    /**
     * A returned recording without an id gets its length, channels and rate from info. It is kept
     * only if encoding its start sequences returns 0, and any exception there leaves null. A
     * recording that already has an id is returned as is, and no recording gives null.
     */
    public static Recording recordingFor(AudioFileInfo info, DatabaseHelper helper) {
        Recording recording = null;
        Recording found = ProjectExporter.importRecordingFile(info.fileName, info, helper);
        if (found != null && found.getId() == null) {
            found.setLength(info.duration);
            found.setNumChannels(info.channels);
            found.setRate(info.sampleRate);
            try {
                if (SampleLoader.encodeStartSequences(info, found) == 0) {
                    recording = found;
                }
            } catch (Exception e) {
            }
        } else if (found != null && found.getId() != null) {
            recording = found;
        }
        return recording;
    }

    /**
     * Copies duration, channel count and sample rate from the probe result into a new, unsaved
     * recording.
     */
    private static Recording newRecording(AudioFileInfo info) {
        Recording recording = new Recording();
        recording.setLength(info.duration);
        recording.setNumChannels(info.channels);
        recording.setRate(info.sampleRate);
        return recording;
    }

    /**
     * Probes an audio file and builds a Sample and its Recording, with a category guessed from the
     * file name. It then writes the trimmed PCM data and saves everything in one unit of work, and
     * failed writes are appended to a log file. Returns null when probing fails; when writing
     * fails, the unsaved sample is still returned.
     */
    public static final Sample importSample(DatabaseHelper helper, int noteKey, String description, File file,
                                            int maxRate, int forceMonoMode) {
        String baseName = ProjectExporter.baseNameWithoutExtension(file.getPath());
        File appDataDir = getAppDataDir();
        // The log lives under the app data directory and is opened for appending. If it cannot be
        // opened, writer stays null and failures are not logged.
        File logFile = new File(appDataDir.getPath() + "/uFXloops/missingCategories.log");
        PrintWriter writer = null;
        try {
            logFile.createNewFile();
            writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
        } catch (Exception e) {
        }
        Sample sample = null;
        try {
            String message = "Importing " + file.getName();
            new Properties();
            String author;
            // The session flag changes the description, the author and, further down, the license
            // flags of the recording.
            if (AppSession.getInstance().freeSoundfontImport) {
                description = description + " from a free soundfont for symphonic orchestra";
                author = "rowan";
            } else {
                author = AppSession.getInstance().userEmail != null ? AppSession.getInstance().userEmail : "";
            }
            List<Category> categories = new ArrayList<Category>();
            String categoryName = null;
            // Groups are checked in the order written and the first match wins, so a base name
            // containing both "viol" and "horn" lands in the brass group.
            if (baseName.contains("trombone") || baseName.contains("trumpet") || baseName.contains("bassoon")
                    || baseName.contains("horn") || baseName.contains("tuba")) {
                categoryName = "orchestral-brass";
            } else if (baseName.contains("viol") || baseName.contains("string") || baseName.contains("cell")) {
                categoryName = "orchestral-strings";
            } else if (baseName.contains("flute") || baseName.contains("piccol")) {
                categoryName = "orchestral-flutes";
            } else if (baseName.contains("clarinet") || baseName.contains("oboe") || baseName.contains("clarinet")
                    || baseName.contains("saxo")) {
                categoryName = "orchestral-wood brass";
            }
            // strip round robin markers
            String name = baseName.replace("rr1-", "").replace("rr2-", "");
            // The category is looked up by name and linked only when exactly one row matches;
            // otherwise the sample gets no category.
            if (categoryName != null && categoryName.trim().length() != 0) {
                List found = helper.query(Category.class, "name='" + categoryName + "'");
                if (found.size() == 1) {
                    categories.add((Category) found.get(0));
                }
            }
            UnitOfWork unitOfWork = new UnitOfWork(helper);
            AudioFileInfo info = SampleLoader.probeFile(file.getPath());
            // Only status 0 continues; any other status leaves sample null.
            if (info.status == 0) {
                sample = new Sample();
                sample.setName(name);
                sample.setNoteKey(noteKey);
                sample.setDescription(description);
                // The rate is capped: a 48000 Hz file with maxRate 44100 gets 44100, and a rate of
                // 0 also falls back to maxRate.
                if (info.sampleRate > 0 && info.sampleRate < maxRate) {
                    sample.setRate(info.sampleRate);
                } else {
                    sample.setRate(maxRate);
                }
                // Force-mono mode is kept only for stereo sources; mono files always get 0.
                if (info.channels == 2) {
                    sample.setForceMonoMode(forceMonoMode);
                } else {
                    sample.setForceMonoMode(0);
                }
                sample.setType(1);
                sample.setBpm(120.0);
                sample.setDefaultBars(1.0F);
                Recording recording = newRecording(info);
                recording.setTitle(name);
                recording.setSourceFileName(file.getName());
                recording.setAuthor(author);
                recording.setOrganization("soundlab.example");
                if (AppSession.getInstance().freeSoundfontImport) {
                    recording.setCopyrightProtected(false);
                    recording.setLicenseType(1);
                    recording.setSamplesProtected(false);
                } else {
                    recording.setCopyrightProtected(true);
                    recording.setLastChangedAt(0L);
                    recording.setSamplesProtected(true);
                }
                recording.setType(info.format);
                // Sample, recording and their links are only queued here; nothing reaches the
                // database until save.
                unitOfWork.markChanged(sample);
                unitOfWork.markChanged(recording);
                unitOfWork.addLink(new RelationLink(sample, recording, "R_sample_recording"));
                for (Category category : categories) {
                    unitOfWork.addLink(new RelationLink(sample, category, "R_sample_category"));
                }
                float gain = 1.0F;
                // Stereo files stored with force-mono mode 3 get a gain of 1.3, applied after
                // saving.
                if (info.channels == 2 && sample.getForceMonoMode() == 3) {
                    gain = 1.3F;
                }
                // Saves only when the trimmed PCM data was written (return value 0). The gain is
                // applied and the sample is registered with the session after the save.
                if (SampleLoader.writeTrimmedSample(info, 0.0, 0.0, sample, sample.getForceMonoMode(), sample.getRate()) == 0) {
                    unitOfWork.save();
                    sample.applyGain(gain);
                    AppSession.getInstance().addSample(sample);
                } else if (writer != null) {
                    writer.println("Sample could not be imported: " + recording.getSourceFileName());
                }
            } else {
                String failure = "Sample " + name + "could not be imported, returncode=" + info.status;
                sample = null;
            }
        } catch (Exception e) {
            // the sample created so far is returned
        } finally {
            // The log writer is closed on every path, exceptions included.
            if (writer != null) {
                writer.close();
            }
        }
        return sample;
    }

    /**
     * If the file path is already recorded, the existing sample is returned. Otherwise the file is
     * probed and a new type 2 sample with origin 2 and file name "mmj" is saved together with its
     * recording. Returns null on probe failure or on any exception.
     */
    public static final Sample importMmjSample(DatabaseHelper helper, File file, float bpm) {
        String baseName = ProjectExporter.baseNameWithoutExtension(file.getPath());
        getAppDataDir();
        try {
            // Single quotes are doubled so the path fits inside the quoted query literal.
            List recordings = helper.query(Recording.class,
                    "sourceFileName='" + file.getPath().replace("'", "''") + "'");
            Sample sample;
            if (recordings.size() > 0) {
                String exists = "Recording for " + file.getPath() + " exists.";
                Recording recording = (Recording) recordings.get(0);
                recording.readSamples(helper);
                // Only a sample of that recording with file name "mmj" is returned, with its
                // recording loaded. If there is none, null is returned and no new sample is made.
                if (recording.getSamples().size() > 0) {
                    Iterator samples = recording.getSamples().iterator();
                    while (samples.hasNext()) {
                        sample = (Sample) samples.next();
                        if ("mmj".equals(sample.getFilename())) {
                            sample.loadRecording(helper);
                            return sample;
                        }
                    }
                    return null;
                }
                return null;
            }
            AudioFileInfo info = SampleLoader.probeFile(file.getPath());
            if (info.status == 0) {
                sample = new Sample();
                Recording recording = newRecording(info);
                UnitOfWork unitOfWork = new UnitOfWork(helper);
                sample.setBpm(bpm);
                sample.setDescription(baseName);
                sample.setFilename("mmj");
                sample.setForceMonoMode(0);
                sample.setName(baseName);
                sample.setNumChannels(info.channels);
                sample.setOrigin(2);
                sample.setRate(info.sampleRate);
                sample.setRecording(recording);
                sample.setType(2);
                // Bars at the given tempo, truncated after adding 0.3: 120 BPM and 7.8 give 0.5 *
                // 7.8 + 0.3 = 4.2, so 4 bars. A result of 0 becomes half a bar.
                float bars = (int) (bpm / 240.0 * info.duration + 0.3);
                sample.setDefaultBars(bars == 0.0F ? 0.5F : bars);
                recording.setCopyrightProtected(true);
                recording.setLicenseType(0);
                recording.setOrganization("magix.com");
                recording.setOrigin(2);
                recording.setType(info.format);
                recording.setSourceFileName(file.getPath());
                unitOfWork.markChanged(sample);
                unitOfWork.markChanged(recording);
                unitOfWork.addLink(new RelationLink(sample, recording, "R_sample_recording"));
                // Saved right away; no PCM data is written before the save.
                unitOfWork.save();
                return sample;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Finds the sample note a pattern note should play and caches it on the note. Multi samples of
     * type 2 match by key range after transposition; other types match by exact note key. A note
     * with the same accent state wins, and otherwise the first key match is kept.
     */
    public static SampleNote findSampleNoteForPattern(int transposeOctaves, int pitch, MultiSample multiSample,
                                                      PatternNote note) {

        SampleNote result = null;
        if (multiSample == null || note == null) {
            return null;
        }

        // skip if already found
        if (note.sampleNote != null) {
            return note.sampleNote;
        }

        // For type 2, the key is the note key plus 12 per octave plus pitch. Key 60 with one
        // octave and pitch -2 gives 70, which matches a sample note spanning 68 to 72. Other types
        // ignore transposition.
        boolean liveSample = (multiSample.getType() == 2);
        int noteKey = note.getNoteKey();

        // liveSamples note composition: transposeOctaves + transposePitch + notekey
        if (liveSample) {
            noteKey = noteKey + transposeOctaves * 12 + pitch;
        }

        for (Iterator sn = multiSample.getSampleNotes().iterator(); sn.hasNext(); ) {
            SampleNote sampleNote = (SampleNote) sn.next();
            if (((liveSample && sampleNote.getKeyFrom() <= noteKey && sampleNote.getKeyTo() >= noteKey) ||
                    (!liveSample && sampleNote.getNoteKey() == note.getNoteKey()))) {
                // The first sample note with the same accent state ends the search. One with a
                // different accent state is only remembered if nothing was found before it.
                if ((sampleNote.isAccented() && note.isAccented()) || (!sampleNote.isAccented() && !note.isAccented())) {
                    result = sampleNote;
                    break;
                } else {
                    if (result == null) {
                        result = sampleNote;
                    }
                }

            }
        }

        // A null result is stored too, so the next call searches again.
        note.sampleNote = result;

        return note.sampleNote;

    }

    /**
     * Crossfades the end of a loop with the material just before the loop start, and cuts
     * everything after the loop end. When there is no loop start, or computeLoopPoints finds no
     * loop, the input array is returned.
     */
    public static short[] applyLoopCrossfade(PatternNote note, SampleNote sn, short[] rawData) {
        if (sn.getLoopStart() == 0) {
            note.queueIndex = 0;
            return rawData;
        }

        sn.getSample();
        // Sets the loop start (queueIndex), the inclusive loop end (repeatCount), the fade length
        // (bufferIndex) and the fade shape (sampleIndex) on the note.
        computeLoopPoints(note, sn, rawData);
        if (note.queueIndex == 0) {
            return rawData;
        }
        // The fade amount is read from note.sampleNote, not from sn, so the note must already hold
        // its matched sample note.
        float switchAmount = note.sampleNote.getFadePerLoop() / 100f;


        // apply cross-fading for loops
        float curveIter = (1F / note.bufferIndex);
        // The fade covers the last bufferIndex values up to the loop end, mixed with the same
        // number of values just before the loop start. queueIndex 1000, repeatCount 4999 and
        // bufferIndex 200 mix 4800-4999 with 800-999.
        int borderLeftIdx = note.repeatCount - note.bufferIndex + 1;
        int borderRightIdx = note.queueIndex - note.bufferIndex;
        // sampleIndex is a percentage that splits the fade between an equal-power sine/cosine
        // curve (eq1) and a linear one (eq2).
        float eq1 = note.sampleIndex / 100f;
        float eq2 = 1 - eq1;
        float calc = 0;

        for (int p = 0; p < note.bufferIndex; p++) {

            // 1.5707964F = PI / 2
            calc = (eq1 * (float) Math.sin(1.5707964F * p * curveIter));
            // At p = 0 the tail keeps weight eq1 + eq2 = 1 and the incoming side gets 0. Toward
            // the end, the tail weight falls toward 0 and the incoming weight rises toward
            // switchAmount.
            float calc2 = (eq1 * (float) Math.cos(1.5707964F * p * curveIter));
            float calc3 = (eq2 - p * eq2 * curveIter);
            if (calc3 < 0) {
                calc3 = 0;
            }

            float calc4 = (calc + p * eq2 * curveIter) * switchAmount;

            // The sum is clamped to the 16-bit range before it is written back into rawData in
            // place.
            int summation = ((int) ((calc3 + calc2) * rawData[borderLeftIdx + p]) + ((int) (calc4 * rawData[borderRightIdx + p])));
            summation = (summation > Short.MAX_VALUE) ? Short.MAX_VALUE : summation;
            summation = (summation < Short.MIN_VALUE) ? Short.MIN_VALUE : summation;
            rawData[borderLeftIdx + p] = (short) summation;
        }

        // cut the data after the loop end
        short[] datX = new short[note.repeatCount + 1];
        // The result holds repeatCount + 1 values, so playback ends on the inclusive loop end. The
        // faded tail was written into rawData itself.
        for (int j = 0; j < datX.length; j++) {
            datX[j] = rawData[j];
        }

        return datX;
    }

    /**
     * Sets the loop start, inclusive loop end and fade length on the note. They are either mapped
     * from the sample note's stored loop or, when none is stored, found from the volume envelope.
     * All three stay 0 when the sample note is not looped or nothing suitable is found.
     */
    public static void computeLoopPoints(PatternNote note, SampleNote sn, short[] rawData) {

        note.queueIndex = 0;
        note.repeatCount = 0;
        note.bufferIndex = 0;

        if (!sn.isSampleLooped()) {
            return;
        }

        Sample sample = sn.getSample();
        int nChannels = sample.getNumChannels();

        // Search windows and minimum lengths double for 44100 Hz samples.
        int sampleRateFactor = (sample.getRate() == 44100 ? 2 : 1);

        if (sn.getLoopStart() != 0) {

            // sample.pcmLength and rawData.length may differ, e.g. for a stereo version of a mono sample
            int pcmLen = sample.pcmLength;
            int rLen = rawData.length;
            if (pcmLen == 0) {
                return;
            }

            // Maps sample positions onto rawData. pcmLength 10000 with 20000 values gives factor
            // 2, so loop start 1000 and length 3000 give a start of 2000 and an end of 3999 * 2 =
            // 7998, made odd to 7997 for stereo.
            double factor = (double) rLen / (double) (pcmLen);

            note.queueIndex = (int) (sn.getLoopStart() * factor);

            // loopStart and loopEnd are both inclusive
            note.repeatCount = (int) ((sn.getLoopStart() + sn.getLoopLength() - 1) * factor);
            note.bufferIndex = (int) (factor * sn.getCrossFadeSamples());
            note.sampleIndex = sn.getCrossFadeEqpAmount();

            // In stereo the loop starts on a left value and ends on a right one, and the fade
            // covers whole frames.
            if (nChannels == 2) {
                if ((note.queueIndex % 2) != 0) {
                    note.queueIndex--;
                }

                if ((note.repeatCount % 2) == 0) {
                    note.repeatCount--;
                }

                // always make bufferIndex even for stereo
                if ((note.bufferIndex % 2) != 0) {
                    note.bufferIndex--;
                }
            }

            if (note.repeatCount >= rawData.length) {
                note.repeatCount = rawData.length - 1;
            }

            // shift smaller
            if (note.queueIndex - note.bufferIndex < 0) {
                // The fade may not reach before index 0, and the next check keeps it no longer
                // than the loop itself.
                note.bufferIndex = note.queueIndex;
            }

            if (note.repeatCount - note.queueIndex + 1 < note.bufferIndex) {
                note.bufferIndex = (note.repeatCount - note.queueIndex + 1);
            }

        } else if (note.queueIndex == 0) {
            // autofind loop points
            if (rawData == null || rawData.length < (22050 * nChannels * sampleRateFactor)) {
                // queueIndex was zeroed at the top, so this branch runs whenever no loop start is
                // stored. Data shorter than 22050 frames (doubled at 44100 Hz) gets no loop.
                return;
            }

            // peak within the first half of the data
            ShortIntPair peakPoint = findPeakPoint(rawData, 0, rawData.length / 2);

            List<ShortIntPair> volumePoints = new ArrayList<ShortIntPair>();

            // Volume envelope: one peak per window of 512 frames, or 1024 frames at 44100 Hz.
            for (int i = 0; i < rawData.length; i += 512 * nChannels * sampleRateFactor) {
                ShortIntPair stampFx = findPeakPoint(rawData, i, (512 * nChannels * sampleRateFactor));
                volumePoints.add(stampFx);
            }

            short sustainedVol = averageSustainedVolume(volumePoints);

            ShortIntPair startPoint = peakPoint;
            ShortIntPair endPoint = null;

            boolean justMoved = false;
            for (int i = 0; i < volumePoints.size(); i++) {
                ShortIntPair point = volumePoints.get(i);

                // start searching from the peak on
                if (point.intValue >= peakPoint.intValue)
                    justMoved = true;

                // volume within -20% / +20% of the sustained volume
                if (justMoved && (point.shortValue > sustainedVol && point.shortValue < 1.2 * sustainedVol
                        || point.shortValue <= sustainedVol && point.shortValue > 0.8 * sustainedVol)) {

                    // From the peak on, the first window within 20% of the sustained level starts
                    // a candidate. Its drop point must lie at least 11025 frames later (doubled at
                    // 44100 Hz); otherwise the scan resumes after that drop point.
                    endPoint = findDropPoint(volumePoints, i, sustainedVol);

                    if (endPoint.intValue - point.intValue >= 11025 * nChannels * sampleRateFactor) {
                        String message = "Found startpoint " + point.intValue;
                        startPoint = point;
                        break;
                    }
                    String message = "drop point too short, startPoint.pos =" + point.intValue + ", dropPoint.pos=" + endPoint.intValue;

                    // continue after the drop point
                    int k = i;
                    // Finds the drop point's position in the list by identity. If it does not lie
                    // at or after i, the scan continues from i.
                    while (true) {
                        if (k >= volumePoints.size()) {
                            k = i;
                            break;
                        }
                        if (volumePoints.get(k) == endPoint) {
                            break;
                        }
                        k++;
                    }

                    i = k;
                }

                // Cleared on every pass that does not break, so endPoint is non-null only after a
                // successful break.
                endPoint = null;
            }

            // A found window larger than 32000 frames (doubled at 44100 Hz) is shrunk by 512
            // values from both ends, which moves the envelope point objects themselves.
            if (endPoint != null) {

                // reduce the window size
                while (endPoint.intValue - startPoint.intValue > 32000 * nChannels * sampleRateFactor) {
                    endPoint.intValue -= 512;
                    startPoint.intValue += 512;
                }
                int windowSize = endPoint.intValue - startPoint.intValue;
                windowSize = (windowSize / 2);
                if ((windowSize % 2) != 0) windowSize--;

                // The loop starts halfway into the window, ends at the drop point made odd, and
                // the fade spans the whole loop. A start of 10000 and an end of 50000 give a half
                // window of 20000, a loop from 30000 to 49999, and a fade of 20000.
                int qIndex = startPoint.intValue + windowSize;

                note.queueIndex = qIndex;
                note.repeatCount = endPoint.intValue;
                if ((note.repeatCount % 2) == 0) {
                    note.repeatCount--;
                }
                note.bufferIndex = note.repeatCount - note.queueIndex + 1;
            }
        }
    }


    /**
     * Returns the largest absolute value in the range together with its index, moved down to the
     * frame's left value. An all-zero range gives value 0 at index 0, and ranges past the array
     * end are cut.
     */
    private static ShortIntPair findPeakPoint(short[] other, int offset, int len) {

        ShortIntPair result = new ShortIntPair();

        if (offset < 0) {
            offset = 0;
        }

        if (offset + len > other.length) {
            len = other.length - offset;
        }


        result.shortValue = 0;
        result.intValue = 0;

        for (int i = offset; i < offset + len; i++) {
            // absolute value
            short absValue = (short) Math.abs(other[i]);

            // find new max
            if (absValue > result.shortValue) {
                result.shortValue = absValue;
                result.intValue = i;

                if ((result.intValue % 2) != 0) {
                    result.intValue = result.intValue - 1;
                }
            }

        }

        String range = "getPeakVolume (" + offset + "-" + (offset + len - 1) + ")";
        String message = "returning " + ((int) result.shortValue);

        return result;

    }

    /**
     * Scans the envelope from offset for a run of windows below 70% of the sustained level. It
     * stops once more than four such windows follow one another and the current one is quieter
     * than the window just before the run. It then returns the window three before the run
     * started, so a run from 16 to 20 that stops at 20 returns window 12. The index never goes
     * below 0.
     */
    private static ShortIntPair findDropPoint(List<ShortIntPair> volumePoints, int offset, short sustainedVol) {

        int dropX = 0;
        int i = offset;

        for (; i < volumePoints.size(); i++) {
            ShortIntPair max = volumePoints.get(i);

            // check for small volume
            if (max.shortValue < sustainedVol * 0.7F) {
                String message = "(" + dropX + ") Warning: Volume drops to " + (int) max.shortValue;

                dropX++;
                if (dropX > 4 && max.shortValue < volumePoints.get(i - dropX).shortValue) {
                    break;
                }

            } else {
                dropX = 0;
            }
        }

        // return a few steps before the beat starts again
        int resultIdx = i - dropX - 3;

        return volumePoints.get(resultIdx >= 0 ? resultIdx : 0);
    }

    /**
     * Estimates the most common level of the envelope; fewer than 8 points give the middle one.
     * Otherwise the mean of the middle half is the first guess. Each round averages the windows
     * within 10% of the current level and keeps that average if more windows agreed than in any
     * earlier round. The first window outside the band becomes the next level, and scanning goes
     * on from there.
     */
    private static short averageSustainedVolume(List<ShortIntPair> volumePoints) {

        if (volumePoints.size() == 0) {
            return 0;
        }
        if (volumePoints.size() < 8) {
            return volumePoints.get(volumePoints.size() / 2).shortValue;
        }

        // With 20 points, the middle half is indices 5 to 14.
        int start = volumePoints.size() / 4;
        int end = volumePoints.size() - volumePoints.size() / 4;
        int val = 0;
        int accum = 0;

        for (int k = start; k < end; k++) {
            val += volumePoints.get(k).shortValue;
            accum++;
        }

        short result = (short) ((float) val / (float) accum);
        short sustainedVol = result;
        int maxCount = 0;

        while (true) {
            int count = 0;
            int nextStart = 0;
            short nextVol = 0;
            int sum = 0;

            for (; start < end; start++) {
                ShortIntPair pt = volumePoints.get(start);

                if (pt.shortValue > sustainedVol) {
                    if (pt.shortValue < 1.1 * sustainedVol) {
                        count++;
                        sum += pt.shortValue;
                    } else if (nextStart == 0) {
                        nextVol = pt.shortValue;
                        nextStart = start;
                    }
                } else if (pt.shortValue > 0.9 * sustainedVol) {
                    count++;
                    sum += pt.shortValue;
                } else if (nextStart == 0) {
                    nextVol = pt.shortValue;
                    nextStart = start;
                }
            }

            if (count != 0 && count > maxCount) {
                result = (short) ((float) sum / (float) count);
                maxCount = count;
            }

            // stop at the end or at a silent level, from which the scan would not advance
            if (nextStart == 0 || nextVol == 0) {
                return result;
            }
            // start is not reset, so each round scans only from the previous round's first outlier
            // onward, which keeps the loop moving toward end.
            start = nextStart;
            sustainedVol = nextVol;
        }
    }

    /**
     * Derives a token from tok. A fixed character array is passed through xorChars with key 31,
     * tok is appended in decimal, and the SHA-256 hex of that text is returned, so the same tok
     * always gives the same token.
     */
    public static String tokenForLong(long tok) {

        String base = "E'-'*h(g'";
        char[] comp = String.valueOf(base).toCharArray();
        comp = xorChars(comp, 31);
        String seed = String.valueOf(comp);
        String y = seed + tok;
        return sha256Hex(y);
    }

    /**
     * Returns a fixed text after xorChars with key 7. The value is neither hashed nor cached and
     * is rebuilt on every call.
     */
    public static String getDerivedSeed() {
        String t = "JNNENmFIE`lvoln@>p7EFVBAFFHDFV?FJNNED`LDFVBFjh>WSUWQVoFe~2V__dDBn0Ec>WPlOE_5dKkb3vWMVVU}WH}j}oLj4>KC_nM1Ml\u007fpL,nDOnPBj~~CHb6lmeOR4>ulE\u007fkdtd3bMT^~a0nOPpqT7cTfeEBpKujl`J,``^mu?caH_Ulie>012`PV4`_?>BKh26,BekATtnCrjfn@LDAdAo0NF?TT6~pdnlEvRBc,w~BTS3C3EJK7vVqmSMQUF1i?m1Jv45im,3ddo4OjC1E}vpQeCj~mU,0h@Ffl62hS3j~k4npeo\u007fh4_7}0\u007fIcswWqUmlm>?,kTHpWt1^qA^Rc`IkaQWOUNS}NuFP,P}R7fsQ>e}efnpDn76B6C^Epm}pNCFVFE";
        String x = String.valueOf(xorChars(t.toCharArray(), 7));
        return x;

    }

    /**
     * Works in place and returns the same array; applying the same key twice restores the input.
     */
    private static char[] xorChars(char[] in, int key) {
        for (int a = 0; a < in.length; a++) {
            in[a] = (char) (in[a] ^ key);

        }
        return in;
    }

    /**
     * Hex digest of the default-charset bytes, built like the other hash helpers here. Returns the
     * empty string if SHA-256 is unavailable.
     */
    private static String sha256Hex(String val) {
        String result = "";
        MessageDigest digest = null;
        byte[] rawHash;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            rawHash = digest.digest(val.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < rawHash.length; i++) {
                String hex = Integer.toHexString(0xFF & rawHash[i]);
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        return result;
    }

    public static boolean isMultiSampleExportable(MultiSample multiSample, DatabaseHelper helper) {

        for (Iterator sn = multiSample.getSampleNotes().iterator(); sn.hasNext(); ) {

            SampleNote sampleNote = (SampleNote) sn.next();
            if (sampleNote.getSample() == null) {
                return false;
            }
            Sample sample = sampleNote.getSample();
            sample.loadRecording(helper);

            if (sample.getRecording() == null)
                return false;

            // go further only if sample was imported
            if ((sample.getOrigin() == 1 || sample.getOrigin() == 2)) {
                if (sample.getRecording().isCopyrightProtected() || sample.getRecording().isSamplesProtected()) {
                    return false;
                } else if (sample.getUploadStatus() == 14) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * True only if every sample in slot of every part has its audio file: a single sample
     * directly, a multi sample through every note's sample. An entry with neither ends the check
     * with false. Works only on the graph already in memory and loads nothing.
     */
    public static boolean allSamplesCached(Project proj) {
        for (Iterator pits = proj.getPartsAsList().iterator(); pits.hasNext(); ) {
            Part part = (Part) pits.next();

            for (Iterator racks = part.getRacksAsList().iterator(); racks.hasNext(); ) {
                Rack rack = (Rack) racks.next();

                for (Iterator slots = rack.getSlotsAsList().iterator(); slots.hasNext(); ) {
                    Slot slot = (Slot) slots.next();

                    for (Iterator sitses = slot.getSamplesInSlot().iterator(); sitses.hasNext(); ) {
                        SampleInSlot sis = (SampleInSlot) sitses.next();

                        if (sis.getSample() == null) {
                            if (sis.getMultiSample() != null) {
                                boolean cached = true;
                                for (Iterator snotes = sis.getMultiSample().getSampleNotes().iterator(); snotes.hasNext(); ) {
                                    SampleNote nn = (SampleNote) snotes.next();
                                    if (nn.getSample() == null) {
                                        cached = false;
                                        break;
                                    }
                                    Sample ns = nn.getSample();
                                    if (!ns.hasAudioFile()) {
                                        cached = false;
                                        break;
                                    }
                                }
                                if (!cached) {
                                    return false;
                                }
                            } else {
                                return false;
                            }

                        } else {
                            Sample samp = sis.getSample();
                            if (!samp.hasAudioFile()) {
                                return false;
                            }
                        }
                    }
                }

            }
        }
        return true;
    }

    /**
     * Same walk as allSamplesCached, applying the rules of isMultiSampleExportable. A single
     * sample's recording is loaded only when it is not yet present, and an entry with neither a
     * sample nor a multi sample makes the project not exportable.
     */
    public static boolean isProjectExportable(Project proj, DatabaseHelper helper) {
        for (Iterator pits = proj.getPartsAsList().iterator(); pits.hasNext(); ) {
            Part part = (Part) pits.next();

            for (Iterator racks = part.getRacksAsList().iterator(); racks.hasNext(); ) {
                Rack rack = (Rack) racks.next();

                for (Iterator slots = rack.getSlotsAsList().iterator(); slots.hasNext(); ) {
                    Slot slot = (Slot) slots.next();

                    for (Iterator sitses = slot.getSamplesInSlot().iterator(); sitses.hasNext(); ) {
                        SampleInSlot sis = (SampleInSlot) sitses.next();

                        if (sis.getSample() == null) {
                            if (sis.getMultiSample() != null) {
                                if (!isMultiSampleExportable(sis.getMultiSample(), helper)) {
                                    return false;
                                }

                            } else {
                                return false;
                            }

                        } else {
                            if (sis.getSample().getRecording() == null)
                                sis.getSample().loadRecording(helper);

                            if (sis.getSample().getRecording() == null)
                                return false;

                            // go further only if sample was imported
                            if ((sis.getSample().getOrigin() == 1 || sis.getSample().getOrigin() ==
                                    2)) {
                                if (sis.getSample().getRecording().isCopyrightProtected() || sis.getSample().getRecording().isSamplesProtected()) {
                                    return false;
                                } else if (sis.getSample().getUploadStatus() == 14) {
                                    return false;
                                }
                            }
                        }
                    }
                }

            }
        }
        return true;
    }


    /**
     * Returns a token stored in the "uFXloops" preferences and creates it on first use. The new
     * token is the current time in milliseconds; if the device id is longer than 5 characters, its
     * first 5 characters replace the first 3 digits. So "1234567890123" with id "ABCDEF" gives
     * "ABCDE4567890123". The token is committed, so later calls return the same value.
     */
    public static String getDeviceToken(Context context) {
        AppSession.getInstance();
        SharedPreferences settings = context.getSharedPreferences("uFXloops", Context.MODE_PRIVATE);
        String ufxDeviceToken = settings.getString("ufxDeviceToken", "");

        if ("".equals(ufxDeviceToken)) {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String s = telephonyManager.getDeviceId();

            ufxDeviceToken = "" + System.currentTimeMillis();
            if (s != null && s.length() > 5) {
                s = s.substring(0, 5);
                ufxDeviceToken = s.concat(ufxDeviceToken.substring(3, ufxDeviceToken.length()));
            }
            AppSession.getInstance();
            settings.edit().putString("ufxDeviceToken", ufxDeviceToken).commit();
        }

        return ufxDeviceToken;

    }

    /**
     * returnCode:
     * 0 ok,
     * 1 loading or testing a library failed
     */
    public static IntStringPair loadNativeLibraries(Context context) {
        IntStringPair result = new IntStringPair();
        result.intValue = 0;
        StringBuilder messages = new StringBuilder();
        // Each library is tried with System.loadLibrary first and extracted from the APK when that
        // fails. A failure sets the return code, but the remaining libraries are still tried.
        try {
            System.loadLibrary("ufxaudio");
            messages.append("loadLibrary ufxaudio ok.\n");
        } catch (UnsatisfiedLinkError lerr) {
            messages.append("loadLibrary ufxaudio: fail.\n");
            int ret = SampleUtils.loadLibraryManually(context, "ufxaudio");
            if (ret != 0) {
                messages.append("loadLibrary ufxaudio manually: fail.\n");
                messages.append("retcode " + ret + "\n");
                result.intValue = 1;
            }
        }
        try {
            System.loadLibrary("ufxogg");
            messages.append("loadLibrary ufxogg ok.\n");
        } catch (UnsatisfiedLinkError lerr) {
            messages.append("loadLibrary ufxogg: fail.\n");
            int ret = SampleUtils.loadLibraryManually(context, "ufxogg");
            if (ret != 0) {
                messages.append("loadLibrary ufxogg manually: fail.\n");
                messages.append("retcode " + ret + "\n");
                result.intValue = 1;
            }
        }

        try {
            System.loadLibrary("ufxvorbis");
            messages.append("loadLibrary ufxvorbis ok.\n");
        } catch (UnsatisfiedLinkError lerr) {
            messages.append("loadLibrary ufxvorbis: fail.\n");
            int ret = SampleUtils.loadLibraryManually(context, "ufxvorbis");
            if (ret != 0) {
                messages.append("loadLibrary ufxvorbis manually: fail.\n");
                messages.append("retcode " + ret + "\n");
                result.intValue = 1;
            }
        }
        try {
            System.loadLibrary("ufxvorbis-stream");
            messages.append("loadLibrary ufxvorbis-stream ok.\n");
        } catch (UnsatisfiedLinkError lerr) {
            messages.append("loadLibrary ufxvorbis-stream: fail.\n");
            int ret = SampleUtils.loadLibraryManually(context, "ufxvorbis-stream");
            if (ret != 0) {
                messages.append("loadLibrary ufxvorbis-stream manually: fail.\n");
                messages.append("retcode " + ret + "\n");
                result.intValue = 1;
            }
        }
        // caution: skip native methods call if above try-catches failed!
        if (result.intValue == 0) {
            // Two native calls on zeroed buffers check that the mixer's methods are actually
            // bound. An UnsatisfiedLinkError here triggers a manual reload of all four libraries
            // in order, stopping at the first failure, followed by one more test.
            PCMMixer mixer = new PCMMixer();
            try {
                mixer.transformNativeMonoShortArrayToStereoIntArray(0.8f, 1, 0, new short[5000], 0,
                        new int[10000], 0, 0, 10000, 1, 0, 1, 0, 0, 5000, 0);
                mixer.transformNativeStereoShortArrayToStereoIntArray(0.8f, 1, 0, new short[10000], 0,
                        new int[10000], 0, 0, 10000, 1, 0, 1, 0, 0, 10000, 0);
                result.stringValue = messages.toString();
                result.intValue = 0;
            } catch (UnsatisfiedLinkError le) {
                messages.append("Testing Library ufxaudio failed. Loading Manually. \n");
                int retCode = 0;
                retCode = loadLibraryManually(context, "ufxaudio");
                if (retCode == 0) {
                    retCode = loadLibraryManually(context, "ufxogg");
                }
                if (retCode == 0) {
                    retCode = loadLibraryManually(context, "ufxvorbis");
                }
                if (retCode == 0) {
                    retCode = loadLibraryManually(context, "ufxvorbis-stream");
                }

                if (retCode == 0) {
                    try {
                        // lib should now be loaded
                        mixer.transformNativeMonoShortArrayToStereoIntArray(0.8f, 1, 0, new short[5000], 0,
                                new int[10000], 0, 0, 10000, 1, 0, 1, 0, 0, 5000, 0);
                        mixer.transformNativeStereoShortArrayToStereoIntArray(0.8f, 1, 0, new short[10000], 0,
                                new int[10000], 0, 0, 10000, 1, 0, 1, 0, 0, 10000, 0);
                        result.stringValue = messages.toString();
                        result.intValue = 0;
                    } catch (UnsatisfiedLinkError ef) {
                        messages.append("Testing ufxaudio lib after manual loading Failed.\n");
                        result.stringValue = messages.toString();
                        result.intValue = 1;
                    }

                } else {
                    messages.append("Manual Loading of Libs failed now.\n");
                    result.intValue = 1;
                    result.stringValue = messages.toString();
                }
            }
        } else {
            result.stringValue = messages.toString();
        }

        return result;
    }

    /**
     * Copies lib<name>.so for the device's primary ABI out of the installed APK into the app's
     * files directory and loads it by absolute path. Returns 0 on success, 1 if linking fails and
     * 2 on an I/O error; other exceptions propagate.
     */
    private static int loadLibraryManually(Context context, String libName) {
        ApplicationInfo ai = context.getApplicationInfo();

        String apkPath = ai.sourceDir;

        // get the application data directory
        String filesDir = context.getFilesDir().toString();

        // build the name of the zip entry & destination
        String soname = "lib" + libName + ".so";
        File f = null;
        try {

            // remove an existing file
            String pp = filesDir + File.separator + soname;
            f = new File(pp);
            f.delete();

            String zipEntryName = "lib/" + Build.CPU_ABI + "/" + soname;
            ZipExtractor.extractEntry(apkPath, zipEntryName, filesDir);
            System.load(f.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            return 1;
        } catch (IOException e) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns a new reversed array and leaves dest unchanged. Stereo data is reversed frame by
     * frame so the channels stay in order: [L0, R0, L1, R1] becomes [L1, R1, L0, R0]. Stereo input
     * must have an even length.
     */
    public static short[] reverseSamples(Sample sampl, short[] dest) {
        short[] reversed = null;
        reversed = new short[dest.length];

        if (sampl.getNumChannels() == 1) {
            // mono
            for (int i = 0; i < reversed.length; i++) {
                reversed[i] = dest[dest.length - i - 1];
            }
        } else {
            // stereo
            for (int i = 0; i < reversed.length; i += 2) {
                reversed[i] = dest[dest.length - i - 2];
                reversed[i + 1] = dest[dest.length - i - 1];
            }
        }

        return reversed;

    }


    /**
     * Maps the trim positions of a SampleInSlot onto its cached PCM data and stores them in the
     * voice state.
     */
    public static void applyTrimPositions(VoiceState si) {

        // Only voices whose playable is exactly SampleInSlot are handled; a subclass or any other
        // playable type is skipped.
        if (si.playable.getClass() == SampleInSlot.class) {
            SampleInSlot sp = (SampleInSlot) si.playable;
            if (sp.getSample() == null) {
                return;
            }
            int pcmLen = sp.getSample().pcmLength;
            // Trimming applies when the start is not 0, or when an end is set (not -1) and is not
            // the last sample index. Otherwise the voice state keeps its current range.
            if (sp.getStartPos() != 0 || sp.getEndPos() != -1 && sp.getEndPos() != pcmLen - 1) {
                short[] pcmCache = sp.getCachedPCMData();
                if (pcmCache == null) {
                    return;
                }
                int cachedLen = pcmCache.length;

                int actualStart = 0;
                int actualEnd = 0;

                // cachedPCMData might already be transposed
                double mult = (double) cachedLen / (double) pcmLen;

                // Trim positions are in original sample units and are scaled to the cached length.
                // pcmLength 10000 with 20000 cached values gives factor 2, so start 1001 becomes
                // 2002 and end 5000 becomes 10000, made odd to 9999 in stereo.
                actualStart = (int) Math.round(sp.getStartPos() * mult);
                actualEnd = (int) Math.round(sp.getEndPos() * mult);

                // A rounded position past the last index is pulled back by one.
                if (actualStart > (cachedLen - 1)) {
                    actualStart--;
                }
                if (actualEnd > (cachedLen - 1)) {
                    actualEnd--;
                }

                if (sp.getSample().getNumChannels() == 2) {
                    if ((actualStart % 2) != 0) {
                        actualStart--;
                    }
                    if ((actualEnd % 2) == 0) {
                        actualEnd--;
                    }
                }
                String message = "Setting startPos=" + actualStart + ", endPos=" + actualEnd + " for " + sp.getSample().getName();
                si.loopStart = actualStart;
                si.lastIndex = actualEnd;
            }
        }
    }


    // GUI Label Helper
    public static CharSequence fxSendLabel(Context context, int val) {
        // Label text, a space, the raw value and a percent sign; val 40 ends in " 40%".
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.fxsend_label)).append(" ").append(val).append(
                "%");
        return panLabel.toString();
    }

    /**
     * Same format as fxSendLabel with the reverb gain label; the value is shown as given, not
     * scaled.
     */
    public static CharSequence reverbGainLabel(Context context, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.reverbgain_label)).append(" ").
                append(val).append("%");
        return panLabel.toString();
    }

    /**
     * Same format, using the reverb send label.
     */
    public static CharSequence reverbSendLabel(Context context, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.reverbsend_label)).append(" ").
                append(val).append("%");
        return panLabel.toString();
    }

    /**
     * Same format, using the effect-to-reverb label.
     */
    public static CharSequence fxToReverbLabel(Context context, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.fxToReverb_label)).append(" ").
                append(val).append("%");
        return panLabel.toString();
    }

    /**
     * Same format, using the feedback label.
     */
    public static CharSequence feedbackLabel(Context context, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.feedback_label)).append(" ").
                append(val).append("%");
        return panLabel.toString();
    }

    /**
     * The knob percentage goes through sqrtCurveToHz, which falls from 16000 Hz at 0 to 0 Hz at
     * 100. val 50 gives 2546, shown as "2546.0 Hz" because the int is appended as a float. Values
     * above 9999 are shown in kHz with one decimal, so 0 gives "16.0 KHz".
     */
    public static CharSequence fxHighCutLabel(Context context, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.fxHighCut_label));
        panLabel.append(" ");
        float hz = SampleUtils.sqrtCurveToHz(val / 100f);
        if (hz > 9999) {
            panLabel.append(Math.round(hz / 100f) / 10f).append(" KHz");
        } else {
            panLabel.append(hz).append(" Hz");
        }
        return panLabel.toString();
    }

    /**
     * Same falling curve and format as fxHighCutLabel, with the master label.
     */
    public static CharSequence masterHighCutLabel(Context context, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.masterhicut_label));
        panLabel.append(" ");
        float hz = SampleUtils.sqrtCurveToHz(val / 100f);
        if (hz > 9999) {
            panLabel.append(Math.round(hz / 100f) / 10f).append(" KHz");
        } else {
            panLabel.append(hz).append(" Hz");
        }
        return panLabel.toString();
    }

    /**
     * Uses powerCurveToHz, which rises from 0 Hz at 0 to 16000 Hz at 100. val 50 gives 1000.0 Hz,
     * and val 90 gives 10498, shown as 10.5 KHz.
     */
    public static CharSequence formatPowerCurveLabel(String label, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(label);
        panLabel.append(" ");
        float hz = SampleUtils.powerCurveToHz(val / 100f);
        if (hz > 9999) {
            panLabel.append(Math.round(hz / 100f) / 10f).append(" KHz");
        } else {
            panLabel.append(hz).append(" Hz");
        }
        return panLabel.toString();
    }

    /**
     * Caller-supplied label with the falling square-root curve of fxHighCutLabel.
     */
    public static CharSequence formatSqrtCurveLabel(String label, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(label);
        panLabel.append(" ");
        float hz = SampleUtils.sqrtCurveToHz(val / 100f);
        if (hz > 9999) {
            panLabel.append(Math.round(hz / 100f) / 10f).append(" KHz");
        } else {
            panLabel.append(hz).append(" Hz");
        }
        return panLabel.toString();
    }

    /**
     * Low-cut labels use the rising power curve, so the shown frequency grows with the knob.
     */
    public static CharSequence masterLowCutLabel(Context context, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.masterlowcut_label));
        panLabel.append(" ");
        float hz = SampleUtils.powerCurveToHz(val / 100f);
        if (hz > 9999) {
            panLabel.append(Math.round(hz / 100f) / 10f).append(" KHz");
        } else {
            panLabel.append(hz).append(" Hz");
        }
        return panLabel.toString();
    }

    /**
     * Same rising curve and format as masterLowCutLabel, with the effect low-cut label.
     */
    public static CharSequence fxLowCutLabel(Context context, int val) {
        StringBuilder panLabel = new StringBuilder(20);
        panLabel.append(context.getResources().getString(R.string.fxLowCut_label));
        panLabel.append(" ");
        float hz = SampleUtils.powerCurveToHz(val / 100f);
        if (hz > 9999) {
            panLabel.append(Math.round(hz / 100f) / 10f).append(" KHz");
        } else {
            panLabel.append(hz).append(" Hz");
        }
        return panLabel.toString();
    }


    /**
     * Same result as floatToPercent: truncates, so 0.999 gives 99.
     */
    public static int floatToPercentInt(float value) {
        return (int) (value * 100);
    }

    public static float percentToFloatValue(int value) {
        return (float) value / 100F;
    }

    /**
     * Runs the low-pass in native code on the shared mixer; sampleMem is the caller-owned array
     * passed with every buffer.
     */
    public static void applyLowPassFilter(int[] src, int[] dst, int[] sampleMem, float alpha) {
        ensureMixer();
        mixer.processNativeLPFilter(src, dst, sampleMem, alpha);
    }

    /**
     * With a = (1 + b) / 2 and c = -a, a constant input cancels in the first two terms and the
     * output decays by b each step, so steady offsets are removed; b = 0.9 gives a = 0.95. on
     * means interleaved stereo, where a channel's previous sample lies two places back. x1 and y2
     * carry the last input and output across calls, one entry per channel.
     */
    public static void applyStereoFilterOrder2(boolean on, float b, short[] x, short[] y, short[] x1, short[] y2) {
        // y[n] = a*x[n] + c*x[n-1] + b*y[n-1]
        float a = (1 + b) / 2;
        float c = -(1 + b) / 2;

        if (on) {
            // process 1st
            y[0] = (short) (a * x[0] + c * x1[0] + b * y2[0]);
            y[1] = (short) (a * x[1] + c * x1[1] + b * y2[1]);

            for (int i = 2; i < x.length; i++) {
                // process rest of buffer
                y[i] = (short) (a * x[i] + c * x[i - 2] + b * y[i - 2]);
            }

            // store last output values back
            y2[0] = y[y.length - 2];
            y2[1] = y[y.length - 1];

            x1[0] = x[x.length - 2];
            x1[1] = x[x.length - 1];
        } else {
            // process 1st
            y[0] = (short) (a * x[0] + c * x1[0] + b * y2[0]);

            for (int i = 1; i < x.length; i++) {
                // process rest of buffer
                y[i] = (short) (a * x[i] + c * x[i - 1] + b * y[i - 1]);
            }

            // store last output values back
            y2[0] = y[y.length - 1];
            x1[0] = x[x.length - 1];
        }
    }

    /**
     * One-pole smoother y[n] = (1 - b) * x[n] + b * y[n-1]. A constant input of 1000 settles at
     * 1000, and with b = 0.9 each output moves 10% of the way toward the input. Stereo layout and
     * the y2 state work as in applyStereoFilterOrder2.
     */
    public static void applyStereoOnePole(boolean on, float b, short[] x, short[] y, short[] y2) {
        float a = (1 - b);

        if (on) {
            // process 1st
            y[0] = (short) (a * x[0] + b * y2[0]);
            y[1] = (short) (a * x[1] + b * y2[1]);

            for (int i = 2; i < x.length; i++) {
                // process rest of buffer
                y[i] = (short) (a * x[i] + b * y[i - 2]);
            }

            // store last output values back
            y2[0] = y[y.length - 2];
            y2[1] = y[y.length - 1];

        } else {
            // process 1st
            y[0] = (short) (a * x[0] + b * y2[0]);

            for (int i = 1; i < x.length; i++) {
                // process rest of buffer
                y[i] = (short) (a * x[i] + b * y[i - 1]);
            }

            // store last output values back
            y2[0] = y[y.length - 1];
        }
    }

    /**
     * Native high-pass on the shared mixer, with two caller-owned state arrays passed with every
     * buffer.
     */
    public static void applyHighPassFilter(int[] src, int[] dst, int[] sampleMem1, int[] sampleMem2, float alpha) {
        ensureMixer();
        mixer.processNativeHPFilter(src, dst, sampleMem1, sampleMem2, alpha);
    }

    /**
     * Falling curve: 16000 Hz at 0 and 0 Hz at 1, with the fourth root making it drop fast near 0;
     * 0.5 gives 2546.
     */
    private static int sqrtCurveToHz(float val) {
        float adjustedValue = (float) (16000 - Math.sqrt(Math.sqrt(val)) * 16000);
        return Math.round(adjustedValue);

    }


    /**
     * Rising curve: val to the fourth power times 16000, so 0.5 gives 1000 and 1 gives 16000.
     */
    private static int powerCurveToHz(float val) {
        float adjustedValue = (float) (Math.pow(val, 4) * 16000);
        return Math.round(adjustedValue);
    }


    /**
     * Fixed app folder under external storage, created if missing. The path is returned even if
     * creation fails.
     */
    public static File getAppDataDir() {
        // Path to Android specific app data directory
        File root = Environment.getExternalStorageDirectory();
        File appDataDir = new File(root, "Android/data/de.ufxmedia.ufxloops");
        if (!appDataDir.exists()) {
            try {
                appDataDir.mkdirs();
            } catch (Exception e) {

            }
        }
        return appDataDir;
    }

    /**
     * Runs only while the old folder in external storage exists. It copies that folder into the
     * app data folder, then rewrites every project and multi sample sound file path longer than 3
     * characters by swapping the external storage root for the app data folder. All changes are
     * saved in one unit of work, and the old folder is not removed here.
     */
    public static void relinkSoundFiles(DatabaseHelper dbHelper) {
        // check if old dir exists - if so copy to appDataDir
        File oldDir = new File(Environment.getExternalStorageDirectory(), "uFXloops");
        File newDir = new File(SampleUtils.getAppDataDir(), "uFXloops");
        if (oldDir.exists()) {
            ProjectExporter.copyDirectoryTree(oldDir, newDir, "export/projects");

            // now update DB and replace sdcard/uFXloops with Android/data/de.ufxmedia.ufxloops/uFXloops
            String oldPath = Environment.getExternalStorageDirectory().getPath();
            String newPath = getAppDataDir().getPath();

            // update soundFile paths
            UnitOfWork unitOfWork = new UnitOfWork(dbHelper);
            List<Project> projects = (List<Project>) dbHelper.query(Project.class, null);
            for (Project project : projects) {
                if (project.getSoundFile() != null &&
                        project.getSoundFile().length() > 3) {
                    // Every occurrence of the old root is replaced, so <root>/uFXloops/a.ogg
                    // becomes <appdata>/uFXloops/a.ogg.
                    String newRef = project.getSoundFile().replace(oldPath, newPath);
                    project.setSoundFile(newRef);
                    unitOfWork.markChanged(project);
                }
            }

            // update soundFile paths in multisamples
            List<MultiSample> multiSamples = (List<MultiSample>) dbHelper.query(MultiSample.class, null);
            for (MultiSample multiSample : multiSamples) {
                if (multiSample.getSoundFile() != null &&
                        multiSample.getSoundFile().length() > 3) {
                    String newRef = multiSample.getSoundFile().replace(oldPath, newPath);
                    multiSample.setSoundFile(newRef);
                    unitOfWork.markChanged(multiSample);
                }
            }

            unitOfWork.save();
        }
    }

    /**
     * Creates uFXloops/export/projects under external storage when it is missing.
     */
    public static boolean ensureExportDir() {
        try {
            File exportDir = new File(Environment.getExternalStorageDirectory(), "uFXloops/export/projects");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Return publicly accessible dir where to store exported Projects and Samples
     */
    public static File getExportDir() {
        // Returns a base folder, not the export folder itself: the external storage root when
        // uFXloops/export/projects exists there, and the app data folder otherwise.
        File cand = new File(Environment.getExternalStorageDirectory(), "uFXloops/export/projects");

        return cand.exists() && cand.isDirectory() ?
                Environment.getExternalStorageDirectory() :
                getAppDataDir();

    }

    /**
     * Knob 100 gives 6 steps, and each full 10 below adds one: 55 gives 6 + 4 = 10, and 0 gives
     * 16.
     */
    public static int knobToSteps(int val) {
        return 6 + ((100 - val) / 10);
    }

    /**
     * Inverse of knobToSteps for knob values that are multiples of 10: 6 steps give 100 and 16
     * give 0.
     */
    public static int stepsToKnob(int val) {
        return 100 - (10 * val - 60);
    }

    /**
     * Converts names such as "c4" or "c#4" to a key number: the letter's semitone, plus 1 for '#',
     * plus (octave + 2) * 12. So "c4" gives 72, "c#4" gives 73 and "a3" gives 69. Null, blank,
     * wrong-length names and unparsable octaves give 0, and an unknown letter counts like c.
     */
    public static int noteNameToSemitones(String noteName) {

        if (noteName == null || "".equals(noteName.trim())) {
            return 0;
        }

        String nn = noteName.toLowerCase(Locale.ENGLISH);
        if (!(nn.length() == 2 || nn.length() == 3))
            return 0;

        int result = 0;
        int octave = 0;
        boolean sharp = false;
        // e.g. c#4 or c4
        if (nn.length() == 3 && nn.contains("#")) {
            sharp = true;
            try {

                octave = Integer.parseInt(nn.substring(2));

            } catch (Exception e) {
                return 0;

            }
        }
        if (nn.length() == 2) {
            try {
                octave = Integer.parseInt(nn.substring(1));
            } catch (Exception e) {
                return 0;
            }
        }

        if (nn.charAt(0) == 'c') {
            // nothing to add
        } else if (nn.charAt(0) == 'd') {
            result += 2;
        } else if (nn.charAt(0) == 'e') {
            result += 4;
        } else if (nn.charAt(0) == 'f') {
            result += 5;
        } else if (nn.charAt(0) == 'g') {
            result += 7;
        } else if (nn.charAt(0) == 'a') {
            result += 9;
        } else if (nn.charAt(0) == 'b') {
            result += 11;
        }

        if (sharp) {
            result += 1;
        }

        octave += 2;

        result += (octave * 12);

        return result;
    }

    /**
     * Reads an SFZ text file line by line and returns one KeyZone per region that has both a
     * sample file and a note key. Returns null when the file is missing; on a read error, the
     * zones built so far are returned.
     */
    public static List parseSfzRegions(File sfzFile) {
        if (sfzFile.exists() && sfzFile.isFile()) {

            List result = new ArrayList<KeyZone>();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(sfzFile)));
                String line = br.readLine();

                // current reading states
                String keyFrom = null;
                String keyTo = null;
                int loopStart = 0;
                int loopEnd = 0;
                int loopLen = 0;
                File file = null;
                String noteKey = null;
                int groupCount = 0;
                // Each recognized key must start its own line. Values are collected until the next
                // "<region>" line or the end of the file commits them.
                while (line != null) {
                    line = line.trim();
                    // only the first group definition is read
                    if (line.startsWith("<group>") && ++groupCount > 1) {
                        break;
                    }
                    if (line.startsWith("<region>")) {

                        // A region header first commits the previous region, with lokey and hikey
                        // falling back to its note key, and then clears all values.
                        if (file != null && noteKey != null) {
                            if (keyFrom == null) {
                                keyFrom = noteKey;
                            }

                            if (keyTo == null) {
                                keyTo = noteKey;
                            }

                            KeyZone zone = KeyZone.create(file, noteKey, keyFrom, keyTo, loopStart, loopEnd, loopLen);
                            if (zone != null) {
                                result.add(zone);
                            }
                        }

                        // reset all
                        keyFrom = null;
                        keyTo = null;
                        loopStart = 0;
                        loopEnd = 0;
                        loopLen = 0;
                        file = null;
                        noteKey = null;
                    } else if (line.startsWith("sample=")) {
                        // Paths use '/' and are resolved against the SFZ file's folder. A missing
                        // .wav is tried as .ogg; if that is missing too, the previously set file
                        // is kept, which is null right after a region header.
                        line = line.substring(7).trim();
                        line = line.replace("\\", "/");
                        File sampleFile = new File(sfzFile.getParentFile(), line);
                        if (!sampleFile.exists()) {
                            line = line.replace(".wav", ".ogg");
                            sampleFile = new File(sfzFile.getParentFile(), line);
                            if (!sampleFile.exists()) {
                                sampleFile = file;
                            }
                        }

                        if (sampleFile != null) {
                            // The note key comes from the end of the file name: "piano-c#4" gives
                            // "c#4", while "piano-c4" gives "-c4" and then "c4". A later
                            // pitch_keycenter line overrides it.
                            String base = ProjectExporter.baseNameWithoutExtension(sampleFile.getPath());
                            if (base.length() >= 3) {
                                noteKey = base.substring(base.length() - 3);
                                if (!noteKey.contains("#")) {
                                    noteKey = noteKey.substring(noteKey.length() - 2);
                                }
                            }
                        }
                        file = sampleFile;
                    } else if (line.startsWith("lokey=")) {
                        line = line.substring(6).trim();
                        keyFrom = line;
                    } else if (line.startsWith("hikey=")) {
                        line = line.substring(6).trim();
                        keyTo = line;
                    } else if (line.startsWith("pitch_keycenter=")) {
                        line = line.substring(16).trim();
                        noteKey = line;
                    } else if (line.startsWith("loop_start=")) {
                        line = line.substring(11).trim();
                        try {
                            loopStart = Integer.parseInt(line);
                        } catch (Exception e) {

                        }
                    } else if (line.startsWith("loop_end=")) {
                        line = line.substring(9).trim();
                        try {
                            loopEnd = Integer.parseInt(line);
                        } catch (Exception e) {

                        }
                    } else if (line.startsWith("end=")) {
                        // The end= value is stored as the loop length. As with the loop points, a
                        // number that does not parse keeps the previous value.
                        line = line.substring(4).trim();
                        try {
                            loopLen = Integer.parseInt(line);
                        } catch (Exception e) {

                        }
                    }
                    line = br.readLine();
                }

                // commit the last region
                if (file != null && noteKey != null) {
                    // The final region has no following header, so it is committed here with the
                    // same key fallbacks.
                    KeyZone zone = KeyZone.create(file, noteKey, keyFrom == null ? noteKey : keyFrom,
                            keyTo == null ? noteKey : keyTo, loopStart, loopEnd, loopLen);
                    if (zone != null) {
                        result.add(zone);
                    }
                }

            } catch (Exception e) {
                // keep the regions read so far
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e2) {
                    }
                }
            }

            return result;
        }

        return null;
    }


}
