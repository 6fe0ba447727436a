/*
 * Builds each row of the slot's sample list from a map of display values keyed "name", "bpm",
 * "volume" and so on, plus the SampleInSlot itself under "this". Rows are recycled when Android
 * passes back an old view. Each row's buttons are stored in the activity's position maps, so the
 * activity can look up a row position from a button. The volume and balance bars and the
 * automation buttons are handed to the SampleInSlot, with the activity as their listener. Items
 * that are not maps only get the up/down visibility and the typeface.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ViewStyler;

import java.util.List;
import java.util.Map;

/**
 * Adapter that displays the samples list of a slot.
 */
public final class SlotSampleListAdapter extends ArrayAdapter {
    final SlotEditActivity activity;
    private final Context context;
    /**
     * The same list given to the superclass; used here for its size and for lookups by position.
     */
    private final List items;
    public SlotSampleListAdapter(SlotEditActivity activity, Context context, List values) {
        super(context, R.layout.slotsamplelist_rowlayout, values);
        this.activity = activity;
        this.context = context;
        this.items = values;
    }

    @Override
    public final View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            // we will recycle rowView if it is not null.
            // Otherwise, we will "inflate" the row layout from XML:
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list view adds the returned row itself.
            rowView = inflater.inflate(R.layout.slotsamplelist_rowlayout, parent, false);
        }
        TextView nameField = (TextView) rowView.findViewById(R.id.name);
        TextView channelsTextView = (TextView) rowView.findViewById(R.id.channels);
        TextView bpmTextView = (TextView) rowView.findViewById(R.id.bpm);
        TextView playbarsTextView = (TextView) rowView.findViewById(R.id.playbars);
        TextView loopbarsTextView = (TextView) rowView.findViewById(R.id.loopbars);
        TextView loopcountTextView = (TextView) rowView.findViewById(R.id.loopcount);
        TextView startbarTextView = (TextView) rowView.findViewById(R.id.startbar);
        TextView pitchTextView = (TextView) rowView.findViewById(R.id.pitch);
        TextView speedTextView = (TextView) rowView.findViewById(R.id.speed);

        ImageButton upButton = (ImageButton) rowView.findViewById(R.id.btn_up);
        ImageButton downButton = (ImageButton) rowView.findViewById(R.id.btn_down);
        ImageButton muteButton = (ImageButton) rowView.findViewById(R.id.btn_mute);
        ImageButton editSampleOrPatternButton = (ImageButton) rowView.findViewById(R.id.btn_edit_sample_or_pattern);
        ImageButton editLoopImageButton = (ImageButton) rowView.findViewById(R.id.btn_edit_loop);
        ImageButton editFxImageButton = (ImageButton) rowView.findViewById(R.id.btn_edit_fx);
        // A recycled row brings the same button objects back, so each put overwrites that button's
        // earlier position with the current one.
        activity.upButtonPositions.put(upButton, position);
        activity.downButtonPositions.put(downButton, position);
        activity.muteButtonPositions.put(muteButton, position);
        activity.editSampleButtonPositions.put(editSampleOrPatternButton, position);
        activity.editLoopButtonPositions.put(editLoopImageButton, position);
        activity.editFxButtonPositions.put(editFxImageButton, position);
        TextView volumeTextView = (TextView) rowView.findViewById(R.id.volumebar_label);
        TextView balanceTextView = (TextView) rowView.findViewById(R.id.balancebar_label);
        SeekBar volumeBar = (SeekBar) rowView.findViewById(R.id.volumebar);
        SeekBar balanceBar = (SeekBar) rowView.findViewById(R.id.balancebar);
        Button balanceAutoButton = (Button) rowView.findViewById(R.id.button_automateBal);
        Button volumeAutoButton = (Button) rowView.findViewById(R.id.button_automateVol);

        // With three items, position 0 hides up, position 2 hides down and position 1 shows both;
        // a single item hides both.
        boolean firstLine = position == 0;
        boolean lastLine = position == items.size() - 1;
        // Both buttons are made visible first because a recycled row may still have one hidden
        // from its earlier position.
        upButton.setVisibility(View.VISIBLE);
        downButton.setVisibility(View.VISIBLE);
        if (firstLine)
            upButton.setVisibility(View.INVISIBLE);
        if (lastLine)
            downButton.setVisibility(View.INVISIBLE);

        Object item = items.get(position);
        if (item instanceof Map<?, ?>) {
            Map<String, Object> itemData = (Map<String, Object>) item;
            // The map must hold the SampleInSlot under "this"; the casts below unbox stored
            // values, so a missing numeric or Boolean key would throw a NullPointerException.
            SampleInSlot sampleInSlot = (SampleInSlot) itemData.get("this");
            // The FX button is selected when any one of the bit crusher, distorter or EQ is
            // enabled.
            if (sampleInSlot.isBitCrusherEnabled() || sampleInSlot.isDistorterEnabled() || sampleInSlot.isEqEnabled())
                editFxImageButton.setSelected(true);
            else
                editFxImageButton.setSelected(false);

            // A non-null pattern switches the row to pattern display: a different edit icon, the
            // name joined with the pattern name, no speed, and pattern bars instead of play and
            // loop bars.
            boolean showingPattern = sampleInSlot.getPattern() != null;
            if (showingPattern) {
                editSampleOrPatternButton.setImageResource(R.drawable.ic_action_edit_pattern);
                // For name "Kick" and patternName "Beat", the row shows "Kick - Beat".
                String displayName = itemData.get("name") + " - " + itemData.get("patternName");
                nameField.setText(SampleUtils.toStringOrEmpty(displayName));
            } else {
                editSampleOrPatternButton.setImageResource(R.drawable.ic_action_edit_sample);
                nameField.setText(SampleUtils.toStringOrEmpty(itemData.get("name")));
            }
            boolean muted = (Boolean) itemData.get("muted");
            if (muted) {
                muteButton.setImageResource(R.drawable.ic_action_volume_muted);
                muteButton.setBackgroundResource(R.drawable.btn_red);
            } else {
                muteButton.setImageResource(R.drawable.ic_action_volume_on);
                muteButton.setBackgroundResource(R.drawable.btn_green);
            }
            // Only exactly 2 channels shows as Stereo; any other count, including 0, shows Mono.
            if ((Integer) itemData.get("channels") == 2)
                channelsTextView.setText("Stereo");
            else
                channelsTextView.setText("Mono");
            // A bpm of 0 or below leaves the label empty; 120.0 shows as "120.0 bpm" because the
            // Double is concatenated as is.
            if ((Double) itemData.get("bpm") > 0)
                bpmTextView.setText(SampleUtils.toStringOrEmpty(itemData.get("bpm") + " bpm"));
            else
                bpmTextView.setText("");
            if (!showingPattern) {
                int speed = ((Integer) itemData.get("speed")).intValue();
                speedTextView.setText(activity.getResources().getString(R.string.speed_label) + " " + speed + "%");
            } else
                speedTextView.setText("");
            // pitch is shown for samples and for patterns of type 2
            if (!showingPattern || sampleInSlot.getPattern().getType() == 2) {
                // display simply equals showingPattern, so octave text appears only for type-2
                // patterns.
                boolean display = showingPattern;
                int pitch = ((Integer) itemData.get("pitch")).intValue();
                pitchTextView.setText(activity.getResources().getString(R.string.pitch_label) + " " + pitch);
                if (display) {
                    int octave = ((Integer) itemData.get("octave")).intValue();
                    // For patterns, the octave reuses the loopbars text view, which is otherwise
                    // left blank for them.
                    loopbarsTextView.setText(activity.getResources().getString(R.string.octave_label) + " " + octave);
                } else
                    loopbarsTextView.setText("");
            } else {
                loopbarsTextView.setText("");
                pitchTextView.setText("");
            }
            // A loop count of 0 shows the fill label instead of a number, for example "label fill"
            // rather than "label 0".
            int loopcount = ((Integer) itemData.get("loopcount")).intValue();
            if (loopcount == 0)
                loopcountTextView.setText(activity.getResources().getString(R.string.loopcount_list_label)
                        + " " + activity.getResources().getString(R.string.fill));
            else
                loopcountTextView.setText(activity.getResources().getString(R.string.loopcount_list_label) + " " + loopcount);
            // For samples these lines overwrite the loopbars text cleared above; for patterns the
            // octave or blank text set above stays.
            if (!showingPattern) {
                playbarsTextView.setText(activity.getResources().getString(R.string.playbars_label) + " " + SampleUtils.formatMixedFraction(((Float) itemData.get("playbars")).floatValue(), ((Integer) itemData.get("quantPlayBars")).intValue()));
                loopbarsTextView.setText(activity.getResources().getString(R.string.loopbars_label) + " " + SampleUtils.formatMixedFraction(((Float) itemData.get("loopbars")).floatValue(), ((Integer) itemData.get("quantLoopBars")).intValue()));
            } else {
                // Pattern bars are formatted with a fixed second argument of 16 instead of a quant
                // value taken from the map.
                playbarsTextView.setText(activity.getResources().getString(R.string.patternbars_label) + " " + SampleUtils.formatMixedFraction(sampleInSlot.getPattern().getBars(), 16));
            }
            startbarTextView.setText(activity.getResources().getString(R.string.startbar_label) + " " + SampleUtils.formatMixedFraction(((Float) itemData.get("startbar")).floatValue(), ((Integer) itemData.get("quantStartBar")).intValue()));
            float volume = ((Float) itemData.get("volume")).floatValue();
            float balance = ((Float) itemData.get("balance")).floatValue();
            // Each bind hands this row's controls to the sample shown, so a recycled row's
            // controls pass to whichever sample it now displays.
            sampleInSlot.setAutomateBalanceButton(balanceAutoButton);
            sampleInSlot.setAutomateVolumeButton(volumeAutoButton);
            sampleInSlot.setVolumeBar(volumeBar);
            sampleInSlot.setVolumeBarLabel(volumeTextView);
            sampleInSlot.setBalanceBar(balanceBar);
            sampleInSlot.setBalanceBarLabel(balanceTextView);
            // The activity is the click listener for the automation buttons and the change
            // listener for the seek bars of every row.
            balanceAutoButton.setOnClickListener(activity);
            volumeAutoButton.setOnClickListener(activity);
            if (sampleInSlot.isBalanceAutomated())
                balanceAutoButton.setSelected(true);
            else
                balanceAutoButton.setSelected(false);
            if (sampleInSlot.isVolumeAutomated())
                volumeAutoButton.setSelected(true);
            else
                volumeAutoButton.setSelected(false);
            // Labels and bar positions come from SampleUtils conversions of the stored volume and
            // balance floats.
            volumeTextView.setText(SampleUtils.formatVolumeText(activity, volume));
            balanceTextView.setText(SampleUtils.formatBalanceText(activity, balance));
            volumeBar.setProgress(SampleUtils.floatToPercent(volume));
            balanceBar.setProgress(SampleUtils.balanceToKnob(balance));
            volumeBar.setOnSeekBarChangeListener(activity);
            balanceBar.setOnSeekBarChangeListener(activity);
        }
        // The custom typeface is applied to the whole row on every call, whether or not the row
        // was recycled.
        ViewStyler.applyTypeface(rowView, SlotEditActivity.customTypeface);
        return rowView;
    }
}
