/*
 * Turns one pattern note played by a sample in a slot into a ready-to-play PCM buffer, and reuses
 * that buffer through a string-keyed cache. getOrLoad picks the sample note, builds a key from the
 * multi-sample id, the effective pitch, detune, accent, reverse and any active effect settings,
 * and looks it up in cache.patternCache. On a hit it copies the stored loop positions back into
 * the note. On a miss it reverses, pitch-shifts, loop-crossfades, resamples to the session
 * playback rate and applies effects, then stores the result. The note's queueIndex, repeatCount
 * and bufferIndex fields carry loop start, end and length in both directions.
 */
package de.norrelia.ufxloops.core;

import android.util.SparseArray;

import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;

public final class CachedSlotSample {
	/**
	 * Rendered samples for this key; left empty when there was no sample to load or when the cache
	 * size limit was reached.
	 */
	public short[] pcmData;

    public int sampleId;
    public int pitchShift;
    public int detuneCent;
    /**
     * Loop positions in the rendered buffer, mirrored to and from the note's queueIndex,
     * repeatCount and bufferIndex; they stay 0 unless the loop step below ran.
     */
    public int loopStart, loopEnd, loopLength;

    public String cacheKey;
    // Set of sampleInSlot ids which wrote their id into this cached sample
    public SparseArray slotIds = new SparseArray(3); // <Integer;Integer>

