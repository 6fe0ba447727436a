/*
 * Holds the settings of one sample placed in a slot: pitch, speed, start, loop and play lengths
 * with their quantize steps, envelope, effect parameters, and volume and balance automation
 * curves. The entry links to a Sample, a MultiSample and/or a Pattern through named database
 * relations; the resolve* methods load those links, while registerReferences and delete queue
 * changes into a UnitOfWork. During playback tick stores the bar where the next loop starts, and
 * getVolumeAt/getBalanceAt read the automation curves relative to that stored bar. The object also
 * keeps references to the seek bars, labels and buttons that show it, which clearViews drops.
 */
package de.norrelia.ufxloops.bo;

import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements Playable so the player can query it for PCM data, levels, queued bars and mute state;
 * the owning Slot is its PlayableComponent.
 */
public class SampleInSlot extends BOBase implements Playable {
    private float balance;
    private float startBar;
    private float loopBars;
    private int loopCount;
    private float playBars;
    private boolean volumeAutomated;
    private boolean balanceAutomated;
    private List<AutomationCurve> automationCurves;
    private Sample sample;
    private MultiSample multiSample;
    private Pattern pattern;
    private int quantizePlayBars;
    private int quantizeStartBar;
    private int quantizeLoopBars;
    private int transposeOctaves;
    private int pitchSemiTones;
    private int pitchDetuneCent;
    private int attackMillis;
    private int decayMillis;
    private float sustainLevel;
    private int releaseMillis;
    private int startPos;
    private int endPos;
    private boolean reverse;
    private int speed;
    private boolean pickupRepeat;
    private float volume;
    /**
     * Sample type of the entry; -1 means not set yet, and setSample then takes the type from the
     * sample.
     */
    private int type2;
    private int listPos;
    private boolean muted;
    private Slot slot;
    private boolean cutToNoteLength;
    /**
     * Public offset, reset to 0 by the constructor; no method of this class reads or writes it.
     */
    public double offset;
    private boolean eqEnabled;
    private float eqLowBandFreq;
    private float eqLowBandVolume;
    private float eqMidBandFreq;
    private float eqMidBandVolume;
    private float eqHighBandFreq;
    private float eqHighBandVolume;
    private boolean distorterEnabled;
    private float distorterGain;
    private float distorterMix;
    private boolean bitCrusherEnabled;
    private float bitCrusherMix;
    private int bitCrusherBits;

    public SampleInSlot() {
        super();
        this.automationCurves = new ArrayList<AutomationCurve>();

        this.balance = 0;
        this.volume = 1;
        this.speed = 100;

        this.sustainLevel = 1;

        // -1 is the constructor default for the end position, in contrast to startPos, which
        // starts at 0.
        this.endPos = -1;
        this.type2 = -1;

        // Default quantize steps for play length, start bar and loop length; toMap and copyTo pass
        // them on unchanged.
        this.quantizePlayBars = 4;
        this.quantizeStartBar = 16;
        this.quantizeLoopBars = 4;

        this.offset = 0;
        // Must exist before reset, tick or the getters below run, since they all read or clear
        // this map.
        this.queuedBars = new HashMap();

        // FX
        this.eqEnabled = false;
        this.eqHighBandFreq = 0;
        this.eqHighBandVolume = 0;
        this.eqLowBandFreq = 0;
        this.eqLowBandVolume = 0;
        this.eqMidBandFreq = 0;
        this.eqMidBandVolume = 0;

        this.distorterEnabled = false;
        this.distorterGain = 0;
        this.distorterMix = 0;

        this.bitCrusherEnabled = false;
        this.bitCrusherMix = 0;
        // The bit crusher starts at 16 bits but stays off until bitCrusherEnabled is set.
        this.bitCrusherBits = 16;

    }

    @Override
    public float getBalance() {
        return this.balance;
    }

    public int getPitchSemiTones() {
        return this.pitchSemiTones;
    }

    @Override
    public float getVolume() {
        return this.volume;
    }

    /**
     * Left gain derived from balance, capped at 1: balance 0.5 gives 0.5, balance -0.5 gives 1.5,
     * which is capped to 1. Only the upper bound is capped.
     */
    public float getVolumeLeft() {
        float left = 1 - this.balance;
        if (left > 1) {
            left = 1;
        }
        return left;
    }

