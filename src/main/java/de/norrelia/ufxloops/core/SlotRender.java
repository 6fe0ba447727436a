/*
 * Renders a slot's whole sample into playback-ready PCM and shares one rendered buffer between
 * slots with matching settings. render first scans cache.sampleCache for an entry with the same
 * sample id and the same key from buildKey; types 1 and 2 also need equal part bpm and part pitch,
 * other types only equal part pitch. A match shares its buffer and render id; otherwise the sample
 * is reversed, time-stretched, resampled, detuned and run through the effects. The result is
 * stored under the slot id, and only new renders are checked against the cache size limit.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.SampleInSlot;

public final class SlotRender {
    public int renderId;
    public int sampleId;
    public int partId;

    public short[] renderedPcm;
    public String settingsKey;
    public double bpm;
    public int pitchSemiTones;

    public static SlotRender render(SampleInSlot slot, SampleCache cache) {

        SlotRender render = new SlotRender();
        render.sampleId = slot.getSample().getId();
        // Without a part, part id 0, bpm 120 and pitch 0 are used.
        render.partId = slot.getSlot().getPart() != null ? slot.getSlot().getPart().getId().intValue() : 0;
        render.bpm = slot.getSlot().getPart() != null ? slot.getSlot().getPart().getBpm() : 120;
        render.pitchSemiTones = slot.getSlot().getPart() != null ? slot.getSlot().getPart().getPitchSemiTones() : 0;
        render.settingsKey = buildKey(slot);

        // Find out if slot is already rendered for this song
        boolean done = false;
        // Linear scan over all entries; the first match wins.
        for (Integer id : cache.sampleCache.keySet()) {
            SlotRender slotData = (SlotRender) cache.sampleCache.get(id);
            if (slotData.sampleId == render.sampleId && slotData.settingsKey.equals(render.settingsKey)) {
                if (slot.getSample().getType() == 1 || slot.getSample().getType() == 2) {
                    if (slotData.bpm == render.bpm && slotData.pitchSemiTones == render.pitchSemiTones) {
                        // Reuse buffer
                        render.renderedPcm = slotData.renderedPcm;
                        render.renderId = slotData.renderId;
                        // The sample also takes the shared render id.
                        slot.getSample().renderId = slotData.renderId;
                        done = true;
                        break;
                    }
                } else if (slotData.pitchSemiTones == render.pitchSemiTones) {
                    render.renderedPcm = slotData.renderedPcm;
                    render.renderId = slotData.renderId;
                    slot.getSample().renderId = slotData.renderId;
                    done = true;
                    break;
                }
            }
        }

        // Same slot settings not yet rendered: Render
        if (!done) {
            short[] pcmData = slot.getSample().getPCMData();
            // A fresh render keeps the sample's current render id.
            render.renderId = slot.getSample().renderId;

            if (slot.isReverse()) {
                pcmData = SampleUtils.reverseSamples(slot.getSample(), pcmData);
            }
            // Time-stretch / pitch shift when tempo, speed or pitch differ
            if ((slot.getBpm() != 0 && slot.getSample().getType() == 2 && slot.getBpm() != render.bpm) || slot.getSpeed() != 100 || slot.getPitchSemiTones() + render.pitchSemiTones != 0 || (slot.getSample().getType() == 2 && slot.getPitchDetuneCent() != 0)) {
                pcmData = SampleUtils.timeStretchWithSoundTouch(slot.getSample(), pcmData, slot.getNumChannels(), slot.getBpm(), slot.getSpeed(), render.bpm, slot.getPitchSemiTones() + render.pitchSemiTones + (slot.getSample().getType() == 2 ? slot.getPitchDetuneCent() / 100f : 0f));
            }
            try {
                // An interrupt during this 5 ms pause is ignored.
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
            float loopBars = 0;
            // Only type 1 passes its loop bars to the resampler; other types pass 0.
            if (slot.getSample().getType() == 1) {
                loopBars = slot.getLoopBars();
            }
            pcmData = SampleUtils.resampleWithPitch(slot.getSample(), pcmData, AppSession.getInstance().playbackRate, loopBars, render.bpm);

            // Samples other than type 2 get their fine detune by resampling
            if (slot.getSample().getType() != 2 && slot.getPitchDetuneCent() != 0) {
                int entryRate = AppSession.getInstance().playbackRate;
                double targetRate = Math.pow(2, (double) slot.getPitchDetuneCent() / 1200d) * entryRate;
                pcmData = SampleUtils.resampleWithSoundTouch(slot.getSample(), pcmData, AppSession.getInstance().playbackRate, (int) targetRate);
            }
            cache.applyEffects(slot, slot.getSample().getNumChannels() > 1, pcmData);
            render.renderedPcm = pcmData;
        }
        // Replaces any earlier entry for this slot id; reused buffers are counted in
        // totalSampleEntries too.
        cache.sampleCache.put(slot.getId(), render);
        cache.totalSampleEntries++;
        if (!done) {
            // A shared buffer is already counted, so only a new render can trigger the recount or
            // the clearing of its buffer.
            if (cache.cachedBytes + (render.renderedPcm.length * 2) < SampleCache.INSTANCE.maxCacheBytes) {
                // Recalculate cache size
                cache.recountCache();
            } else {
                // Cache would grow beyond cache size limit -> Clear buffer
                render.renderedPcm = new short[0];
                cache.cachedSampleCount++;
                SampleCache.publishStatus(SampleCache.INSTANCE);
            }
        }
        return render;
    }

    /**
     * Key of slot settings: pitch, detune, speed raised to at least 50 (speeds 30 and 40 both give
     * "S:50"), loop bars only for type 1, reverse, and active effects rounded to four decimals.
     * Part bpm and part pitch are not in it; render compares those separately.
     */
    public static String buildKey(SampleInSlot slot) {
        StringBuffer cacheKey = new StringBuffer();
        cacheKey
                .append("P:").append(slot.getPitchSemiTones()).append(";")
                .append("PD:").append(slot.getPitchDetuneCent()).append(";")
                .append("S:").append(slot.getSpeed() >= 50 ? slot.getSpeed() : 50).append(";")
                .append("l:").append(slot.getSample().getType() == 1 ? (Object) Float.valueOf(slot.getLoopBars()) : "").append(";")
                .append("r:").append(slot.isReverse());
        if (slot.isEqEnabled() &&
                ((slot.getEqHighBandFreq() != 0 && slot.getEqHighBandVolume() != 0) ||
                        (slot.getEqLowBandFreq() != 0 && slot.getEqLowBandVolume() != 0))) {
            if (slot.getEqHighBandFreq() != 0 && slot.getEqHighBandVolume() != 0) {
                float freq = Math.round(slot.getEqHighBandFreq() * 10000f) / 10000f;
                float vol = Math.round(slot.getEqHighBandVolume() * 10000f) / 10000f;
                cacheKey.append(";eqh;").append(freq);
                cacheKey.append(";").append(vol);
            }
            if (slot.getEqLowBandFreq() != 0 && slot.getEqLowBandVolume() != 0) {
                float freq = Math.round(slot.getEqLowBandFreq() * 10000f) / 10000f;
                float vol = Math.round(slot.getEqLowBandVolume() * 10000f) / 10000f;
                cacheKey.append(";eql;").append(freq);
                cacheKey.append(";").append(vol);
            }
        }
        if (slot.isBitCrusherEnabled() && slot.getBitCrusherMix() > 0) {
            float mix = Math.round(slot.getBitCrusherMix() * 10000f) / 10000f;
            int bits = slot.getBitCrusherBits();
            cacheKey.append(";bc;").append(mix);
            cacheKey.append(";").append(bits);
        }
        if (slot.isDistorterEnabled() && slot.getDistorterMix() > 0) {
            float mix = Math.round(slot.getDistorterMix() * 10000f) / 10000f;
            float gain = Math.round(slot.getDistorterGain() * 10000f) / 10000f;
            cacheKey.append(";dist;").append(mix);
            cacheKey.append(";").append(gain);
        }
        return cacheKey.toString();
    }
}
