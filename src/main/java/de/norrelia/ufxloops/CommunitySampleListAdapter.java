/*
 * Builds each row of the online sample list from a map whose "this" entry is a TrackModel, and
 * fills the row's text, rating stars, price and badges from it. For each row it records which play
 * and details buttons belong to which position in the activity's per-instrument index maps. It
 * also maps each details button to its TrackModel in downloadButtons, so the activity can find the
 * row behind a pressed button. It derives up to five quick search terms from the track's name,
 * description and tags and shows them on the row's buttons. The constructor clears the index maps
 * before any row is built.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//adapter to create the rows of the online sample list
public final class CommunitySampleListAdapter extends ArrayAdapter {

	final MultiSampleChooserActivity activity;

	private final Context context;
	private final List items;

	/**
	 * A new adapter clears the play and details index maps for the activity's current instrument
	 * type (1, 2 or 4), so rows from an earlier list leave no stale button-to-position entries.
	 * Other types clear nothing.
	 */
	public CommunitySampleListAdapter(MultiSampleChooserActivity activity,
			Context context, List objects) {
		//create the adapter
		super(context, R.layout.community_multisamplelist_rowlayout, objects);
		this.activity = activity;
		this.context = context;
		this.items = objects;

		// initialize row-button mappings
		if (activity.instrumentType == 1) {
			activity.drumsPlayIndex.clear();
			activity.drumsDetailIndex.clear();
		} else if (activity.instrumentType == 2) {
			activity.melodicPlayIndex.clear();
			activity.melodicDetailIndex.clear();
		} else if (activity.instrumentType == 4) {
			activity.percussivePlayIndex.clear();
			activity.percussiveDetailIndex.clear();
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//User sees one row
		View rowView = convertView;
		// Rows are recycled, and a convertView keeps the text and visibility set for an earlier
		// position, so every field below is set again for each position.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.community_multisamplelist_rowlayout,
					parent, false);
		}

		//adjust style, color and typeface
		{
			ViewStyler.applyTypeface(rowView, MultiSampleChooserActivity.customTypeface);
		}
		TextView textViewName = (TextView) rowView.findViewById(R.id.name);
		TextView textViewDescription = (TextView) rowView
				.findViewById(R.id.description);

		TextView textViewOwner = (TextView) rowView.findViewById(R.id.owner);

		TextView textViewStats = (TextView) rowView.findViewById(R.id.stats);

		TextView textViewStyles = (TextView) rowView.findViewById(R.id.styles);

		TextView textViewCoins = (TextView) rowView.findViewById(R.id.coins);
		ImageView imageViewMoney = (ImageView) rowView.findViewById(R.id.money);
		ImageView imageViewFree = (ImageView) rowView.findViewById(R.id.free);

		TextView textViewDownloads = (TextView) rowView
				.findViewById(R.id.numDownloads);

		ImageView imageViewRating = (ImageView) rowView.findViewById(R.id.ratingstars);
		TextView textViewRating = (TextView) rowView.findViewById(R.id.rating);

		Button buttonDetails = (Button) rowView.findViewById(R.id.buttonDetails);
		ImageButton buttonPlay = (ImageButton) rowView
				.findViewById(R.id.button_communityplay_multi);

		// A recycled row puts the same button views again, so the entry is overwritten with the
		// new position rather than added twice.
		if (activity.instrumentType == 1) {
			activity.drumsPlayIndex.put(buttonPlay, position); // update mapping for current instrument type
			activity.drumsDetailIndex.put(buttonDetails, position); // update mapping for current instrument type
		} else if (activity.instrumentType == 2) {
			activity.melodicPlayIndex.put(buttonPlay, position); // update mapping for current instrument type
			activity.melodicDetailIndex.put(buttonDetails, position); // update mapping for current instrument type
		} else if (activity.instrumentType == 4) {

			activity.percussivePlayIndex.put(buttonPlay, position); // update
																				// mapping
																				// for
																				// current
																				// instrument
																				// type
			activity.percussiveDetailIndex.put(buttonDetails, position); // update
																						// mapping
																						// for
																						// current
																						// instrument
																						// type
		}

		Map<String, Object> map = (Map<String, Object>) items.get(position);

		// The row map must hold the TrackModel under "this", and everything shown below is read
		// from it.
		TrackModel trackModel = (TrackModel) map.get("this");

		// downloadButtons lets the activity look up the track behind a pressed details button.
		activity.downloadButtons.put(buttonDetails, trackModel);

		// initialize the quick search buttons
		Button[] quickSearchButtons = new Button[] {
				(Button) rowView.findViewById(R.id.q1),
				(Button) rowView.findViewById(R.id.q2),
				(Button) rowView.findViewById(R.id.q3),
				(Button) rowView.findViewById(R.id.q4),
				(Button) rowView.findViewById(R.id.q5)};

		// generate search terms
		List<String> words = new ArrayList<String>();

		// Hyphens become word breaks, so "Deep-House Bass1" splits into "deep", "house" and
		// "bass1".
		String[] name = trackModel.name.trim().toLowerCase().replace("-", " ").split(" ");
		for (int i = 0; i < name.length; i++) {
			String theWord = name[i].trim();
			// All digits are stripped first. The check below restores the word if two or more
			// digits were removed, so "bass1" becomes "bass" while "808kick" stays whole (length 4
			// is below 7 - 1).
			String trimmed = theWord.replace("1", "").replace("2", "").replace("3", "")
					.replace("4", "").replace("5", "").replace("6", "").replace("7", "")
					.replace("8", "").replace("9", "").replace("0", "");
			// words with more than one digit are kept unchanged
			if (trimmed.length() < theWord.length() - 1)
				trimmed = theWord;

			// A word is kept only if it is longer than three letters, new, and not in
			// drumSearchTerms. The word "hiphop" is stored once as "hip" instead.
			if (trimmed.length() > 3 && !words.contains(trimmed)
					&& !MultiSampleChooserActivity.drumSearchTerms.contains(trimmed)) {
				if (theWord.equals("hiphop")) {
					if (!words.contains("hip"))
						words.add("hip");
				} else {
					words.add(trimmed);
				}
			} else if (trimmed.equals("hip") || trimmed.equals("pad") || trimmed.equals("80s") || trimmed.equals("70s") || trimmed.equals("90s")) {
				// some searches are 3 letters long and should be included
				if (!words.contains(trimmed)) {
					words.add(trimmed);
				}
			} else if (trimmed.contains("vox")) {
				// words containing "vox" map to the search term "vox"
				if (!words.contains("vox"))
					words.add("vox");
			}
		}

		// A description that mentions "synth" anywhere adds "synth" as a term, even when the name
		// gave none.
		String description = trackModel.description;
		if (description.trim().toLowerCase().contains("synth")) {
			if (!words.contains("synth"))
				words.add("synth");
		}

		// Tags only top the list up to five terms. Each tag of at least three letters is
		// lowercased and cut to eight characters ("electronica" becomes "electron"), added if new,
		// and the loop stops at five. A null or blank tag string adds nothing.
		if (words.size() < 5) {
			// fewer than 5 search terms: add keywords from the tags
			if (trackModel.tag != null && trackModel.tag.trim().length() > 0) {
				String[] tags = trackModel.tag.split(" ");
				for (int i = 0; i < tags.length; i++) {
					tags[i] = tags[i].trim().toLowerCase();
					if (tags[i].length() >= 3) {
						if (tags[i].length() > 8) {
							// chop it
							tags[i] = tags[i].substring(0, 8);
						}
						if (!words.contains(tags[i]))
							words.add(tags[i]);

						if (words.size() >= 5)
							break; // no more than 5
					}
				}
			}
		}

		// The current search text is lowercased so the term just searched for is not offered
		// again.
		final String query = activity.searchField.getText().toString().toLowerCase(
				Locale.ENGLISH);
		String[] terms = null;
		if (words.size() > 0) {
			terms = new String[words.size()];
			terms = words.toArray(terms);
		}

		int count = 0;
		if (terms != null) {
			// The condition stops filling once count reaches five, so no more than five buttons
			// are set. A term shorter than three characters is skipped without using a button.
			for (int i = 0; i < terms.length
					&& (count <= 3 || (count == 4 && quickSearchButtons[count] != null)); i++) {
				String word = terms[i].trim();
				// don't add the same term that was just used to search
				if (word.length() >= 3 && !query.equalsIgnoreCase(word)) {
					quickSearchButtons[count].setText(word.toLowerCase(Locale.ENGLISH));
					quickSearchButtons[count].setVisibility(View.VISIBLE);
					count++;
				}
			}
		}
		// Buttons after the last filled one are hidden, because a recycled row may still show
		// terms from an earlier track.
		for (int i = count; i < quickSearchButtons.length; i++) {
			if (quickSearchButtons[i] != null)
				quickSearchButtons[i].setVisibility(View.GONE);
		}

		// play button
		if (activity.playingButton != null
				&& activity.playingCommunitySample == trackModel)
			buttonPlay.setImageResource(R.drawable.button_stop_big);
		else
			buttonPlay.setImageResource(R.drawable.button_play_big);

		textViewName.setText(trackModel.name);
		textViewDescription.setText(trackModel.description);
		textViewStats.setText(trackModel.index + " Sample Notes");
		// The details button has three states: disabled when locked; "open" (selectionMode 0) or
		// "select" when the track is in the recording cache; otherwise "download".
		if (trackModel.locked) {
			buttonDetails.setEnabled(false);
			buttonDetails.setBackgroundResource(R.drawable.btn_green_disabled);
		} else if(trackModel.isInRecordingCache()) {
			buttonDetails.setEnabled(true);
			buttonDetails.setBackgroundResource(R.drawable.btn_green);
			if (activity.selectionMode == 0)
				buttonDetails.setText(activity.getResources().getString(
						R.string.open));
			else
				buttonDetails.setText(activity.getResources().getString(
						R.string.select));
		} else {
			buttonDetails.setEnabled(true);
			buttonDetails.setBackgroundResource(R.drawable.btn_green);	
			buttonDetails.setText(activity.getResources().getString(R.string.download));
		}
		

		// The rating held in volume is shown to one decimal: 3.46 gives Math.round(34.6) = 35,
		// then 3.5.
		float rating = trackModel.volume;
		// text rating
		textViewRating.setText("" + Math.round(rating * 10) / 10.0f);

		// images
		imageViewRating.setImageResource(R.drawable.fivestars);
		// Stars round to the nearest whole number: below 0.5 shows none, below 1.5 one, and so on.
		// So 3.46 shows three stars, and 4.5 or more keeps five.
		if (rating < 0.5)
			imageViewRating.setImageResource(R.drawable.zerostars);
		else if (rating < 1.5)
			imageViewRating.setImageResource(R.drawable.onestar);
		else if (rating < 2.5)
			imageViewRating.setImageResource(R.drawable.twostars);
		else if (rating < 3.5)
			imageViewRating.setImageResource(R.drawable.threestars);
		else if (rating < 4.5)
			imageViewRating.setImageResource(R.drawable.fourstars);

		// filePath is shown as the owner name.
		textViewOwner.setText("By " + trackModel.filePath + ", soundshare.example");

		// tags
		textViewStyles.setText(SampleUtils.abbreviateMiddle(trackModel.tag, 45));

		boolean newStuff = false;
		// color holds a creation date parsed with the activity's dateFormat. The track counts as
		// new when it was created less than FOUR_WEEKS_MILLIS ago; a parse failure leaves it not
		// new.
		if (trackModel.color != null) {
			Date created = null;
			try {
				created = MultiSampleChooserActivity.dateFormat.parse(trackModel.color);
				if (System.currentTimeMillis() - created.getTime() < MultiSampleChooserActivity.FOUR_WEEKS_MILLIS) {
					newStuff = true;
				}
			} catch (Exception pe) {
				// ignore; keep newStuff false when exception during parse
			}
		}

		// imageViewFree is shared by the new badge and the free badge, and the price logic below
		// decides which one stays.
		if (newStuff) {
			imageViewFree.setImageResource(R.drawable.newstuff);
			imageViewFree.setVisibility(View.VISIBLE);
		}
		// payment(free or coins)
		if (trackModel.length == 0) {
			if (newStuff == false) {
				textViewCoins.setVisibility(View.GONE);
				imageViewMoney.setVisibility(View.GONE);
				imageViewFree.setImageResource(R.drawable.free);
				imageViewFree.setVisibility(View.VISIBLE);
			} else {
				// new items keep the coin display instead of the free badge
				textViewCoins.setVisibility(View.VISIBLE);
				textViewCoins.setText("" + trackModel.length);
				imageViewMoney.setVisibility(View.VISIBLE);
			}
		} else {
			textViewCoins.setVisibility(View.VISIBLE);
			textViewCoins.setText("" + trackModel.length);
			imageViewMoney.setVisibility(View.VISIBLE);
			if (newStuff == false)
				imageViewFree.setVisibility(View.GONE);
		}

		// channel is shown as the download count.
		textViewDownloads.setText(trackModel.channel + " Downloads");

		return rowView;
	}
}
