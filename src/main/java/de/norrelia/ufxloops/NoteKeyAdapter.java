/*
 * Spinner adapter over a list of maps, each holding an Integer under "notekey", that shows each
 * key's name both in a compact view and in a drop-down row with a black or white frame. The name
 * table is chosen once in the constructor: MultiSample.noteNames if the first entry's key is 35,
 * otherwise MultiSample.pitchNames. Both views reuse convertView when it is given and inflate a
 * layout only otherwise.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;

import java.util.List;
import java.util.Map;

public final class NoteKeyAdapter extends ArrayAdapter<Map<String, Object>> {
    final SampleEditActivity activity;
    private final Context context;
    private final List notes;
    /**
     * 0 selects noteNames and 1 selects pitchNames. It is set only in the constructor.
     */
    private int keyMode;
    private LayoutInflater inflater;

    public NoteKeyAdapter(final SampleEditActivity activity, final Context context, final List notes) {
        super(context, R.layout.keylist_rowlayout, notes);
        this.activity = activity;
        this.context = context;
        this.notes = notes;
        // Reads entry 0, so the list must be non-empty and its first notekey an Integer, or
        // construction throws.
        if (((Integer) ((Map) notes.get(0)).get("notekey")).intValue() == 35) {
        	this.keyMode = 0;
        } else
        	this.keyMode = 1;
        // This string is the value of Context.LAYOUT_INFLATER_SERVICE.
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public final View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = this.inflater.inflate(R.layout.keylist_rowlayout, parent, false);
        }

        TextView valueView = (TextView) row.findViewById(R.id.notekey);
        ViewGroup keyFieldFrame = (ViewGroup) row.findViewById(R.id.key);

        // Names are looked up by the key value stored in the entry, not by the row position.
        Map entry = (Map) notes.get(position);
        String textValue;
        if (keyMode == 1){
        	final int noteKeyFlat = (Integer) entry.get("notekey");
        	textValue = (String)MultiSample.pitchNames.get(noteKeyFlat);
        	// Residues 1, 3, 6, 8 and 10 mod 12 get a black frame and all others get white. For
        	// example, key 61 gives 61 % 12 = 1, so black, while key 60 gives 0, so white.
        	boolean shouldBeInverse = ((noteKeyFlat%12 == 0) || (noteKeyFlat%12 == 2) || (noteKeyFlat%12 == 4) || (noteKeyFlat%12 == 5) || (noteKeyFlat%12 == 7) || (noteKeyFlat%12 == 9) || (noteKeyFlat%12 == 11))?  false : true;
            if (shouldBeInverse) {
        		keyFieldFrame.setBackgroundColor(0xFF000000);
        	} else {
        		keyFieldFrame.setBackgroundColor(0xFFFFFFFF);
        	}
        	valueView.setText(textValue);
        } else {
        	final int noteKeySharp = (Integer) entry.get("notekey");
        	textValue = (String)MultiSample.noteNames.get(noteKeySharp);
        	boolean shouldBeInverse = ((noteKeySharp%12 == 0) || (noteKeySharp%12 == 2) || (noteKeySharp%12 == 4) || (noteKeySharp%12 == 5) || (noteKeySharp%12 == 7) || (noteKeySharp%12 == 9) || (noteKeySharp%12 == 11))?  false : true;
            if (shouldBeInverse) {
        		keyFieldFrame.setBackgroundColor(0xFF000000);
        	} else {
        		keyFieldFrame.setBackgroundColor(0xFFFFFFFF);
        	}
        	valueView.setText(textValue);
        }

        return row;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.keylist_simplelayout, parent, false);
        }

        TextView valueView = (TextView) row.findViewById(R.id.notekey);

        Map entry = (Map) notes.get(position);
        // Change the text for list-well
        String textValue;
        if (keyMode == 1){
        	final int noteKeyFlat = (Integer) entry.get("notekey");
        	textValue = (String)MultiSample.pitchNames.get(noteKeyFlat);
        	valueView.setText(textValue);
        } else {
        	final int noteKeySharp = (Integer) entry.get("notekey");
        	textValue = (String)MultiSample.noteNames.get(noteKeySharp);
        	valueView.setText(textValue);
        }

        return row;
    }
}
