/*
 * Builds one row per pattern for the chooser list, filling name, instrument and bar count from
 * each item map and marking which pattern is playing. Each row's select, delete and play buttons
 * are recorded in the activity's position maps, which the constructor empties, so the activity's
 * click handling can resolve a pressed button back to its row. Rows are recycled through
 * convertView, so each bind rewrites the icon and the button entries.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.core.SampleUtils;

import java.util.List;
import java.util.Map;

public final class PatternListAdapter extends ArrayAdapter {
   private final Context context;
   private final List items;
   final PatternChooserActivity activity;
		
	public PatternListAdapter(PatternChooserActivity activity, Context context, List items) {
		super(context, R.layout.patternlist_rowlayout, items);
        this.activity = activity;
		this.context = context;
		this.items = items;

        // Emptied here so entries from an earlier list do not linger; getView refills them as rows
        // are shown.
        activity.playButtonPositions.clear();
        activity.deleteButtonPositions.clear();
        activity.selectButtonPositions.clear();

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.patternlist_rowlayout, parent, false);
		}
        
        ViewStyler.applyTypeface(rowView, PatternChooserActivity.customTypeface);

        TextView nameView;
        TextView instrumentNameView;
        TextView barsView;

        Button selectButton;
        Button deleteButton;
        ImageButton playButton;

        nameView = (TextView) rowView.findViewById(R.id.name);
        instrumentNameView = (TextView) rowView.findViewById(R.id.instrumentName);
        barsView = (TextView) rowView.findViewById(R.id.bars);

        selectButton = (Button) rowView.findViewById(R.id.button_select_pattern);
        deleteButton = (Button) rowView.findViewById(R.id.button_delete_pattern);
        playButton = (ImageButton) rowView.findViewById(R.id.button_play_pattern);					

        // In selection mode 1 the select button keeps the text from the layout; otherwise it takes
        // the edit_with_points string unless the chooser is choose-only.
        if (activity.selectionMode == 1) {
        } else {
            if (!activity.chooseOnly) {
                selectButton.setText(activity.getResources().getString(R.string.edit_with_points));
            }
        }

        // A recycled row brings the same button objects back, so these puts re-key them to the new
        // position.
        activity.deleteButtonPositions.put(deleteButton, position);
        activity.selectButtonPositions.put(selectButton, position);
        activity.playButtonPositions.put(playButton, position);

        Object item = items.get(position);
        if (item instanceof Map) {
            Map itemMap = (Map) item;

            // Each item map carries the Pattern under "this" and display values under "name" and
            // "bars"; the default multi-sample is loaded before its name is read.
            Pattern pattern = (Pattern) itemMap.get("this");
            pattern.loadDefaultMultiSample(activity.appStatus);

            // Ids are compared by intValue rather than by reference; the matching row gets the
            // stop icon and becomes playingButton, while every other row, recycled or not, is
            // reset to play.
            if (activity.currentPattern != null && activity.currentPattern.getId().intValue() == pattern.getId().intValue()) {
                playButton.setImageResource(R.drawable.button_stop_big);
                activity.playingButton = playButton;
            } else {
                playButton.setImageResource(R.drawable.button_play_big);
            }

            // Stays empty when the pattern has no default multi-sample.
            String instrumentName = "";
            if (pattern.getDefaultMultiSample() != null) {
                instrumentName = pattern.getDefaultMultiSample().getName();
            }

            String instrumentText = instrumentName;

            nameView.setText(SampleUtils.toStringOrEmpty(itemMap.get("name")));
            instrumentNameView.setText(instrumentText);


            String barsString = activity.getResources().getString(R.string.bars);
            // A bars value of 4 shows as "4" followed by a space and the bars string.
            barsView.setText(itemMap.get("bars") + " " + barsString);

        }


        return rowView;
	}

}