    /**
     * Mirror of getVolumeLeft: balance -0.5 gives 0.5, balance 0.5 gives 1.5, capped to 1.
     */
    public float getVolumeRight() {
        float right = 1f + this.balance;
        if (right > 1) {
            right = 1;
        }
        return right;
    }

    @Override
    public float getStartBar() {

        return startBar;
    }

    @Override
    public float getLoopBars() {
        return this.loopBars;
    }

    @Override
    public int getLoopCount() {
        return this.loopCount;
    }

    @Override
    public float getPlayBars() {
        return this.playBars;
    }

    public int getTransposeOctaves() {
        return this.transposeOctaves;
    }

    public Sample getSample() {
        return this.sample;
    }

    @Override
    public MultiSample getMultiSample() {
        return this.multiSample;
    }

    @Override
    public Pattern getPattern() {
        return this.pattern;
    }

    public int getQuantizePlayBars() {
        return this.quantizePlayBars;
    }

    public int getQuantizeStartBar() {
        return this.quantizeStartBar;
    }

    public int getQuantizeLoopBars() {
        return this.quantizeLoopBars;
    }

    public int getSpeed() {

        return this.speed;
    }

    public void setStartBar(float value) {

        this.startBar = value;
    }

    public void setBalance(float value) {
        this.balance = value;
    }

    public void setVolume(float value) {
        this.volume = value;
    }

    public void setLoopBars(float value) {
        this.loopBars = value;
    }

    public void setLoopCount(int value) {
        this.loopCount = value;
    }

    public void setPlayBars(float value) {
        this.playBars = value;
    }

    public void setTransposeOctaves(int value) {
        this.transposeOctaves = value;
    }

    /**
     * Besides storing the sample, links it back to this entry; a null sample leaves type2
     * untouched.
     */
    public void setSample(Sample value) {
        this.sample = value;
        if (this.sample != null) {
            this.sample.setSampleInSlot(this);
            // Only fills an unset type, so a type already given with setType (as copyTo does
            // first) survives a later setSample.
            if (this.type2 == -1) {
                this.type2 = this.sample.getType();
            }
        }
    }

    public void setMultiSample(MultiSample value) {
        this.multiSample = value;
        if (this.multiSample != null) {
            this.multiSample.setSampleInSlot(this);
        }
    }

    public void setPattern(Pattern value) {

        this.pattern = value;
    }

    public void setQuantizePlayBars(int value) {
        this.quantizePlayBars = value;
    }

    public void setQuantizeStartBar(int value) {
        this.quantizeStartBar = value;
    }

    public void setQuantizeLoopBars(int value) {
        this.quantizeLoopBars = value;
    }

    public Slot getSlot() {
        return this.slot;
    }

    public void setSlot(Slot value) {
        this.slot = value;
    }

    public void setPitchSemiTones(int value) {
        this.pitchSemiTones = value;
    }

    public void setSpeed(int value) {
        this.speed = value;
    }

    public int getAttackMillis() {
        return this.attackMillis;
    }

    public void setAttackMillis(int value) {
        this.attackMillis = value;
    }

    public boolean isPickupRepeat() {
        return this.pickupRepeat;
    }

    public void setPickupRepeat(boolean value) {
        this.pickupRepeat = value;
    }

    public int getPitchDetuneCent() {
        return this.pitchDetuneCent;
    }

    public void setPitchDetuneCent(int value) {
        this.pitchDetuneCent = value;
    }

    /**
     * Loads the first Sample linked by the "R_sampleInSlot_sample" relation; the value returned
     * for no link replaces the current sample as it comes.
     */
    public final void resolveSample(DatabaseHelper dba) {
        this.setSample((Sample) dba.queryFirstRelated(this, "R_sampleInSlot_sample", Sample.class));
    }

    /**
     * Loads the linked MultiSample and points it back at this entry.
     */
    public final void resolveMultiSample(DatabaseHelper dba) {
        this.setMultiSample((MultiSample) dba.queryFirstRelated(this, "R_sampleInSlot_multiSample", MultiSample.class));
        if (this.multiSample != null) {
            this.multiSample.setSampleInSlot(this);
        }
    }

    /**
     * Loads the linked Pattern and sets this entry as its owner; setPattern alone does not do
     * that.
     */
    public final void resolvePattern(DatabaseHelper dba) {
        this.setPattern((Pattern) dba.queryFirstRelated(this, "R_sampleInSlot_pattern", Pattern.class));
        if (this.pattern != null) {
            this.pattern.setSampleInSlot(this);
        }
    }

