/*
 * Holds one launchable slot of a rack: mix settings (volume, balance, sends, filters,
 * chorus/flanger), an ordered list of SampleInSlot entries, and the Android views that display it.
 * Entries arrive through resolveSamples or addSample; both set each entry's back reference and
 * recompute startBarDiff. Persistence runs through a UnitOfWork: save links a new slot to its
 * rack, delete cascades to the entries, and copyTo clones settings, view state and entries into
 * another slot. During playback, getPlayablesInSequence and start step through stacked entries,
 * while setPlayRange, getNextBar and release share one from-bar to to-bar cache map.
 */
package de.norrelia.ufxloops.bo;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.ProgressPanel;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Slot extends BOBase implements PlayableComponent {
    private Rack                    rack;
    private String                  name;
    private boolean                 looped;
    private float                   volume              = 1f;
    private float                   balance             = 0f;

    private float                   bars;
    private boolean                 stacked;
    private String                  color;
    /**
     * Derived by updateStartBarDiff from the entries' start bars; there is no setter.
     */
    private float                   startBarDiff;
    /**
     * Index of the next stacked entry to play. start increments it, getPlayablesInSequence wraps
     * it to 0 once it passes the end, and resetStackIndex clears it.
     */
    private int                     playIndex;
    /**
     * muteFromBar and muteToBar are set only by setPlayRangeStacked and reset to 0 by stop.
     */
    private float                   muteFromBar;
    private float                   muteToBar;
    private boolean                 muted;
    private int                     fxChannel;
    private float                   fxSend;
    private float                   reverbSend;

    private boolean                 chorusEnabled;
    private boolean                 flangerEnabled;
    private float                   chorusFlangerSend;

    private float                   highCut;
    private float                   lowCut;

    private int                     rackPos;
    private int                     instrumentGroup;
    /**
     * Kept in listPos order: addSample appends with the next index, and resolveSamples sorts by
     * LIST_POS_COMPARATOR.
     */
    private List<SampleInSlot>      samplesInSlot       = new ArrayList<SampleInSlot>();

    private ImageButton             buttonGo;
    private TextView                buttonText;
    private TextView                buttonBarsText;
    private ProgressPanel           progressPanel;
    private ImageView               imageView;
    /**
     * Last image resource applied through setButtonImage; 0 means none yet.
     */
    private int                     currentImageRes;

    private TextView                fxSendBarLabel;
    private TextView                reverbSendBarLabel;
    private TextView                chorusSendBarLabel;

    private TextView                balanceBarLabel;
    private TextView                volumeBarLabel;

    private Button                  fxButton1;
    private Button                  fxButton2;
    private Button                  fxButton3;

    private Button                  chorusButton1;
    private Button                  chorusButton2;

    /**
     * Maps a boxed from-bar Float to a to-bar Float. Lookups in getNextBar hit only when the bar
     * value is exactly equal.
     */
    private Map                     cache               = new HashMap();

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public ImageButton getButtonGo() {
        return buttonGo;
    }

    public void setButtonGo(ImageButton buttonGo) {
        this.buttonGo = buttonGo;
        // Resetting to 0 makes the next setButtonImage apply its resource to the new button,
        // unless that resource id is itself 0.
        this.currentImageRes = 0;
    }

    public TextView getButtonText() {
        return buttonText;
    }

    public void setButtonText(TextView buttonText) {
        this.buttonText = buttonText;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }


    public int getRackPos() {
        return rackPos;
    }

    public void setRackPos(int rackPos) {
        this.rackPos = rackPos;
    }

    @Override
    public boolean isLooped() {
        return looped;
    }

    public void setLooped(boolean looped) {
        this.looped = looped;
    }

    public TextView getBalanceBarLabel() {
        return balanceBarLabel;
    }

    public void setBalanceBarLabel(TextView balanceBarLabel) {
        this.balanceBarLabel = balanceBarLabel;
    }

    public TextView getVolumeBarLabel() {
        return volumeBarLabel;
    }

    public void setVolumeBarLabel(TextView volumeBarLabel) {
        this.volumeBarLabel = volumeBarLabel;
    }

    public List<SampleInSlot> getSamplesInSlot() {
        return samplesInSlot;
    }

    /**
     * Replaces the list reference as given; it sets no back references, listPos values or
     * startBarDiff, unlike resolveSamples.
     */
    public void setSamplesInSlot(List samplesInSlot) {
        this.samplesInSlot = samplesInSlot;
    }

    @Override
    public float getBars() {
        return bars;
    }

    public void setBars(float bars) {
        this.bars = bars;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getInstrumentGroup() {
        return instrumentGroup;
    }

    @Override
    public int getTrack() {
        // The track number reported to playback is the instrument group.
        return instrumentGroup;
    }

    public void setInstrumentGroup(int instrumentGroup) {
        this.instrumentGroup = instrumentGroup;
    }

    public Rack getRack() {
        return rack;
    }

    public void setRack(Rack rack) {
        this.rack = rack;
    }

    public TextView getButtonBarsText() {
        return buttonBarsText;
    }

    public ProgressPanel getProgressPanel() {
        return progressPanel;
    }

    public void setProgressPanel(ProgressPanel progressPanel) {
        this.progressPanel = progressPanel;
    }

    public void setButtonBarsText(TextView buttonBarsText) {
        this.buttonBarsText = buttonBarsText;
    }

    /**
     * Duplicates are detected with contains, so equals decides. A new entry's listPos is its index
     * after appending, e.g. the third entry gets 2.
     */
    public final void addSample(SampleInSlot sampleInSlot) {
        if (!samplesInSlot.contains(sampleInSlot)) {
            samplesInSlot.add(sampleInSlot);
            sampleInSlot.setListPos(samplesInSlot.size() - 1);
            sampleInSlot.setSlot(this);
            updateStartBarDiff();
        }
    }

    public boolean isEmpty() {
        // Treats a null list the same as an empty one.
        return getSamplesInSlot() == null || getSamplesInSlot().size() == 0;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    public final void mute() {
        this.muted = true;
    }

    public final void unmute() {
        this.muted = false;
    }

    @Override
    public float getStartBarDiff() {
        return startBarDiff;
    }

    /**
     * Discards the in-memory list and loads the related entries. It sets each back reference,
     * sorts them by listPos and only then recomputes startBarDiff, so the computation sees the
     * loaded entries.
     */
    public final void resolveSamples(DatabaseHelper dbHelper) {
        setSamplesInSlot(dbHelper.queryRelated(this,
            "R_slot_sampleInSlot",
            SampleInSlot.class));
        Iterator iter = samplesInSlot.iterator();
        SampleInSlot sample;
        while (iter.hasNext()) {
            sample = (SampleInSlot)iter.next();
            sample.setSlot(this);
        }
        Collections.sort(samplesInSlot, SampleInSlot.LIST_POS_COMPARATOR);
        updateStartBarDiff();
    }

    /**
     * A slot with no id must have a rack, because getRack().addSlot is called without a null
     * check; it gets the rack link queued and is added to the rack's slots.
     */
    public final void save(UnitOfWork unitOfWork) {
        String message = "updating slot, rackpos=" + getRackPos();
        getId();
        unitOfWork.markChanged(this);
        if (getId() == null) {
            unitOfWork.addLink(new RelationLink(
                getRack(), this, "R_rack_slot"));
            getRack().addSlot(this);
        }
    }

    @Override
    public final java.util.Map toMap() {
        java.util.Map map = new HashMap();
        map.put("name", name);
        map.put("volume", volume);
        map.put("balance", balance);
        map.put("this", this);
        return map;
    }

    /**
     * Marks this slot for deletion and drops its rack link, then reloads and deletes every entry
     * under this slot.
     */
    public final void delete(UnitOfWork unitOfWork, DatabaseHelper dbHelper) {
        unitOfWork.markDeleted(this);
        if (rack != null) {
            unitOfWork.removeLink(new RelationLink(
                rack, this, "R_rack_slot"));
        }
        // Reloads from the database, so the cascade covers the stored entries rather than whatever
        // the in-memory list held.
        resolveSamples(dbHelper);
        Iterator it = getSamplesInSlot().iterator();
        while (it.hasNext()){
            SampleInSlot sampleInSlot = (SampleInSlot)it.next();
            // Sets the back reference before each delete call, so every entry refers to this slot
            // while its delete runs.
            sampleInSlot.setSlot(this);
            sampleInSlot.delete(unitOfWork, dbHelper);
        }
    }

    /**
     * Does nothing for a slot without an id. The dup keeps its own name unless that name is null
     * or blank, and takes rackPos only when replace is true. Settings are copied before the rack
     * checks, so an early return still leaves the dup's fields changed but unsaved.
     */
    public final void copyTo(Slot dup, UnitOfWork unitOfWork,
        boolean replace) {
        if (getId() != null) {

            if (dup.getName() == null ||
                "".equals(dup.getName().trim())) {
                dup.setName(getName());
            }
            if (replace) {
                dup.setRackPos(getRackPos());
            }
            dup.setLooped(isLooped());
            dup.setBalance(balance);
            dup.setVolume(volume);
            dup.setColor(color);
            dup.setInstrumentGroup(instrumentGroup);
            dup.setBars(bars);
            dup.setStacked(stacked);

            dup.setFxChannel(fxChannel);
            dup.setFxSend(fxSend);

            dup.setHighCut(highCut);
            dup.setLowCut(lowCut);
            dup.setReverbSend(reverbSend);

            dup.setChorusEnabled(chorusEnabled);
            dup.setFlangerEnabled(flangerEnabled);
            dup.setChorusFlangerSend(chorusFlangerSend);

            // A dup without a rack takes this slot's rack, except when both report the same
            // rackPos; e.g. with replace true the positions match, so it returns here without
            // adding or saving. When this slot has no rack either, it also returns.
            if (dup.getRack() == null) {
                if (getRack() != null) {
                    if (dup.getRackPos() == getRackPos()) {
                        return;
                    }
                    dup.setRack(getRack());
                }
                else {
                    return;
                }
            }
            dup.getRack().addSlot(dup);
            // View state is copied only when both slots have a launch button; the other views are
            // then assumed non-null.
            if (getButtonGo() != null &&
                dup.getButtonGo() != null) {

                // Falls back to gray when no color is set; Color.parseColor throws
                // IllegalArgumentException on an unparsable string.
                String color = getColor() != null ?
                    getColor() : "#808080";
                dup.getButtonGo().setBackgroundColor(
                    Color.parseColor(color));
                dup.getButtonGo().setImageResource(
                    R.drawable.btn_launch_key_normal);
                dup.getButtonText().setText(
                    getButtonText().getText());
                dup.getButtonBarsText().setText(
                    getButtonBarsText().getText());
                // The progress panel's range and offset are copied only while the metronome is on.
                if (AppSession.getInstance().isMetronomeOn) {
                    dup.getProgressPanel().setMaxValue(
                        this.getProgressPanel().getMaxValue());
                    dup.getProgressPanel().setStartBarDiff(
                        this.getProgressPanel().getStartBarDiff());
                    dup.getProgressPanel().setVisibility(View.VISIBLE);
                }
                if (dup.isLooped()) {
                    dup.getImageView().setImageResource(R.drawable.looped);
                }
                else {
                    dup.getImageView().setImageResource(R.drawable.unlooped);
                }
            }
            dup.save(unitOfWork);
            Iterator it = samplesInSlot.iterator();
            while (it.hasNext()) {
                SampleInSlot sample = (SampleInSlot)it.next();
                // Each copy is a new SampleInSlot pointed at the dup before copyTo runs, so the
                // copy belongs to the dup.
                SampleInSlot dupSample = new SampleInSlot();
                dupSample.setSlot(dup);
                sample.copyTo(dupSample, unitOfWork);
            }
        }
    }

    /**
     * Orders ascending by rackPos, not by bars; the raw Comparator casts, so non-Slot elements
     * throw ClassCastException.
     */
    public final static Comparator barOrder = new Comparator() {
        public int compare (Object a, Object b) {
            Slot slotA = (Slot)a;
            Slot slotB = (Slot)b;

            int result = Integer.valueOf(slotA.getRackPos()).compareTo(Integer.valueOf(slotB.getRackPos()));
            return result;
        }
    };

    @Override
    public List getPlayables() {
        // Returns the live list, so changes by the caller affect this slot.
        return getSamplesInSlot();
    }

    public final void restartSamples() {
        Iterator it = getSamplesInSlot().iterator();
        while (it.hasNext()) {
            SampleInSlot sampleInSlot = (SampleInSlot)it.next();
            sampleInSlot.clearCache();
        }
    }

    @Override
    public Part getPart() {
        return getRack() != null ? getRack().getPart() : null;
    }

    /**
     * Skips setImageResource when the resource has not changed; buttonGo must already be set.
     */
    public final void setButtonImage(int res) {
        if (currentImageRes != res) {
            getButtonGo().setImageResource(res);
            currentImageRes = res;
        }
    }

    /**
     * The result is the smallest start bar that is 0 or below, if any exists; otherwise the
     * smallest positive one; for an empty list it is 0. Example: start bars 2, -1 and 1 give 2,
     * then -1 (which sets firstFound), then 1 is skipped, leaving -1. Start bars 3, 2 and 5 give
     * 2.
     */
    public final void updateStartBarDiff() {
        float startBarDiff = 0;
        boolean firstFound = false;
        Iterator it = getSamplesInSlot().iterator();
        while(it.hasNext()) {
            SampleInSlot sample = (SampleInSlot)it.next();
            if (sample.getStartBar() <= 0 &&
                sample.getStartBar() <= startBarDiff) {
                firstFound = true;
                startBarDiff = sample.getStartBar();
            }
            else if (sample.getStartBar() > 0 && !firstFound &&
                (startBarDiff == 0 ||
                sample.getStartBar() < startBarDiff)) {
                startBarDiff = sample.getStartBar();
            }
        }
        this.startBarDiff = startBarDiff;
    }

    @Override
    public final void setPlayRangeStacked(float fromBar, float toBar,
        boolean initial) {
        // The unbraced nested ifs keep muteFromBar when initial is true and a start is already
        // set. Otherwise muteFromBar moves to fromBar unless the new range begins where the old
        // one ended. Example: 4..8 followed by (8, 12, false) leaves from at 4, giving 4..12.
        // muteToBar is always updated.
        if (!initial || muteFromBar == 0)
        if (muteToBar != fromBar) {
            muteFromBar = fromBar;
        }
        muteToBar = toBar;
    }

    @Override
    public final void stop() {
        muteFromBar = 0;
        muteToBar = 0;
    }

    @Override
    public float getMuteFromBar() {
        return muteFromBar;
    }

    @Override
    public float getMuteToBar() {
        return muteToBar;
    }

    @Override
    public boolean isStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    @Override
    public List getPlayablesInSequence() {
        // Stacked slots with more than one entry return a single entry at playIndex; an index past
        // the end wraps to 0. Example: with 3 entries, playIndex 3 resets to 0 and the first entry
        // is returned. Otherwise every entry is returned.
        if (stacked && samplesInSlot.size() > 1) {
            if (playIndex < samplesInSlot.size()) {
                return Collections.singletonList(samplesInSlot.get(playIndex));
            }
            else {
                playIndex = 0;
                return Collections.singletonList(samplesInSlot.get(0));
            }
        }
        return getPlayables();
    }

    @Override
    public final void start() {
        // No bounds check here; wrapping happens in getPlayablesInSequence.
        playIndex++;
    }

    public final void resetStackIndex() {
        playIndex = 0;
    }

    @Override
    public int getFxChannel() {
        return fxChannel;
    }

    public void setFxChannel(int fxChannel) {
        this.fxChannel = fxChannel;
    }

    @Override
    public float getFxSend() {
        return fxSend;
    }

    public void setFxSend(float fxSend) {
        this.fxSend = fxSend;
    }

    public float getHighCut() {
        return highCut;
    }

    public void setHighCut(float highCut) {
        this.highCut = highCut;
    }

    public float getLowCut() {
        return lowCut;
    }

    public void setLowCut(float lowCut) {
        this.lowCut = lowCut;
    }

    public TextView getFxSendBarLabel() {
        return fxSendBarLabel;
    }

    public void setFxSendBarLabel(TextView fxSendBarLabel) {
        this.fxSendBarLabel = fxSendBarLabel;
    }

    @Override
    public float getReverbSend() {
        return reverbSend;
    }

    public void setReverbSend(float reverbSend) {
        this.reverbSend = reverbSend;
    }

    public TextView getReverbSendBarLabel() {
        return reverbSendBarLabel;
    }

    public void setReverbSendBarLabel(TextView reverbSendBarLabel) {
        this.reverbSendBarLabel = reverbSendBarLabel;
    }

    public boolean isChorusEnabled() {
        return chorusEnabled;
    }

    public void setChorusEnabled(boolean chorusEnabled) {
        this.chorusEnabled = chorusEnabled;
    }

    public boolean isFlangerEnabled() {
        return flangerEnabled;
    }

    public void setFlangerEnabled(boolean flangerEnabled) {
        this.flangerEnabled = flangerEnabled;
    }

    public float getChorusFlangerSend() {
        return chorusFlangerSend;
    }

    public void setChorusFlangerSend(float chorusFlangerSend) {
        this.chorusFlangerSend = chorusFlangerSend;
    }

    public TextView getChorusSendBarLabel() {
        return chorusSendBarLabel;
    }

    public void setChorusSendBarLabel(TextView chorusSendBarLabel) {
        this.chorusSendBarLabel = chorusSendBarLabel;
    }

    /**
     * Works like radio buttons: choosing a button selects it alone and sets its channel, and
     * pressing the selected button again clears the channel to 0. Values other than 1 to 3 do
     * nothing. setFxButtons must be called first.
     */
    public final void selectFxChannel(int channel) {
        switch (channel) {
        case 1:
            if (fxButton1.isSelected()) {
                fxButton1.setSelected(false);
                setFxChannel(0);
            }
            else {
                fxButton1.setSelected(true);
                fxButton2.setSelected(false);
                fxButton3.setSelected(false);
                setFxChannel(1);
            }
            break;
        case 2:
            if (fxButton2.isSelected()) {
                fxButton2.setSelected(false);
                setFxChannel(0);
            }
            else {
                fxButton2.setSelected(true);
                fxButton1.setSelected(false);
                fxButton3.setSelected(false);
                setFxChannel(2);
            }
            break;
        case 3:
            if (fxButton3.isSelected()) {
                fxButton3.setSelected(false);
                setFxChannel(0);
            }
            else {
                fxButton3.setSelected(true);
                fxButton1.setSelected(false);
                fxButton2.setSelected(false);
                setFxChannel(3);
            }
            break;
        }
    }

    /**
     * Ids 5 and 6 switch chorus and flanger on, one excluding the other. Pressing the selected
     * button again turns its effect off; other ids do nothing.
     */
    public final void selectChorusMode(int buttonId) {
        switch (buttonId) {
        case 5:
            if (chorusButton1.isSelected()) {
                chorusButton1.setSelected(false);
                setChorusEnabled(false);
            }
            else {
                chorusButton1.setSelected(true);
                chorusButton2.setSelected(false);
                setFlangerEnabled(false);
                setChorusEnabled(true);
            }
            break;
        case 6:
            if (chorusButton2.isSelected()) {
                chorusButton2.setSelected(false);
                setFlangerEnabled(false);
            }
            else {
                chorusButton2.setSelected(true);
                chorusButton1.setSelected(false);
                setChorusEnabled(false);
                setFlangerEnabled(true);
            }
            break;
        }
    }

    public final void setFxButtons(Button button1, Button button2, Button button3,
        Button chorusButton1, Button chorusButton2) {
        this.fxButton1 = button1;
        this.fxButton2 = button2;
        this.fxButton3 = button3;
        this.chorusButton1 = chorusButton1;
        this.chorusButton2 = chorusButton2;
    }

    @Override
    public final void setPlayRange(float fromBar, float toBar) {
        // A later call with the same fromBar overwrites the earlier to-bar.
        cache.put(fromBar, toBar);
    }

    @Override
    public final void release() {
        cache.clear();
    }

    @Override
    public final Float getNextBar(float bar) {
        // Returns null when no range was stored for exactly this bar, or after release cleared the
        // cache.
        return (Float)cache.get(bar);
    }
}
