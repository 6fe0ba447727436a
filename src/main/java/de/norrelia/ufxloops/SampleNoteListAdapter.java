/*
 * Binds each sample-note row of the multi-sample editor: the sample name, channel text, key label
 * and four seekbars for volume, balance, detune and semitones. Every control is entered in the
 * activity's position maps and the activity listens to all four seekbars, so its callbacks find a
 * bar's row by lookup; value labels are stored by position so the activity can update the right
 * one. For multi-sample type 2 each row shows its key range and is flagged when it does not join
 * the previous row.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.core.SampleUtils;

import java.util.List;
import java.util.Map;

public final class SampleNoteListAdapter extends ArrayAdapter {
	private final Context context;
	private final List items;
    final MultiSampleEditActivity activity;
		
	/**
	 * Unlike PatternListAdapter, the constructor leaves the activity's position maps as they are;
	 * getView overwrites entries as rows are bound.
	 */
	public SampleNoteListAdapter(MultiSampleEditActivity activity, Context context, List items) {
		super(context, R.layout.samplenotelist_rowlayout, items);
        this.activity = activity;
		this.context = context;
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled row keeps the state of the row it last showed, which is why background,
        // colours, texts and visibility are all set again below.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.samplenotelist_rowlayout, parent, false);
		}
        
        ViewStyler.applyTypeface(rowView, MultiSampleEditActivity.customTypeface);
		
		TextView nameView = (TextView) rowView.findViewById(R.id.name);
        TextView channelsView = (TextView) rowView.findViewById(R.id.channels);
		TextView notekeyView = (TextView) rowView.findViewById(R.id.notekey);
		TextView noteRangeView = (TextView) rowView.findViewById(R.id.noteRange);
		
		ImageButton playButton = (ImageButton) rowView.findViewById(R.id.button_play_sample);
		Button selectButton = (Button) rowView.findViewById(R.id.button_select_sample);
		Button clearButton = (Button) rowView.findViewById(R.id.button_clear);
        // Only type 2 relabels the clear button with the delete string; other types keep the
        // layout text.
        if (activity.multiSample.getType() == 2) {
            clearButton.setText(activity.getResources().getString(R.string.delete));
        }
		
		SeekBar volumebar = (SeekBar) rowView.findViewById(R.id.volumebar);
		SeekBar balancebar = (SeekBar) rowView.findViewById(R.id.balancebar);
		SeekBar pitchdetunebar = (SeekBar) rowView.findViewById(R.id.pitchdetunebar);
		SeekBar pitchsemisbar = (SeekBar) rowView.findViewById(R.id.pitchsemisbar);
						
		TextView volumebar_label = (TextView) rowView.findViewById(R.id.volumebar_label);
		TextView balancebar_label = (TextView) rowView.findViewById(R.id.balancebar_label);
		TextView pitchdetunebar_label = (TextView) rowView.findViewById(R.id.pitchdetunebar_label);
		TextView pitchsemisbar_label = (TextView) rowView.findViewById(R.id.pitchsemisbar_label);
		
		
		// Controls map to their position so a click or seek callback can find its row.
		activity.playButtonPositions.put(playButton, position);
		activity.selectButtonPositions.put(selectButton, position);
		activity.clearButtonPositions.put(clearButton, position);
		activity.volumeSeekPositions.put(volumebar, position);
		activity.balanceSeekPositions.put(balancebar, position);
		activity.detuneSeekPositions.put(pitchdetunebar, position);
		activity.semitoneSeekPositions.put(pitchsemisbar, position);		
		
		// All four bars share the activity as listener, so it tells them apart by which position
		// map holds the bar.
		volumebar.setOnSeekBarChangeListener(activity);
		balancebar.setOnSeekBarChangeListener(activity);
		pitchdetunebar.setOnSeekBarChangeListener(activity);
		pitchsemisbar.setOnSeekBarChangeListener(activity);
				
		// Labels are keyed the other way, position to view, so the activity can update the label
		// of the row it resolved.
		activity.volumeLabels.put(position, volumebar_label);
		activity.balanceLabels.put(position, balancebar_label);
		activity.detuneLabels.put(position, pitchdetunebar_label);
		activity.semitoneLabels.put(position, pitchsemisbar_label);
				
		// Items that are not maps leave the row as bound before, but their controls are still
		// registered above.
		Object item = items.get(position);
		
		if (item instanceof Map) {
			Map itemMap = (Map) item;
			
			SampleNote sampleNote = (SampleNote) itemMap.get("this");
								
			// Reset on every bind because a recycled row may still carry the yellow and red of a
			// flagged row.
			rowView.setBackgroundResource(R.drawable.main_listitem_bg);
			noteRangeView.setTextColor(Color.WHITE);
			
			float volume;
			float balance = 0;
			
			String warning = "";
            // check for gap or overlap (except first entry)
            if (position > 0 && activity.multiSample.getType() == 2) {
                Object previousObj = items.get(position - 1);

                if (previousObj instanceof Map) {
                    Map previousMap = (Map) previousObj;
                    SampleNote previousNote = (SampleNote) previousMap.get("this");

                    if (previousNote != null) {
                        if (previousNote.getKeyTo() + 1 != sampleNote.getKeyFrom()) {
                            rowView.setBackgroundColor(Color.YELLOW);
                            noteRangeView.setTextColor(Color.RED);
                            if (previousNote.getKeyTo() + 1 > sampleNote.getKeyFrom()) {
                                warning = " (Overlap detected)";
                            } else {
                                warning = " (Gap detected)";
                            }
                        }
                    }
                }
            }
            // Volume and balance are converted to bar progress by SampleUtils, and their labels
            // come from the same value.
            volume = sampleNote.getVolume();
            volumebar_label.setText(SampleUtils.formatVolumeText(activity, volume));
            volumebar.setProgress(SampleUtils.floatToPercent(volume));
            balance = sampleNote.getBalance();
            balancebar_label.setText(SampleUtils.formatBalanceText(activity, balance));
            balancebar.setProgress(SampleUtils.balanceToKnob(balance));
            // Detune is offset by 100 so negative cents fit the bar: -25 cents becomes progress
            // 75. The label reads the bar back and subtracts 100, so it shows whatever value the
            // bar kept after setProgress.
            pitchdetunebar.setProgress(sampleNote.getPitchDetuneCent() + 100);
            pitchdetunebar_label.setText(activity.getResources().getString(R.string.pitchdetune_label) + ": " + (pitchdetunebar.getProgress() - 100));
            // Semitones are offset by 24 the same way: -12 becomes progress 12 and the label shows
            // -12 again.
            pitchsemisbar.setProgress(sampleNote.getPitchSemiTones() + 24);
            pitchsemisbar_label.setText(activity.getResources().getString(R.string.pitchsemis_label) + ": " + (pitchsemisbar.getProgress() - 24));
			
			Sample sample = sampleNote.getSample();
			// Editing controls appear only when a sample is assigned; without one the select
			// button reads as select and everything else is hidden.
			if (sample != null) {			
				selectButton.setText(activity.getResources().getString(R.string.change));
				playButton.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.VISIBLE);
				volumebar.setVisibility(View.VISIBLE);
				volumebar_label.setVisibility(View.VISIBLE);
				balancebar.setVisibility(View.VISIBLE);
				balancebar_label.setVisibility(View.VISIBLE);
				pitchdetunebar.setVisibility(View.VISIBLE);
				pitchdetunebar_label.setVisibility(View.VISIBLE);
				// The semitone bar is offered only for types other than 2.
				if (activity.multiSample != null && activity.multiSample.getType() != 2) {				
					pitchsemisbar.setVisibility(View.VISIBLE);
					pitchsemisbar_label.setVisibility(View.VISIBLE);
				} else {
					pitchsemisbar.setVisibility(View.GONE);
					pitchsemisbar_label.setVisibility(View.GONE);
				}
			} else {
				selectButton.setText(activity.getResources().getString(R.string.select));
				playButton.setVisibility(View.GONE);				
				clearButton.setVisibility(View.GONE);
				volumebar.setVisibility(View.GONE);
				volumebar_label.setVisibility(View.GONE);
				balancebar.setVisibility(View.GONE);
				balancebar_label.setVisibility(View.GONE);
				pitchdetunebar.setVisibility(View.GONE);
				pitchdetunebar_label.setVisibility(View.GONE);
				pitchsemisbar.setVisibility(View.GONE);
				pitchsemisbar_label.setVisibility(View.GONE);
				
			}
			
			// Read-only hides select and clear whatever was set above; when editable, clear keeps
			// the visibility chosen by sample presence.
			if (activity.readOnly) {
				selectButton.setVisibility(View.GONE);
				clearButton.setVisibility(View.GONE);
			} else {
				selectButton.setVisibility(View.VISIBLE);			
			}
							
			// Rows without a sample show "<Undefined>".
			nameView.setText((sample != null) ? sample.getName() : "<Undefined>");
			
			// Types other than 2 get a fixed label by position: type 3 shows "SLOT" and the
			// position, type 1 uses drumNames and drumNotes at the position, and other types at
			// position plus 16, so position 0 reads index 16. No range is shown for them.
			if (activity.multiSample.getType() != 2) {
                if (activity.multiSample.getType() == 3) {
                    notekeyView.setText("SLOT "+position);
                } else if (activity.multiSample.getType() == 1) {
                    notekeyView.setText(MultiSample.drumNames[position] + "(" + MultiSample.drumNotes[position] + ")");
                } else {
                    notekeyView.setText(MultiSample.drumNames[position + 16] + "(" + MultiSample.drumNotes[position + 16] + ")");
                }
                noteRangeView.setVisibility(View.GONE);

			} else {
                // Type 2 rows show the root key by name and number, followed by the key range with
                // any gap or overlap warning appended.
                notekeyView.setText("RootKey: " + MultiSample.pitchNames.get(sampleNote.getNoteKey()) + "(" + sampleNote.getNoteKey() + ")");
                String keyRange = "";

                if (activity.multiSample.getType() == 2) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(MultiSample.pitchNames.get(sampleNote.getKeyFrom())).append("(")
                            .append(sampleNote.getKeyFrom()).append(")  -  ")
                            .append(MultiSample.pitchNames.get(sampleNote.getKeyTo())).append("(")
                            .append(sampleNote.getKeyTo()).append(")")
                            .append(warning);
                    keyRange = sb.toString();
                }
                noteRangeView.setText(keyRange);

			}
			
			// Two channels read Stereo and any other count reads Mono; a row without a sample gets
			// empty text.
			if (sample != null) {
				if (sample.getNumChannels() == 2) {
					channelsView.setText("Stereo");
				} else {
					channelsView.setText("Mono");
				}
			} else {
				channelsView.setText("");
			}	
		}
		
		return rowView;
	}
}