    /**
     * Drops the entry's cached data and loads it again from the current settings; the callers
     * play the entry right after (audition, slot preview) or show "loading" meanwhile.
     */
    public final void clearCache() {
        SampleCache.INSTANCE.clearSlotData(this);
        SampleCache.INSTANCE.cacheSlot(this);
    }

    /**
     * Builds the settings map for the player; the name, channels and bpm come from the sample
     * first, else the multi-sample, else fixed defaults.
     */
    @Override
    public final Map toMap() {
        Map settings = new HashMap();

        if (this.getSample() != null) {
            settings.put("name", this.getSample().getName());
            settings.put("channels", this.getSample().getNumChannels());
            settings.put("bpm", this.sample.getBpm());

        } else if (this.getMultiSample() != null) {
            settings.put("name", this.getMultiSample().getName());
            // A multi-sample is reported as 2 channels with bpm 0.
            settings.put("channels", 2);
            settings.put("bpm", 0d);
        } else {
            // With neither a sample nor a multi-sample, the name is "<error>" with 2 channels at
            // 120 bpm.
            settings.put("name", "<error>");
            settings.put("channels", 2);
            settings.put("bpm", 120d);
        }

        if (this.getPattern() != null) {
            settings.put("patternName", this.pattern.getName());
        }

        settings.put("loopbars", this.loopBars);
        settings.put("playbars", this.playBars);
        settings.put("loopcount", this.loopCount);
        settings.put("startbar", this.startBar);
        settings.put("volume", this.volume);
        settings.put("balance", this.balance);
        settings.put("volumeAutomated", this.volumeAutomated);
        settings.put("balanceAutomated", this.balanceAutomated);

        settings.put("quantPlayBars", this.quantizePlayBars);
        settings.put("quantLoopBars", this.quantizeLoopBars);
        settings.put("quantStartBar", this.quantizeStartBar);

        settings.put("pitch", this.pitchSemiTones);
        settings.put("pitchDetune", this.pitchDetuneCent);
        settings.put("octave", this.transposeOctaves);
        settings.put("speed", this.speed);
        settings.put("muted", this.muted);

        // The entry itself goes into the map under "this", so readers of the map can reach every
        // field not copied into it.
        settings.put("this", this);

        return settings;
    }

    /**
     * Queues this entry and its curves as changed, and adds relation links only for objects not
     * yet stored (null id).
     */
    public final void registerReferences(UnitOfWork unitOfWork) {
        unitOfWork.markChanged(this);
        // A new entry needs a slot: it is linked to its slot and added to the slot's sample list
        // here, so getSlot() must not be null on the first registration.
        if (this.getId() == null) {
            unitOfWork.addLink(new RelationLink(getSlot(), this, "R_slot_sampleInSlot"));
            getSlot().addSample(this);
        }

        if (this.getId() == null && this.getSample() != null) {

            unitOfWork.addLink(new RelationLink(this, this.getSample(), "R_sampleInSlot_sample"));
        }
        if (this.getId() == null && this.getMultiSample() != null) {

            unitOfWork.addLink(new RelationLink(this, this.getMultiSample(), "R_sampleInSlot_multiSample"));
        }
        if (this.getId() == null && this.getPattern() != null) {

            unitOfWork.addLink(new RelationLink(this, this.getPattern(), "R_sampleInSlot_pattern"));

        }

        // Every curve is marked changed each time; only curves without an id get a new link.
        for (Iterator iter = this.automationCurves.iterator(); iter.hasNext(); ) {
            AutomationCurve curve = (AutomationCurve) iter.next();
            unitOfWork.markChanged(curve);
            if (curve.getId() == null) {
                unitOfWork.addLink(new RelationLink(this, curve, "R_sampleInSlot_AutomationCurve"));
            }
        }
    }

