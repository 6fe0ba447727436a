package de.norrelia.ufxloops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ViewStyler;

import java.util.List;
import java.util.Map;

//the list adapter controls the layout for a single row
public final class MultiSampleListAdapter extends ArrayAdapter {

	final MultiSampleChooserActivity activity;

	private final Context context;
	private final List items;

	public MultiSampleListAdapter(MultiSampleChooserActivity dialog, Context context, List objects) {
		super(context, R.layout.multisamplelist_rowlayout, objects);
		this.activity = dialog;
		this.context = context;
		this.items = objects;

	};

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled rows keep their first layout, so orientation is only read for new rows.
			if (activity.landscape == false)
				rowView = inflater.inflate(R.layout.multisamplelist_rowlayout, parent, false);
			else
				rowView = inflater.inflate(R.layout.multisamplelist_landscape_rowlayout, parent,
						false);
		}

		//set color, style and typeface
		{
			ViewStyler.applyTypeface(rowView, MultiSampleChooserActivity.customTypeface);
		}
		TextView textViewName = (TextView) rowView.findViewById(R.id.name);
		TextView textViewDescription = (TextView) rowView.findViewById(R.id.description);

		Button assignButton = (Button) rowView.findViewById(R.id.buttonAssignSound);
		ImageButton buttonPlay = (ImageButton) rowView.findViewById(R.id.button_play_multi);
		ImageView originIcon = (ImageView) rowView.findViewById(R.id.origin);

		// store a mapping from "currently playing" button to sample index inside list
		if (activity.instrumentType == 2) {
			activity.melodicPlayIndex.put(buttonPlay, position); // update mapping for current instrument type
			activity.melodicAssignIndex.put(assignButton, position); // update mapping for current instrument type
		} else if (activity.instrumentType == 1) {
			activity.drumsPlayIndex.put(buttonPlay, position); // update mapping for current instrument type
			activity.drumsAssignIndex.put(assignButton, position); // update mapping for current instrument type
		} else if (activity.instrumentType == 4) {
			activity.percussivePlayIndex.put(buttonPlay, position); // update mapping for current instrument type
			activity.percussiveAssignIndex.put(assignButton, position); // update mapping for current instrument type
		} else if (activity.instrumentType == 3) {
			activity.samplerPlayIndex.put(buttonPlay, position); // update mapping for current instrument type
			activity.samplerAssignIndex.put(assignButton, position); // update mapping for current instrument type
		}

		Object obj = items.get(position);
		// Non-Map items get no row data, so a recycled row keeps the texts of its earlier item.
		if (obj instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) obj;

			MultiSample multiSample = (MultiSample) map.get("this");

			// set the play button
			if (activity.playingButton != null
					&& activity.playingMultiSample == multiSample)
				buttonPlay.setImageResource(R.drawable.button_stop_big);
			else
				buttonPlay.setImageResource(R.drawable.button_play_big);

			textViewName.setText(SampleUtils.toStringOrEmpty(map.get("name")));
			textViewDescription.setText(SampleUtils.toStringOrEmpty(map.get("description")));

			// Rows with a sound file show play; rows without one show only the assign button.
			String soundFileName = (String) map.get("soundFile");
			if (soundFileName != null && !"".equals(soundFileName)) {
				buttonPlay.setVisibility(View.VISIBLE);
				assignButton.setVisibility(View.GONE);
			} else {
				assignButton.setVisibility(View.VISIBLE);
				buttonPlay.setVisibility(View.GONE);
			}

			// Origin 4 gets the online icon; every other origin shows as local.
			if (multiSample.getOrigin() != 4)
				originIcon.setImageResource(R.drawable.local);
			else
				originIcon.setImageResource(R.drawable.ufx_favicon);
		}

		return rowView;
	}
}
