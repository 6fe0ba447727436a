/*
 * List adapter that draws one row per note key, showing the key's pitch name from
 * MultiSample.pitchNames. Each row is coloured black or white like a piano key. Rows are maps that
 * hold an Integer under "notekey", and row views that Android passes back are reused.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;

import java.util.List;
import java.util.Map;

public final class NoteKeyListAdapter extends ArrayAdapter
{
	final SampleNoteEditActivity activity;
	private final Context context;
	private final List rows;

	public NoteKeyListAdapter( final SampleNoteEditActivity activity, final Context context, final List rows )
	{
		super(context, R.layout.keylist_rowlayout, rows);
		this.activity = activity;
		this.context = context;
		this.rows = rows;
	}

	@Override
	public final View getView( final int position, View convertView, final ViewGroup parent )
	{
		// A new row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.keylist_rowlayout, parent, false);
		}
		
		final TextView textView = (TextView) convertView.findViewById(R.id.notekey);
		final ViewGroup viewGroup = (ViewGroup) convertView.findViewById(R.id.key);

		final Object object = this.rows.get(position);

		// A row that is not a map keeps whatever text and colour the reused view already had.
		if ( object instanceof Map )
		{
			final Map map = (Map) object;
			final int key = ((Integer) map.get("notekey" )).intValue();

			final String headline = (String) MultiSample.pitchNames.get(key);
			
			final int modKey = key % 12;
			// A key is black when its remainder mod 12 is 1, 3, 6, 8 or 10; for example 61 % 12 =
			// 1 is black and 60 % 12 = 0 is white.
			final boolean blackKey = modKey != 0 && modKey != 2 && modKey != 4 && modKey != 5 && modKey != 7 && modKey != 9 && modKey != 11;

			if ( blackKey )
			{
				viewGroup.setBackgroundColor(Color.BLACK);
			}
			else
			{
				viewGroup.setBackgroundColor(Color.WHITE);
			}

			textView.setText(headline);
		}

		return convertView;
	}
}