    /**
     * Queues the entry, its links, its curves and possibly its pattern for deletion; the slot link
     * goes first and the slot reference is cleared right after.
     */
    public final void delete(UnitOfWork unitOfWork, DatabaseHelper dba) {
        unitOfWork.markDeleted(this);
        unitOfWork.removeLink(new RelationLink(this.slot, this, "R_slot_sampleInSlot"));
        this.slot = null;

        // Reloads the related objects from the database, so the links removed below match what is
        // stored rather than what is held in memory.
        this.resolveMultiSample(dba);
        this.resolvePattern(dba);
        this.resolveSample(dba);

        if (this.getMultiSample() != null) {
            unitOfWork.removeLink(new RelationLink(this, this.multiSample, "R_sampleInSlot_multiSample"));
        }
        if(this.getSample() != null) {
            unitOfWork.removeLink(new RelationLink(this, this.getSample(), "R_sampleInSlot_sample"));
        }
        if(this.getPattern() != null) {

            unitOfWork.removeLink(new RelationLink(this, this.getPattern(), "R_sampleInSlot_pattern"));
        }


        // a non-template pattern is only handled here when no other slot entry uses it
        if (this.getPattern() != null && !this.getPattern().isTemplate()) {
            // Counts the entries the database links to this pattern; a count of 0 or 1 leaves only
            // this entry as its user.
            if (dba.queryRelated(this.getPattern(), "R_sampleInSlot_pattern", SampleInSlot.class).size() <= 1) {
                this.getPattern().deleteWithDependencies(unitOfWork, dba);
            }
        }


        // Curves are unlinked and deleted one by one; the in-memory list itself is left as is.
        for (Iterator iter = this.getAutomationCurves().iterator(); iter.hasNext(); ) {
            AutomationCurve curve = (AutomationCurve) iter.next();
            unitOfWork.removeLink(new RelationLink(this, curve, "R_sampleInSlot_AutomationCurve"));
            unitOfWork.markDeleted(curve);
        }

    }

    @Override
    public short[] getCachedPCMData() {

        return SampleCache.INSTANCE.getSampleData(this);
    }

    /**
     * Falls back to 2 channels when no sample is set, which includes multi-sample entries.
     */
    @Override
    public int getNumChannels() {
        if (this.getSample() != null) {
            return this.getSample().getNumChannels();
        }
        return 2;
    }

    /**
     * Returns the sample name, else the multi-sample name, else an empty string.
     */
    @Override
    public String getName() {
        if (getSample() != null) {
            return getSample().getName();
        } else if (getMultiSample() != null) {
            return getMultiSample().getName();
        } else {

            return "";
        }
    }

    /**
     * Copies all settings and effect values into copy, gives it copies of each automation curve,
     * then attaches it to a slot and shares the sample and multi-sample while the pattern is
     * deep-copied.
     */
    public final void copyTo(SampleInSlot copy, UnitOfWork unitOfWork) {
        copy.setBalance(this.getBalance());
        copy.setLoopBars(this.getLoopBars());
        copy.setLoopCount(this.getLoopCount());
        copy.setPlayBars(this.getPlayBars());
        copy.setPitchSemiTones(this.getPitchSemiTones());
        copy.setPitchDetuneCent(this.getPitchDetuneCent());
        copy.setSpeed(this.getSpeed());
        copy.setStartBar(this.getStartBar());
        copy.setVolume(this.getVolume());
        copy.setQuantizeLoopBars(this.getQuantizeLoopBars());

        copy.setQuantizePlayBars(this.getQuantizePlayBars());
        copy.setQuantizeStartBar(this.getQuantizeStartBar());
        copy.setTransposeOctaves(this.getTransposeOctaves());
        copy.setAttackMillis(this.attackMillis);
        copy.setDecayMillis(this.decayMillis);
        copy.setSustainLevel(this.sustainLevel);
        copy.setReleaseMillis(this.releaseMillis);
        copy.setCutToNoteLength(this.cutToNoteLength);

        // Type is copied before setSample below, so setSample does not replace it with the
        // sample's own type (unless the source type is -1).
        copy.setType(this.type2);
        copy.setStartPos(this.startPos);
        copy.setEndPos(this.endPos);
        copy.setReverse(this.reverse);

        copy.setMuted(this.muted);

        copy.setVolumeAutomated(this.volumeAutomated);
        copy.setBalanceAutomated(this.balanceAutomated);
        // Each curve is copied and bound to the new entry; the source curves stay with this entry.
        for (Iterator it = this.getAutomationCurves().iterator(); it.hasNext(); ) {
            AutomationCurve curve = (AutomationCurve) it.next();
            copy.addAutomationCurve(curve.copy());
        }

        copy.setEqEnabled(this.isEqEnabled());
        copy.setEqHighBandFreq(this.getEqHighBandFreq());
        copy.setEqHighBandVolume(this.getEqHighBandVolume());
        copy.setEqLowBandFreq(this.getEqLowBandFreq());
        copy.setEqLowBandVolume(this.getEqLowBandVolume());
        copy.setEqMidBandFreq(this.getEqMidBandFreq());
        copy.setEqMidBandVolume(this.getEqMidBandVolume());

        copy.setDistorterEnabled(this.isDistorterEnabled());
        copy.setDistorterGain(this.getDistorterGain());
        copy.setDistorterMix(this.getDistorterMix());

        copy.setBitCrusherEnabled(this.isBitCrusherEnabled());
        copy.setBitCrusherBits(this.getBitCrusherBits());
        copy.setBitCrusherMix(this.getBitCrusherMix());

        // The copy keeps its own slot if it has one, else takes this entry's slot; with no slot on
        // either side it returns here, so the copy gets no sample, pattern or registration.
        if (copy.getSlot() == null) {
            if (getSlot() == null) {
                return;
            }
            copy.setSlot(getSlot());

        }
        // The copy joins the slot's sample list here, and registerReferences adds it again when
        // its id is null.
        copy.getSlot().addSample(copy);

        copy.setMultiSample(this.getMultiSample());
        copy.setSample(this.getSample());

        // The pattern is not shared: a new Pattern is owned by the copy and filled from this one,
        // so editing one entry's notes leaves the other alone.
        if (this.getPattern() != null) {
            Pattern acopy = new Pattern();
            copy.setPattern(acopy);
            acopy.setSampleInSlot(copy);
            this.getPattern().copyTo(acopy, unitOfWork);
        }
        // Runs last so the new links to slot, sample, multi-sample, copied pattern and curves are
        // all queued in the same unit of work.
        copy.registerReferences(unitOfWork);
    }

