/*
 * Builds each instrument row from a Map item whose "this" entry holds a TrackModel, filling in
 * name, note, sample count, rating, price and download count. While binding, it records each row's
 * play and details buttons in the activity's maps, so click handling can look up the row position
 * and track. The play icon follows the activity's preview state.
 */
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
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.library.TrackModel;

import java.util.List;
import java.util.Map;

public final class ProjectInstrumentListAdapter extends ArrayAdapter {
	final ProjectDetailsActivity activity;
	private final Context        context;
	
	private final List           items;
	
	/**
	 * Clears the activity's button-to-position maps because getView fills them again as rows are
	 * bound. A recycled row reuses the same button objects, so put simply overwrites their stale
	 * position.
	 */
	public ProjectInstrumentListAdapter(final ProjectDetailsActivity activity, final Context context, final List items) {
		super(context, R.layout.community_multisamplelist_rowlayout, items);
		this.activity = activity;
		this.context = context;
		this.items = items;
		activity.playButtonPositions.clear();
		activity.detailsButtonPositions.clear();
	}
	
	@Override
	public final View getView(final int position, final View view0, final ViewGroup parent) {
		View view = view0;
		// Inflates only when no recycled view is passed in; otherwise the old row's widgets are
		// rebound below.
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.community_multisamplelist_rowlayout, parent, false);
		}
		ViewStyler.applyTypeface(view, ProjectDetailsActivity.customTypeface);
		
		final TextView name = (TextView) view.findViewById(R.id.name);
		final TextView description = (TextView) view.findViewById(R.id.description);
		final TextView owner = (TextView) view.findViewById(R.id.owner);
		final TextView stats = (TextView) view.findViewById(R.id.stats);
		final TextView styles = (TextView) view.findViewById(R.id.styles);
		final TextView coins = (TextView) view.findViewById(R.id.coins);
		final ImageView money = (ImageView) view.findViewById(R.id.money);
		final ImageView free = (ImageView) view.findViewById(R.id.free);
		final TextView numDownloads = (TextView) view.findViewById(R.id.numDownloads);
		
		final ImageView ratingStars = (ImageView) view.findViewById(R.id.ratingstars);
		final TextView rating = (TextView) view.findViewById(R.id.rating);
		
		final Button buttonDetails = (Button) view.findViewById(R.id.buttonDetails);
		final ImageButton buttonPlay = (ImageButton) view.findViewById(R.id.button_communityplay_multi);
		activity.playButtonPositions.put(buttonPlay, position);
		activity.detailsButtonPositions.put(buttonDetails, position);
		// Each list item must be a Map with a TrackModel under the key "this". A missing entry
		// yields null, and the field reads below would then throw.
		final TrackModel track = (TrackModel) ((Map) items.get(position)).get("this");
		activity.detailsButtonTracks.put(buttonDetails, track);
		
		final Button q1 = (Button) view.findViewById(R.id.q1);
		final Button q2 = (Button) view.findViewById(R.id.q2);
		final Button q3 = (Button) view.findViewById(R.id.q3);
		final Button q4 = (Button) view.findViewById(R.id.q4);
		final Button q5 = (Button) view.findViewById(R.id.q5);
		final Button[] quids = new Button[] { q1, q2, q3, q4, q5 };
		
		// these buttons are not used in this list, hide them
		for (int i = 0; i < quids.length; i++) {
			if (quids[i] != null) {
				quids[i].setVisibility(View.GONE);
			}
		}
		
		// show stop on the row whose track is currently being previewed
		if (activity.previewPlayer != null && activity.previewTrack == track) {
			// previewTrack is compared by reference, so only the same TrackModel instance counts
			// as being previewed.
			buttonPlay.setImageResource(R.drawable.button_stop_big);
		} else {
			buttonPlay.setImageResource(R.drawable.button_play_big);
		}
		
		name.setText(track.description);
		description.setText(track.note);
		stats.setText(track.index + " Sample Notes");
		
		boolean buttonDownloadEnabled = true;
		// Download is offered only when the track is in neither cache and its visible flag is
		// false. Any one of the three disables the details button.
		if (track.isInSampleCache() || track.isInRecordingCache() || (track.visible == true)) {
			buttonDownloadEnabled = false;
		}
		if (buttonDownloadEnabled) {
			buttonDetails.setEnabled(true);
			buttonDetails.setBackgroundResource(R.drawable.btn_green);
		} else {
			buttonDetails.setEnabled(false);
			buttonDetails.setBackgroundResource(R.drawable.btn_green_disabled);
		}
		
		
		// Rounds to one decimal for display; for example, volume 3.46 gives round(34.6)=35, shown
		// as 3.5.
		rating.setText("" + Math.round(track.volume*10f)/10f );
		    // Five stars is the default and stays for values of 4.5 and above. Each branch covers
		    // a half-open band, so 3.46 falls in [2.5, 3.5) and shows three stars.
		    ratingStars.setImageResource(R.drawable.fivestars);
		    if(track.volume < 0.5){
		    	ratingStars.setImageResource(R.drawable.zerostars);
		    }else if(track.volume < 1.5){
		    	ratingStars.setImageResource(R.drawable.onestar);
		    }else if(track.volume < 2.5){
		    	ratingStars.setImageResource(R.drawable.twostars);
		    }else if(track.volume < 3.5){
		    	ratingStars.setImageResource(R.drawable.threestars);
		    }else if(track.volume < 4.5){
		    	ratingStars.setImageResource(R.drawable.fourstars);
		    }

		
		owner.setText("By "+track.filePath+", beatcommunity.example");
		styles.setText(SampleUtils.abbreviateMiddle(track.tag,45));
		
		// A length of zero shows the free icon and hides the coin count; any other value shows the
		// coin count.
		if (track.length == 0) {
			coins.setVisibility(View.GONE);
			money.setVisibility(View.GONE);
			free.setVisibility(View.VISIBLE);
		} else {
			coins.setVisibility(View.VISIBLE);
			coins.setText(track.length+"");
			money.setVisibility(View.VISIBLE);
			free.setVisibility(View.GONE);
		}
		
		numDownloads.setText(track.channel + " Downloads");
		return view;
	}
}
