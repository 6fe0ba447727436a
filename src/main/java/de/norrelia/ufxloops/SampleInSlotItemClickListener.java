/*
 * List click handler that makes the clicked sample-in-slot the session's current entry and opens a
 * pattern editor for it. If the entry has a pattern, that pattern becomes the session pattern and
 * any existing audio engine is reset and the pattern released. The entry's multi sample then
 * becomes the pattern's default. Type 2 patterns open the melodic editor and all other types the
 * percussive one, each receiving the part's bpm and a withMultiSample flag.
 */
package de.norrelia.ufxloops;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.core.AppSession;

final class SampleInSlotItemClickListener implements AdapterView.OnItemClickListener
{
	final SlotEditActivity activity;

	SampleInSlotItemClickListener( final SlotEditActivity activity )
	{
		this.activity = activity;
	}
	
	@SuppressWarnings("rawtypes")
	public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) 
	{
        // Get the item that was clicked
        AppSession.getInstance().sampleInSlot = (SampleInSlot) this.activity.samplesInSlot.get(position);        

        if ( AppSession.getInstance().sampleInSlot.getPattern() != null )
        {
            AppSession.getInstance().pattern = AppSession.getInstance().sampleInSlot.getPattern();

			// Reset and release are skipped when no audio engine exists.
			if ( this.activity.audioEngine != null )
			{
	            this.activity.audioEngine.reset();
	            SlotEditActivity.releasePattern(this.activity);
			}
            AppSession.getInstance().pattern.setDefaultMultiSample(AppSession.getInstance().sampleInSlot.getMultiSample());

            if ( AppSession.getInstance().pattern.getType() == 2 )
            {
                final Intent next = new Intent(this.activity, MelodicPatternEditActivity.class);
                next.putExtra("bpm", AppSession.getInstance().sampleInSlot.getSlot().getPart().getBpm() );
                next.putExtra("withMultiSample", true);
				SlotEditActivity.prepareForPatternEdit(this.activity);
				// The pattern's bar count is stored on the activity before the editor is started.
				this.activity.savedPatternBars = AppSession.getInstance().pattern.getBars();
                this.activity.startActivity(next);
            }
            else
            {
                final Intent next = new Intent(this.activity, PercussivePatternEditActivity.class);
                next.putExtra("bpm", AppSession.getInstance().sampleInSlot.getSlot().getPart().getBpm() );
                next.putExtra("withMultiSample", true);
				SlotEditActivity.prepareForPatternEdit(this.activity);
				this.activity.savedPatternBars = AppSession.getInstance().pattern.getBars();
                this.activity.startActivity(next);
            }
        }
        else
        {
            // An entry without a pattern only shows the no-pattern dialog, although it has already
            // been made the session's current entry.
            SlotEditActivity.showNoPatternDialog(this.activity);
        }
	}
}