    @Override
    public PlayableComponent getPlayableComponent() {
        return this.getSlot();
    }

    /**
     * Only releases the cached data; unlike clearCache it does not load it again.
     */
    public final void refreshCache() {
        SampleCache.INSTANCE.releaseSlot(this);
    }

    @Override
    public double getBpm() {
        // Tempo comes from the sample; with no sample, including multi-sample entries, it is 0.
        return this.sample != null ? this.sample.getBpm() : 0;
    }

    @Override
    public PlayableData getPlayableData() {
        return this.getSample();
    }

    /**
     * Anything that is not a Sample is ignored, so a multi-sample cannot be set this way.
     */
    public void setPlayableData(PlayableData data) {
        if (data instanceof Sample) {
            this.setSample((Sample) data);
        }
    }

    @Override
    public boolean isMultiSampled() {
        // A pattern alone is enough to count as multi-sampled, even when the entry plays a single
        // sample.
        return this.getPattern() != null || this.getMultiSample() != null;
    }

    public int getStartPos() {
        return this.startPos;
    }

    public void setStartPos(int value) {
        this.startPos = value;
    }

    public int getEndPos() {
        return this.endPos;
    }

    public void setEndPos(int value) {
        this.endPos = value;
    }

    public boolean isReverse() {
        return this.reverse;
    }

    public void setReverse(boolean value) {
        this.reverse = value;
    }

    public boolean isVolumeAutomated() {
        return this.volumeAutomated;
    }

    public void setVolumeAutomated(boolean value) {
        this.volumeAutomated = value;
    }

    public boolean isBalanceAutomated() {
        return this.balanceAutomated;
    }

    public void setBalanceAutomated(boolean value) {
        this.balanceAutomated = value;
    }

    public int getType() {
        return this.type2;
    }

    public void setType(int value) {
        this.type2 = value;
    }

    public int getListPos() {
        return this.listPos;
    }

    public void setListPos(int value) {
        this.listPos = value;
    }

    @Override
    public boolean isMuted() {
        return this.muted;
    }

    public void setMuted(boolean value) {
        this.muted = value;
    }

    public List<AutomationCurve> getAutomationCurves() {
        return this.automationCurves;
    }

    public void setAutomationCurves(List value) {
        this.automationCurves = value;
    }

    public final void resolveAutomationCurves(DatabaseHelper dba) {
        this.setAutomationCurves(dba.queryRelated(this, "R_sampleInSlot_AutomationCurve", AutomationCurve.class));
        for (Iterator iter = this.automationCurves.iterator(); iter.hasNext(); ) {
            AutomationCurve crv = (AutomationCurve) iter.next();
            crv.setSampleInSlot(this);

        }
    }