	/**
	 * Returns null when the sample in slot has no multi-sample, because no key is built then;
	 * otherwise it returns the cached or newly filled entry and always sets the note's uniqueId to
	 * the key.
	 */
	public static CachedSlotSample getOrLoad(final SampleInSlot sampleInSlot, final PatternNote note, final SampleCache cache) {
        // Stays 0 when the slot or its part is missing.
        int partPitchSemiTones = 0;
        if (sampleInSlot.getSlot() != null && sampleInSlot.getSlot().getPart() != null) {
            partPitchSemiTones = sampleInSlot.getSlot().getPart().getPitchSemiTones();
        }

        SampleNote sampleNote = SampleUtils.findSampleNoteForPattern(sampleInSlot.getTransposeOctaves(), sampleInSlot.getPitchSemiTones() + partPitchSemiTones, sampleInSlot.getMultiSample(), note);

        // Calculate unique pattern cache key
        String cacheKeyString = null;
        if (sampleInSlot.getMultiSample() != null) {
            // For type 2 the key folds note key, octave shift, slot pitch and part pitch into one
            // number, e.g. note key 60, one octave, slot pitch 0 and part pitch 2 give 74.
            boolean pitched = sampleInSlot.getMultiSample().getType() == 2;
            int pitch = 0;

            if (sampleInSlot.getSlot() != null && sampleInSlot.getSlot().getPart() != null) {
                pitch = sampleInSlot.getSlot().getPart().getPitchSemiTones();
            }
            int samplePitch = 0;
            int detune = 0;
            boolean reverse = false;
            // Without a sample note the key uses pitch 0, detune 0 and reverse false.
            if (sampleNote != null) {
                samplePitch = sampleNote.getPitchSemiTones();
                detune = sampleNote.getPitchDetuneCent();
                reverse = sampleNote.isReverse();
            }

            StringBuffer cacheKey;
            if (pitched) {
                cacheKey = new StringBuffer(100).append(sampleInSlot.getMultiSample().getId()).append(";")
                        .append(note.getNoteKey() + sampleInSlot.getTransposeOctaves() * 12 + sampleInSlot.getPitchSemiTones() + pitch).append(";")
                        .append(detune).append(";").append(note.isAccented()).append(";reverse:").append(reverse);
            } else {
                // For other types the key holds the raw note key, the octave shift with slot and
                // part pitch, and the sample note's own pitch, as the shift below adds them all.
                cacheKey = new StringBuffer(100).append(sampleInSlot.getMultiSample().getId()).append(";")
                        .append(note.getNoteKey()).append(";")
                        .append(sampleInSlot.getTransposeOctaves() * 12 + sampleInSlot.getPitchSemiTones() + pitch).append(";")
                        .append(samplePitch).append(";").append(detune).append(";").append(note.isAccented()).append(";rev:").append(reverse);
            }
            // Effects enter the key only when active; values are rounded to four decimals, e.g.
            // 0.123456 becomes 0.1235, so nearly equal settings share one entry.
            if (sampleInSlot.isEqEnabled() &&
                    ((sampleInSlot.getEqHighBandFreq() != 0 && sampleInSlot.getEqHighBandVolume() != 0) ||
                            (sampleInSlot.getEqLowBandFreq() != 0 && sampleInSlot.getEqLowBandVolume() != 0))) {
                if (sampleInSlot.getEqHighBandFreq() != 0 && sampleInSlot.getEqHighBandVolume() != 0) {
                    float freq = Math.round(sampleInSlot.getEqHighBandFreq() * 10000f) / 10000f;
                    float vol = Math.round(sampleInSlot.getEqHighBandVolume() * 10000f) / 10000f;
                    cacheKey.append(";eqh;").append(freq);
                    cacheKey.append(";").append(vol);
                }
                if (sampleInSlot.getEqLowBandFreq() != 0 && sampleInSlot.getEqLowBandVolume() != 0) {
                    float freq = Math.round(sampleInSlot.getEqLowBandFreq() * 10000f) / 10000f;
                    float vol = Math.round(sampleInSlot.getEqLowBandVolume() * 10000f) / 10000f;
                    cacheKey.append(";eql;").append(freq);
                    cacheKey.append(";").append(vol);
                }
            }
            if (sampleInSlot.isBitCrusherEnabled() && sampleInSlot.getBitCrusherMix() > 0) {
                float mix = Math.round(sampleInSlot.getBitCrusherMix() * 10000f) / 10000f;
                int bits = sampleInSlot.getBitCrusherBits();
                cacheKey.append(";bc;").append(mix);
                cacheKey.append(";").append(bits);
            }
            if (sampleInSlot.isDistorterEnabled() && sampleInSlot.getDistorterMix() > 0) {
                float mix = Math.round(sampleInSlot.getDistorterMix() * 10000f) / 10000f;
                float gain = Math.round(sampleInSlot.getDistorterGain() * 10000f) / 10000f;
                cacheKey.append(";dist;").append(mix);
                cacheKey.append(";").append(gain);
            }
            cacheKeyString = cacheKey.toString();
        }
        // Only reached without a multi-sample.
        if (cacheKeyString == null) {
            return null;
        }
        if (sampleNote != null) {
            note.customPlayableData = sampleNote.getSample();
        }
        note.uniqueId = cacheKeyString;
        // Try to find variation in cache
        CachedSlotSample stepSound = (CachedSlotSample) cache.patternCache.get(cacheKeyString);

        // The new entry is registered under its key before it is filled, and is filled in place
        // below.
        if (stepSound == null) {
            stepSound = new CachedSlotSample();
            cache.patternCache.put(cacheKeyString, stepSound);
        } else {
            // Add slot to list of slots written into the cache
            stepSound.slotIds.put(sampleInSlot.getId(), sampleInSlot.getId());

            // Restore the loop positions of the note
            note.queueIndex = stepSound.loopStart;
            // A hit returns without loading, so the note gets the loop positions stored when the
            // entry was built.
            note.repeatCount = stepSound.loopEnd;
            note.bufferIndex = stepSound.loopLength;

            return stepSound;
        }

        // Add slot to list of slots written into the cache
        stepSound.slotIds.put(sampleInSlot.getId(), sampleInSlot.getId());

        // Variation of this sample not found in cache -> load
        stepSound.cacheKey = cacheKeyString;
        // With no sample the entry keeps an empty buffer and zero pitch fields, and the effect,
        // counter and size steps are skipped.
        if (sampleNote == null || sampleNote.getSample() == null) {
            stepSound.pcmData = new short[0];
        } else {
            stepSound.pcmData = sampleNote.getSample().getPCMData();
            if (sampleNote.isReverse()) {
                stepSound.pcmData = SampleUtils.reverseSamples(sampleNote.getSample(), stepSound.pcmData);
            }
            // Semitones between the played note and the sample note's own key, plus all
            // transpositions; e.g. note key 62 against sample key 60 with no other shift gives 2.
            stepSound.pitchShift = note.getNoteKey() - sampleNote.getNoteKey() + sampleInSlot.getTransposeOctaves() * 12 + sampleNote.getPitchSemiTones() + sampleInSlot.getPitchSemiTones() + partPitchSemiTones;
            stepSound.detuneCent = sampleNote.getPitchDetuneCent();
            stepSound.sampleId = sampleNote.getSample().getId();

            // Resample
            if (stepSound.pitchShift != 0 || stepSound.detuneCent != 0) {
                // Example: shift 2 and detune 0 give 200 cents, so a 44100 Hz sample targets about
                // 2^(200/1200) × 44100 ≈ 49500 Hz, truncated to int below.
                int cent = (stepSound.pitchShift * 100) + stepSound.detuneCent;
                double entryRate = sampleNote.getSample().getRate();
                double targetRate = Math.pow(2, (double) cent / 1200d) * entryRate;
                stepSound.pcmData = SampleUtils.resampleWithSoundTouch(sampleNote.getSample(), stepSound.pcmData, sampleNote.getSample().getRate(), (int) targetRate);
            }

            // Looped samples in pattern type 2 get their loop applied and loop positions stored
            if (note.getPattern().getType() == 2 && note.sampleNote.isSampleLooped()) {
                // The loop positions are read back from the note fields right after this call.
                stepSound.pcmData = SampleUtils.applyLoopCrossfade(note, sampleNote, stepSound.pcmData);
                stepSound.loopStart = note.queueIndex;
                stepSound.loopEnd = note.repeatCount;
                stepSound.loopLength = note.bufferIndex;
            }
            // Length before the conversion to the playback rate, compared below to rescale loop
            // positions.
            final int PCM_LENGTH1 = stepSound.pcmData.length;

            // Resample to the output sample rate
            stepSound.pcmData = SampleUtils.resampleWithPitch(sampleNote.getSample(), stepSound.pcmData, AppSession.getInstance().playbackRate, 0f, 120d);

            int PCM_LENGTH2 = stepSound.pcmData.length;
            // Positions are corrected only when the length changed and the loop starts past 0; a
            // shrink beyond 1.9 halves them, any other change doubles them.
            if (PCM_LENGTH1 != PCM_LENGTH2 && stepSound.loopStart != 0) {
                // Correct loop ticks (2x sample length / half sample length)
                if (PCM_LENGTH1 > PCM_LENGTH2 * 1.9) {
                    // Half sample length
                    stepSound.loopStart /= 2;
                    // Example: 88200 samples becoming 44100 halves start 1000 to 500, end 2001 to
                    // 999 and length 1000 to 500.
                    stepSound.loopEnd = stepSound.loopEnd / 2 - 1;
                    stepSound.loopLength /= 2;
                    // Keep offsets aligned to stereo frames
                    if (note.sampleNote.getSample().getNumChannels() == 2) {
                        // For two channels the start and length are made even and the end odd,
                        // e.g. a halved start of 501 drops to 500.
                        if (stepSound.loopStart % 2 != 0) stepSound.loopStart--;
                        if (stepSound.loopEnd % 2 == 0) stepSound.loopEnd--;
                        if (stepSound.loopLength % 2 != 0) stepSound.loopLength--;
                    }
                } else {
                    // Double sample length
                    stepSound.loopStart *= 2;
                    // Example: end 999 becomes 1999, so the end keeps its odd position.
                    stepSound.loopEnd = (stepSound.loopEnd * 2) + 1;
                    stepSound.loopLength *= 2;
                }
                // The corrected positions go back to the note so this first playback uses them
                // too.
                note.queueIndex = stepSound.loopStart;
                note.repeatCount = stepSound.loopEnd;
                note.bufferIndex = stepSound.loopLength;
            }

			// Apply equalizer etc
            cache.applyEffects(sampleInSlot, sampleNote.getSample().getNumChannels() > 1, stepSound.pcmData);

            cache.totalPatternEntries++;

            // Each short takes two bytes; the limit is read from SampleCache.INSTANCE. Over the
            // limit, the entry stays in the cache with an empty buffer and the overflow counter
            // rises.
            if (cache.cachedBytes + (stepSound.pcmData.length * 2) < SampleCache.INSTANCE.maxCacheBytes) {
                // Recalculate cache size
                cache.recountCache();
            } else {
                // Cache would grow beyond cache size limit -> Clear buffer
                stepSound.pcmData = new short[0];
                cache.cachedPatternCount++;
                SampleCache.publishStatus(SampleCache.INSTANCE);
            }
        }
        return stepSound;
	}
}
