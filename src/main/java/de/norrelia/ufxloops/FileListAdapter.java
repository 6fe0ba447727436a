/*
 * List adapter for the file chooser that builds each row from a Map item holding image and key
 * entries, reading the activity's mode flags, selection, playing file and file usages. It records
 * play and copy buttons in the activity's maps so their click handlers can find the row's file
 * name. Colours mark the selected row in light green and, with mappings shown, assigned files in
 * dark grey.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;

import java.util.List;
import java.util.Map;

public final class FileListAdapter extends ArrayAdapter {

	final FileChooserActivity activity;
	
	private final Context context;
	private final List items;
	private LayoutInflater inflater;
	
	public FileListAdapter(FileChooserActivity activity, Context context, List items) {
		super(context, R.layout.filechooser_row, items);
		this.activity = activity;
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Recycled rows keep the layout they were inflated with, so showMappings must not change while
	 * this adapter is in use.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			if(!activity.showMappings)
				row = inflater.inflate(R.layout.filechooser_row, parent, false);
			else
				row = inflater.inflate(R.layout.filechooser_mapped_row, parent, false);
		}
		TextView nameTextView = (TextView) row.findViewById(R.id.fdrowtext);
		// The mapping text view exists only in the mapped layout; it is null otherwise and is only
		// used when showMappings is set.
		TextView mappingTextView = (activity.showMappings)?(TextView) row.findViewById(R.id.fdrowmapping):null;
		ImageView iconImageView = (ImageView) row.findViewById(R.id.fdrowimage);
		LinearLayout copyLayout = (LinearLayout) row.findViewById(R.id.copy_layout);
		// The copy area is hidden but never shown again here, so rows rely on recordingsMode staying
		// fixed.
		if(!activity.recordingsMode)
		{
			copyLayout.setVisibility(View.GONE);
		}
			
		// Items that are not Maps get no icon, text or colours here, so a recycled row keeps its
		// earlier content.
		Object itemObject = items.get(position);
		if(itemObject instanceof Map)
		{
			Map item = (Map)itemObject;
			Integer iconInt = (Integer)item.get("image");
			// Only the file and file_exists icons count as files; a missing image entry is treated
			// as not a file.
			boolean isFile = iconInt!=null && (iconInt == R.drawable.file || iconInt == R.drawable.file_exists);
			
			ImageButton playButton = (ImageButton) row.findViewById(R.id.button_play);
			// Play buttons only show for file icons and when selectionMode is not 1; the maps let their
			// click handlers find the row's file.
			if(isFile && activity.selectionMode!=1)
			{
				// Each call records the button against the file name this row now shows, along
				// with the row view itself.
				activity.playButtonFiles.put(playButton, (String)item.get("key"));
				activity.rowViews.put(playButton, row);
				// Names are compared, not paths, so the row whose name matches the playing file
				// shows the stop icon.
				if(activity.playingFile!=null && item.get("key").toString().equals(activity.playingFile.getName()))
				{
					playButton.setImageResource(R.drawable.button_stop_big);
				}
				else
				{
					playButton.setImageResource(R.drawable.button_play_big);
				}
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
			if(activity.recordingsMode)
			{
				ImageButton copyButton = (ImageButton) row.findViewById(R.id.button_copy);
				activity.copyButtonFiles.put(copyButton, (String)item.get("key"));
			}
			iconImageView.setImageResource((Integer) item.get("image"));
			nameTextView.setText((CharSequence) item.get("key"));
			
			String mappedToText = null;
			if(activity.showMappings)
			{
				// fileUsages is looked up by the item's key; with no entry the row shows the
				// unassigned text.
				mappedToText = (String) activity.fileUsages.get(item.get("key"));
				if(mappedToText!=null)
					mappingTextView.setText(activity.getResources().getString(R.string.mappedTo)+": "+mappedToText);
				else
					mappingTextView.setText(activity.getResources().getString(R.string.unassigned));
			}
			else
			{
				row.setBackgroundColor(activity.getResources().getColor(R.color.black));
			}
			
			// Selection is matched by file name; the selected row gets black text on a light green
			// background.
			if(activity.selectedFile!=null && item.get("key").toString().equals(activity.selectedFile.getName()))
			{
				row.setBackgroundColor(activity.getResources().getColor(R.color.lightgreen));
				nameTextView.setTextColor(Color.BLACK);
				if(activity.showMappings)
					mappingTextView.setTextColor(Color.BLACK);
			}
			else
			{
				nameTextView.setTextColor(activity.getResources().getColor(R.color.lightgrey));
				if(activity.showMappings)
				{
					// Unselected mapped rows are dark grey when the file has a usage entry and
					// black when it has none.
					if(mappedToText!=null)
						row.setBackgroundColor(activity.getResources().getColor(R.color.darkestgrey));
					else
						row.setBackgroundColor(Color.BLACK);
					mappingTextView.setTextColor(activity.getResources().getColor(R.color.lightgrey));
				}
				else
				{
					row.setBackgroundColor(Color.BLACK);
				}
			}
		}
		return(row);
	}
}