    public final void addAutomationCurve(AutomationCurve crv) {
        crv.setSampleInSlot(this);
        this.automationCurves.add(crv);
    }

    /**
     * Set by reset and cleared by the first tick, so the player can tell a newly queued entry from
     * one already running.
     */
    private boolean freshlyQueued;
    // key 1: start bar of the volume curve, key 2: start bar of the balance curve
    private Map queuedBars;

    /**
     * Clearing the bars makes getVolumeAt and getBalanceAt return the plain volume and balance
     * until the next tick.
     */
    @Override
    public final void reset() {
        this.freshlyQueued = true;
        this.queuedBars.clear();
    }

    @Override
    public boolean isFreshlyQueued() {
        return this.freshlyQueued;
    }

    @Override
    public float getQueuedBar(int barType) {
        // Reads the stored bar for key 1 (volume) or 2 (balance); a key with no stored bar has
        // nothing to unbox.
        return ((Float) this.queuedBars.get(barType)).floatValue();
    }

    /**
     * Both automation curves restart from nextBar; e.g. tick(8) makes a curve read at timing 9 one
     * bar in.
     */
    @Override
    public final void tick(float nextBar) {
        this.freshlyQueued = false;
        this.queuedBars.put(2, nextBar);
        this.queuedBars.put(1, nextBar);
    }

    /**
     * Returns the fixed volume unless volume automation is on, a type-1 curve exists and tick has
     * stored a start bar; otherwise it averages curve values around the current position and
     * divides by 100.
     */
    @Override
    public final float getVolumeAt(double timing) {
        if (isVolumeAutomated()) {
            // curve type 1 is the volume curve
            AutomationCurve crv = null;
            for (Iterator iter = this.automationCurves.iterator(); iter.hasNext(); ) {
                AutomationCurve candidate = (AutomationCurve) iter.next();
                if (candidate.getType() == 1) {
                    crv = candidate;
                    break;
                }
            }
            // Automation switched on without a volume curve falls back to the fixed volume.
            if (crv == null) {
                return getVolume();
            }
            // A slot that does not loop turns off the curve's own loop flag, so the curve then
            // holds its last value.
            Slot slot = getSlot();
            boolean doLoop = crv.isLooped();
            if (slot != null) {
                if (!slot.isLooped()) {
                    doLoop = false;
                }
            }

            if (this.queuedBars.get(1) == null) {
                return getVolume();
            }
            float currentBar = ((Float) this.queuedBars.get(1)).floatValue();
            // Bars elapsed since the stored curve start; timing is in bars on the same scale as
            // the value given to tick.
            float barsSince = (float) (timing - currentBar);

            // curve values are percent, 128 values per curve
            if (barsSince <= 0) {
                return (((Integer) crv.getValues().get(0)).intValue() / 100.0f);
            }

            // The curve is read at index 127, so it is expected to hold 128 values; past its end
            // without looping it holds that last value.
            if (barsSince >= crv.getBars() && !doLoop) {
                return (((Integer) crv.getValues().get(127)).intValue() / 100.0f);

            }

            // When looping, whole curve lengths are removed and the stored start moves forward
            // too: bars 4, barsSince 9 gives barsSince 1 and a start 8 bars later, saved for the
            // next call.
            while (barsSince >= crv.getBars()) {
                barsSince -= crv.getBars();
                currentBar += crv.getBars();
                this.queuedBars.put(1, currentBar);
            }

            // Position mapped onto the 128 values: bars 4 and barsSince 1 give index 32.
            int barStep = (int) (barsSince / crv.getBars() * 128.0f);

            // Step between sampled values; shorter curves use wider steps: bars 4 gives 1, bars
            // 0.5 gives 8, and bars 16 gives 0, which is raised to 1.
            int barStepWindow = (int) (4.0f / crv.getBars());
            if (barStepWindow <= 0) {
                barStepWindow = 1;
            }

            // average a few values around the current position
            int winStart = barStep - (barStepWindow * 2);
            if (winStart < 0) {
                winStart = 0;
            }
            int winEnd = winStart + (barStepWindow * 4);
            if (winEnd > 128) {
                winEnd = 128;
            }
            int count = 0;
            int sum = 0;
            // With bars 4 and index 32 the window is 30 to 34, so values 30, 31, 32 and 33 are
            // summed and count is 4.
            for (int i = winStart; i < winEnd; i = i + barStepWindow) {
                count++;
                sum += ((Integer) crv.getValues().get(i)).intValue();

            }

            // Mean value in percent turned into a gain: a mean of 80 gives 0.8.
            return (sum / (count * 100.0f));
        } else {
            return getVolume();
        }
    }

