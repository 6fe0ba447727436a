/*
 * Models one note entry: a key with a key range, a single Sample, and per-note playback settings
 * such as volume, pitch, loop points and start/end positions. Persistence runs through a
 * UnitOfWork. save marks the note changed and, while the note has no id, queues links to its
 * MultiSample and Sample. resolveSample reloads the Sample through the related-query helper. As a
 * PlayableComponent it offers its Sample as the only playable and answers the bar, mute and range
 * queries with fixed values. Only trigger and release2 touch audio state, by loading or clearing
 * the Sample's PCM cache.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleNote extends BOBase implements PlayableComponent {
    /**
     * Sort key for noteKeyOrder and the text that getName returns.
     */
    private int                     noteKey;
    private int                     keyFrom;
    private int                     keyTo;

    private Sample                  sample;
    private MultiSample             multiSample;

    private float                   volume              = 1f;
    private float                   fxSendLevel;

    private float                   balance;
    private boolean                 accented;
    /**
     * Added to pitchSemiTones * 100 in trigger, so both fields together give one offset in cents.
     */
    private int                     pitchDetuneCent;
    private int                     pitchSemiTones;

    private boolean                 sampleLooped;
    private int                     loopStart;
    private int                     loopLength;
    private int                     crossFadeSamples;
    private int                     crossFadeEqpAmount;
    /**
     * Starts at 100, while the other loop fields start at 0; copyTo carries it over unchanged.
     */
    private int                     fadePerLoop         = 100;

    private int                     startPos;
    /**
     * Starts at -1, unlike startPos and endStart, which start at 0; copyTo copies the value as it
     * is.
     */
    private int                     endPos              = -1;
    private int                     endStart;
    private int                     loopMode;
    private boolean                 reverse;

    public int getNoteKey() {
        return noteKey;
    }

    public void setNoteKey(int noteKey) {
        this.noteKey = noteKey;
    }

    public Sample getSample() {
        return sample;
    }

    public void setSample(Sample sample) {
        this.sample = sample;
    }

    public MultiSample getMultiSample() {
        return multiSample;
    }

    public void setMultiSample(MultiSample multiSample) {
        this.multiSample = multiSample;
    }

    public int getKeyFrom() {
        return keyFrom;
    }

    public void setKeyFrom(int keyFrom) {
        this.keyFrom = keyFrom;
    }

    public int getKeyTo() {
        return keyTo;
    }

    public void setKeyTo(int keyTo) {
        this.keyTo = keyTo;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public float getFxSendLevel() {
        return fxSendLevel;
    }

    public void setFxSendLevel(float fxSendLevel) {
        this.fxSendLevel = fxSendLevel;
    }

    public boolean isAccented() {
        return accented;
    }

    public int getPitchDetuneCent() {
        return pitchDetuneCent;
    }

    public void setPitchDetuneCent(int pitchDetuneCent) {
        this.pitchDetuneCent = pitchDetuneCent;
    }

    public void setAccented(boolean accented) {
        this.accented = accented;
    }

    /**
     * Always reports false, whatever sampleLooped holds; sampleLooped is only stored and copied
     * here, never read for playback.
     */
    @Override
    public boolean isLooped() {
        return false;
    }

    public boolean isSampleLooped() {
        return sampleLooped;
    }

    public void setSampleLooped(boolean sampleLooped) {
        this.sampleLooped = sampleLooped;
    }

    public int getLoopStart() {
        return loopStart;
    }

    public void setLoopStart(int loopStart) {
        this.loopStart = loopStart;
    }

    public int getLoopLength() {
        return loopLength;
    }

    public void setLoopLength(int loopLength) {
        this.loopLength = loopLength;
    }

    public int getCrossFadeSamples() {
        return crossFadeSamples;
    }

    public void setCrossFadeSamples(int crossFadeSamples) {
        this.crossFadeSamples = crossFadeSamples;
    }

    public int getCrossFadeEqpAmount() {
        return crossFadeEqpAmount;
    }

    public void setCrossFadeEqpAmount(int crossFadeEqpAmount) {
        this.crossFadeEqpAmount = crossFadeEqpAmount;
    }

    public int getFadePerLoop() {
        return fadePerLoop;
    }

    public void setFadePerLoop(int fadePerLoop) {
        this.fadePerLoop = fadePerLoop;
    }

    /**
     * Replaces the current sample with the first Sample reached through the "R_sampleNote_sample"
     * relation of this note.
     */
    public final void resolveSample(DatabaseHelper dbHelper) {
        setSample((Sample)dbHelper.queryFirstRelated(this, "R_sampleNote_sample", Sample.class));
    }

    @Override
    public final java.util.Map toMap() {
        java.util.Map map = new HashMap();
        map.put("noteKey", noteKey);
        map.put("keyFrom", keyFrom);
        map.put("keyTo", keyTo);
        map.put("this", this);
        return map;
    }

    /**
     * The note is marked changed on every call, but links are queued only while getId is null. It
     * is also added to the MultiSample's in-memory list, so that side matches the queued link
     * before anything is written.
     */
    public final void save(UnitOfWork unitOfWork) {
        unitOfWork.markChanged(this);
        if (getId() == null) {
            if (getMultiSample() != null) {
                unitOfWork.addLink(new RelationLink(
                    getMultiSample(), this, "R_multiSample_sampleNote"));
                getMultiSample().addSampleNote(this);
            }
            if (getSample() != null) {
                unitOfWork.addLink(new RelationLink(
                    this, getSample(), "R_sampleNote_sample"));
            }
        }
    }

    /**
     * Does nothing for a note without an id. The dup gets the same Sample reference, not a copy.
     * multiSample is not copied, so the dup.save call below links the dup to a MultiSample only if
     * the caller set one on dup beforehand.
     */
    public final void copyTo(SampleNote dup, UnitOfWork unitOfWork) {
        if (getId() != null) {
            dup.setBalance(getBalance());
            dup.setAccented(isAccented());
            dup.setFxSendLevel(getFxSendLevel());
            dup.setKeyFrom(getKeyFrom());
            dup.setKeyTo(getKeyTo());
            dup.setNoteKey(getNoteKey());
            dup.setSampleLooped(isSampleLooped());
            dup.setLoopStart(getLoopStart());
            dup.setLoopLength(getLoopLength());
            dup.setCrossFadeSamples(getCrossFadeSamples());
            dup.setCrossFadeEqpAmount(getCrossFadeEqpAmount());
            dup.setFadePerLoop(getFadePerLoop());
            dup.setStartPos(getStartPos());
            dup.setEndPos(getEndPos());
            dup.setEndStart(getEndStart());
            dup.setLoopMode(getLoopMode());
            dup.setReverse(isReverse());
            dup.setPitchDetuneCent(getPitchDetuneCent());
            dup.setPitchSemiTones(pitchSemiTones);
            dup.setVolume(getVolume());
            dup.setSample(getSample());
            // Saving here queues the dup's links only if the dup has no id yet, per the rule in
            // save.
            dup.save(unitOfWork);
        }
    }

    /**
     * Ascending by noteKey. The raw Comparator casts both arguments, so a list with any
     * non-SampleNote element throws ClassCastException.
     */
    public final static Comparator noteKeyOrder = new Comparator() {
        public int compare (Object a, Object b) {
            SampleNote noteA = (SampleNote)a;
            SampleNote noteB = (SampleNote)b;

            int result = Integer.valueOf(noteA.getNoteKey()).compareTo(Integer.valueOf(noteB.getNoteKey()));
            return result;
        }
    };

    @Override
    public List getPlayables() {
        // Returns null, not an empty list, when no sample is set, so callers must check for null
        // before iterating.
        return sample != null ? Collections.singletonList(sample) : null;
    }

    @Override
    public List getPlayablesInSequence() {
        // A note has no stacking, so the sequence is the same single-element list, or null.
        return getPlayables();
    }

    @Override
    public float getStartBarDiff() {
        return 0;
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public final void setPlayRangeStacked(float fromBar, float toBar, boolean initial) {
        // nothing
    }

    @Override
    public final void setPlayRange(float fromBar, float toBar) {
        // nothing
    }

    @Override
    public final void stop() {
        // nothing
    }

    /**
     * With both pitch fields zero it loads the plain PCM cache. Otherwise it passes a cent offset:
     * semitones 2 and detune -15 give 2 * 100 - 15 = 185. Without a sample it does nothing.
     */
    public final void trigger() {
        if (sample != null) {
            if (pitchDetuneCent == 0 && pitchSemiTones == 0) {
                sample.loadPcmCache();
            }
            else {
                sample.loadPcmWithPitch(pitchSemiTones * 100 + pitchDetuneCent);
            }
        }
    }

    /**
     * This is the call that frees the sample's PCM cache; the interface method release below does
     * nothing for a note.
     */
    public final void release2() {
        if (sample != null) {
            sample.clearPcmCache();
        }
    }

    @Override
    public float getMuteFromBar() {
        return 0;
    }

    @Override
    public float getMuteToBar() {
        return 0;
    }

    @Override
    public final Float getNextBar(float bar) {
        return null;
    }

    @Override
    public float getBars() {
        // A note reports a fixed length of a quarter bar, whatever its sample holds.
        return 0.25f;
    }

    @Override
    public Part getPart() {
        return null;
    }

    @Override
    public int getTrack() {
        return 0;
    }

    @Override
    public boolean isStacked() {
        return false;
    }

    public int getPitchSemiTones() {
        return pitchSemiTones;
    }

    public void setPitchSemiTones(int pitchSemiTones) {
        this.pitchSemiTones = pitchSemiTones;
    }


    @Override
    public String getName() {
        // The name is the note key as text, e.g. key 60 gives "60".
        return "" + getNoteKey();
    }

    @Override
    public final void start() {
        // nothing
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public int getEndStart() {
        return endStart;
    }

    public void setEndStart(int endStart) {
        this.endStart = endStart;
    }

    public int getLoopMode() {
        return loopMode;
    }

    public void setLoopMode(int loopMode) {
        this.loopMode = loopMode;
    }

    @Override
    public float getFxSend() {
        return 0;
    }

    @Override
    public int getFxChannel() {
        return 0;
    }

    @Override
    public float getReverbSend() {
        return 0;
    }

    @Override
    public final void release() {
        // nothing
    }
}