    /**
     * Same path as getVolumeAt, using curve type 2 and stored bar key 2, but values map to -1..1
     * with 50 as the centre.
     */
    @Override
    public final float getBalanceAt(double timing) {
        if (isBalanceAutomated()) {
            // curve type 2 is the balance curve
            AutomationCurve crv = null;
            for (Iterator iter = this.automationCurves.iterator(); iter.hasNext(); ) {
                AutomationCurve candidate = (AutomationCurve) iter.next();
                if (candidate.getType() == 2) {
                    crv = candidate;
                    break;
                }
            }

            if (crv == null) {
                return getBalance();
            }
            Slot slot = getSlot();
            boolean doLoop = crv.isLooped();
            if (slot != null) {
                if (!slot.isLooped()) {
                    doLoop = false;
                }
            }

            // No stored start bar yet, meaning reset without a following tick, returns the fixed
            // balance.
            if (this.queuedBars.get(2) == null) {
                return getBalance();
            }

            float currentBar = ((Float) this.queuedBars.get(2)).floatValue();
            float barsSince = (float) (timing - currentBar);

            // curve values are mapped so that 50 is the center
            if (barsSince <= 0) {
                // Value v maps to v/50 - 1: 0 gives -1, 50 gives 0, 100 gives 1.
                return ((((Integer) crv.getValues().get(0)).intValue() / 50.0f) - 1);
            }

            if (barsSince >= crv.getBars() && !doLoop) {
                return ((((Integer) crv.getValues().get(127)).intValue() / 50.0f) - 1);

            }

            // Moves the stored balance start forward whole curve lengths, like the volume path;
            // the two starts move independently.
            while (barsSince >= crv.getBars()) {
                barsSince -= crv.getBars();
                currentBar += crv.getBars();
                this.queuedBars.put(2, currentBar);
            }

            // Index and window are worked out as in getVolumeAt: bars 2 and barsSince 0.5 give
            // index 32, step 2, window 28 to 36, four values.
            int barStep = (int) (barsSince / crv.getBars() * 128.0f);

            int barStepWindow = (int) (4.0f / crv.getBars());
            if (barStepWindow <= 0) {
                barStepWindow = 1;
            }

            int winStart = barStep - (barStepWindow * 2);
            if (winStart < 0) {
                winStart = 0;
            }
            int winEnd = winStart + (barStepWindow * 4);
            if (winEnd >= 128) {
                winEnd = 128;
            }
            int count = 0;
            int sum = 0;
            for (int i = winStart; i < winEnd; i = i + barStepWindow) {
                count++;
                sum += ((Integer) crv.getValues().get(i)).intValue();

            }

            // Mean of the window in the same centred mapping: a mean of 75 gives 0.5.
            return ((sum / (count * 50.0f)) - 1);
        } else {
            return getBalance();
        }
    }

    /**
     * Widgets showing this entry's balance, volume and automation toggles; they are held here and
     * released by clearViews.
     */
    private SeekBar balanceBar;
    private TextView balanceBarLabel;
    private SeekBar volumeBar;
    private TextView volumeBarLabel;
    private Button automateBalanceButton;
    private Button automateVolumeButton;


    public SeekBar getBalanceBar() {
        return this.balanceBar;
    }

    public void setBalanceBar(SeekBar value) {
        this.balanceBar = value;
    }

    public TextView getBalanceBarLabel() {
        return this.balanceBarLabel;
    }

    public void setBalanceBarLabel(TextView value) {
        this.balanceBarLabel = value;
    }

    public SeekBar getVolumeBar() {
        return this.volumeBar;
    }

    public void setVolumeBar(SeekBar value) {
        this.volumeBar = value;
    }

    public TextView getVolumeBarLabel() {
        return this.volumeBarLabel;
    }

    public void setVolumeBarLabel(TextView volumeBarLabel) {
        this.volumeBarLabel = volumeBarLabel;
    }

    public Button getAutomateBalanceButton() {
        return this.automateBalanceButton;
    }

    public void setAutomateBalanceButton(Button value) {
        this.automateBalanceButton = value;
    }

    public Button getAutomateVolumeButton() {
        return this.automateVolumeButton;
    }

    public void setAutomateVolumeButton(Button value) {
        this.automateVolumeButton = value;
    }

    /**
     * Drops every widget reference, so the entry no longer refers to any view.
     */
    public final void clearViews() {
        this.balanceBar = null;
        this.balanceBarLabel = null;

        this.volumeBar = null;
        this.volumeBarLabel = null;

        this.automateBalanceButton = null;
        this.automateVolumeButton = null;
    }

    /**
     * Mute state kept apart from muted: toMap and copyTo do not carry it.
     */
    private boolean tempMuted;

    @Override
    public boolean isTempMuted() {

        return tempMuted;
    }

    public final void tempMute() {

        tempMuted = true;
    }


    public final void tempUnmute() {

        tempMuted = false;
    }

    /**
     * Orders entries by listPos ascending; equal positions compare as 0.
     */
    public static final Comparator LIST_POS_COMPARATOR = new Comparator() {
        public int compare(Object arg0, Object arg1) {
            SampleInSlot o1 = (SampleInSlot) arg0;
            SampleInSlot o2 = (SampleInSlot) arg1;
            return Integer.valueOf(o1.getListPos()).compareTo(Integer.valueOf(o2.getListPos()));
        }
    };

    public boolean isEqEnabled() {
        return this.eqEnabled;
    }

    public void setEqEnabled(boolean value) {
        this.eqEnabled = value;
    }

    public float getEqHighBandFreq() {
        return this.eqHighBandFreq;
    }

    public void setEqHighBandFreq(float value) {
        this.eqHighBandFreq = value;
    }

    public float getEqHighBandVolume() {
        return this.eqHighBandVolume;
    }

    public void setEqHighBandVolume(float value) {
        this.eqHighBandVolume = value;
    }

    public float getEqLowBandFreq() {
        return this.eqLowBandFreq;
    }

    public void setEqLowBandFreq(float value) {
        this.eqLowBandFreq = value;
    }

    public float getEqLowBandVolume() {
        return this.eqLowBandVolume;
    }

    public void setEqLowBandVolume(float value) {
        this.eqLowBandVolume = value;
    }

    public boolean isBitCrusherEnabled() {
        return this.bitCrusherEnabled;
    }

    public void setBitCrusherEnabled(boolean value) {
        this.bitCrusherEnabled = value;
    }

    public float getBitCrusherMix() {
        return this.bitCrusherMix;
    }

    public void setBitCrusherMix(float value) {
        this.bitCrusherMix = value;
    }

    public int getBitCrusherBits() {
        return this.bitCrusherBits;
    }

    public void setBitCrusherBits(int value) {
        this.bitCrusherBits = value;
    }

    public boolean isDistorterEnabled() {
        return this.distorterEnabled;
    }

    public void setDistorterEnabled(boolean value) {
        this.distorterEnabled = value;
    }

    public float getDistorterGain() {
        return this.distorterGain;
    }

    public void setDistorterGain(float value) {
        this.distorterGain = value;
    }

    public float getDistorterMix() {
        return this.distorterMix;
    }

    public void setDistorterMix(float value) {
        this.distorterMix = value;
    }

    public int getDecayMillis() {
        return this.decayMillis;
    }

    public void setDecayMillis(int value) {
        this.decayMillis = value;
    }

    public float getSustainLevel() {
        return this.sustainLevel;
    }

    public void setSustainLevel(float value) {
        this.sustainLevel = value;
    }

    public int getReleaseMillis() {
        return this.releaseMillis;
    }

    public void setReleaseMillis(int value) {
        this.releaseMillis = value;
    }

    public boolean isCutToNoteLength() {
        return this.cutToNoteLength;
    }

    public void setCutToNoteLength(boolean value) {
        this.cutToNoteLength = value;
    }

    public float getEqMidBandFreq() {
        return this.eqMidBandFreq;
    }

    public void setEqMidBandFreq(float value) {
        this.eqMidBandFreq = value;
    }

    public float getEqMidBandVolume() {
        return this.eqMidBandVolume;
    }

    public void setEqMidBandVolume(float value) {
        this.eqMidBandVolume = value;
    }
}
