/*
 * List adapter that builds each row of the sample chooser from a list of per-sample maps, where
 * the key "this" holds the Sample and other keys hold display values. Building a row reads and
 * writes state on the owning activity. It records which play button and which select button belong
 * to which position, compares the row against the sample that is playing, and reads the search
 * field so category shortcuts never repeat the current query. The constructor empties the
 * activity's lookup maps, so a new adapter starts with fresh lookups.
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
import de.norrelia.ufxloops.bo.Category;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ViewStyler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SampleChooserAdapter extends ArrayAdapter {


	/**
	 * Owning activity; the adapter reads its selection, playback and search state and fills its
	 * button lookup maps.
	 */
	final SampleChooserActivity activity;

	private final Context context;
	/**
	 * Backing list of row maps; its positions are the ones getView receives.
	 */
	private final List samples;

	private LayoutInflater inflater;

	/**
	 * Constructor
	 * 
	 * @param parentActivity
	 *            activity owning the list
	 * @param context
	 *            context
	 * @param sampleList2
	 *            List of sample row maps
	 */
	public SampleChooserAdapter(SampleChooserActivity parentActivity,
			Context context, List sampleList2) {
		super(context, R.layout.samplelist_rowlayout, sampleList2);
		this.activity = parentActivity;
		this.context = context;
		this.samples = sampleList2;
		this.inflater = LayoutInflater.from(context);

		// All six lookup maps on the activity are emptied, so they only hold entries made after
		// this adapter was created.
		activity.playButtonPositions.clear();
		activity.selectButtonPositions.clear();

		activity.thumbDownByLike.clear();
		activity.likePositions.clear();
		activity.thumbUpByDislike.clear();
		activity.dislikePositions.clear();
	}

	/**
	 * Hook Method to create each single row, sets attributes
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused when one is given; otherwise a new row is inflated without
		// attaching it to the parent, as adapter rows must be.
		View rowView = convertView;

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.samplelist_rowlayout, parent,
					false);
		}

		// The highlight reads activity.filteredSamples at the same position, not the row map, so
		// that list must stay index-aligned with samples.
		if (SampleChooserActivity.isSampleInProject(activity, (Sample) activity.filteredSamples.get(position))) {
			rowView.setBackgroundResource(R.drawable.main_listitem_bg_selected);
		} else {
			rowView.setBackgroundResource(R.drawable.main_listitem_bg);
		}

		ViewStyler.applyTypeface(rowView, SampleChooserActivity.customTypeface);

		final TextView tvName = (TextView) rowView.findViewById(R.id.name);

		final TextView tvBpm = (TextView) rowView.findViewById(R.id.bpm);
		final TextView tvPitch = (TextView) rowView
				.findViewById(R.id.notekeytext);

		final TextView tvAuthor = (TextView) rowView.findViewById(R.id.author);
		final TextView tvTags = (TextView) rowView.findViewById(R.id.tags);
		final TextView tvCategories = (TextView) rowView
				.findViewById(R.id.categories);
		final TextView tvChannels = (TextView) rowView
				.findViewById(R.id.channels);
		final TextView tvSampleType = (TextView) rowView
				.findViewById(R.id.sampleType);
		final ImageView ivCC = (ImageView) rowView.findViewById(R.id.cc);
		final ImageView ivLicense = (ImageView) rowView
				.findViewById(R.id.licensetypeimage);
		final ImageView ivLicenseNC = (ImageView) rowView
				.findViewById(R.id.licensetypencimage);
		final ImageView ivOrigin = (ImageView) rowView
				.findViewById(R.id.origin);

		final ImageButton playButton = (ImageButton) rowView
				.findViewById(R.id.button_play_sample);
		final Button selectButton = (Button) rowView
				.findViewById(R.id.button_select_sample);

		// There are only two category shortcut buttons, so at most two suggestions are shown per
		// row.
		final Button[] catButtons = { (Button) rowView.findViewById(R.id.q1),
				(Button) rowView.findViewById(R.id.q2) };

		// Any selection mode other than 1 relabels the select button for editing.
		if (activity.selectionMode != 1) {
			selectButton.setText(activity.getResources().getString(
					R.string.edit_with_points));

		}
		// Buttons are mapped back to their row position; when a recycled row is bound again, the
		// same button key is overwritten with its new position.
		activity.playButtonPositions.put(playButton,position);
		activity.selectButtonPositions.put(selectButton,position);

		

		Object _one = samples.get(position);

		// Rows whose item is not a Map keep whatever the recycled view showed, apart from the
		// background and the button mappings.
		if (_one instanceof Map) {

			Map oneMap = (Map) _one;
			Sample sample= (Sample)oneMap.get("this");

			// Only the row whose sample is the same object as the playing sample gets the stop
			// icon.
			if (activity.currentPlayButton != null && activity.playingSample == sample) {
				playButton.setImageResource(R.drawable.button_stop_big);
			} else {
				playButton.setImageResource(R.drawable.button_play_big);
			}

			// Type 2 is the loop type and is the only one that shows BPM; the others get a type
			// label, and unknown types get blank text.
			if (sample.getType() != 2) {
				tvBpm.setVisibility(View.GONE);

				if (sample.getType() == 1) {
					tvSampleType.setText(activity.getResources().getString(
							R.string.melodic));
				} else if (sample.getType() == 3) {
					tvSampleType.setText(activity.getResources().getString(
							R.string.effect));
				} else if (sample.getType() == 0) {
					tvSampleType.setText(activity.getResources().getString(
							R.string.percussive));
				} else if (sample.getType() == 4) {
					tvSampleType.setText(activity.getResources().getString(
							R.string.voice));
				} else {
					tvSampleType.setText("");
				}

			} else {
				tvBpm.setVisibility(View.VISIBLE);
				tvSampleType.setText(activity.getResources().getString(
						R.string.loop));

			}

			// The pitch field is shown for types 0 and 1; it is cleared here and filled below only
			// when the note key is in range.
			if (sample.getType() == 1
					|| sample.getType() == 0) {
				tvPitch.setVisibility(View.VISIBLE);
				tvPitch.setText("");

			} else {
				tvPitch.setVisibility(View.GONE);
			}

			String isUploaded = "";
			if (sample.getUploadStatus() > 0) {
				isUploaded = " (U)";
			}

			// Names are shortened in the middle to 31 characters on wide screens and 20 otherwise,
			// and the upload marker is appended afterwards, so it is never cut off.
			if(AppSession.getInstance().isWideScreen()){
			tvName.setText(SampleUtils.abbreviateMiddle(SampleUtils.toStringOrEmpty(oneMap.get("name")), 31)
					+isUploaded);
			}else{
				tvName.setText(SampleUtils.abbreviateMiddle(SampleUtils.toStringOrEmpty(oneMap.get("name")), 20)
						+isUploaded);	
			}
			


			// Rounds to one decimal place: 120.46 becomes 1204.6, rounds to 1205, and is divided
			// back to 120.5.
			float roundedBpm = Math.round(sample.getBpm() * 10.0) / 10.0f;

			tvBpm.setText("" + roundedBpm + " bpm");

			// Type 0 looks up noteNames for keys 35 to 82 and type 1 looks up pitchNames for keys
			// 12 to 127; outside those ranges the pitch text stays empty.
			if (sample.getType() == 0
					&& sample.getNoteKey() >= 35 && sample.getNoteKey() <= 82) {

				tvPitch.setText((String) MultiSample.noteNames.get(sample.getNoteKey()));
			} else if (sample.getType() == 1
					&& sample.getNoteKey() >= 12 && sample.getNoteKey() <= 127) {

				tvPitch.setText((String) MultiSample.pitchNames.get(sample.getNoteKey()));
			}

			tvTags.setText(SampleUtils.abbreviateMiddle(
					SampleUtils.toStringOrEmpty(oneMap.get("description")), 90));
			if(AppSession.getInstance().isWideScreen()){
			tvCategories.setText(SampleUtils.abbreviateMiddle(
					SampleUtils.toStringOrEmpty(sample
							.getShortenedCategoriesStringForList()), 80));
			}else{
				tvCategories.setText(SampleUtils.abbreviateMiddle(
						SampleUtils.toStringOrEmpty(sample
								.getShortenedCategoriesStringForList()), 50));	
			}

			// numChannels must be present in the map; any value other than 2 is shown as mono.
			if (((Integer) oneMap.get("numChannels")).intValue() == 2) {
				tvChannels.setText("Stereo, ");
			} else {
				tvChannels.setText("Mono, ");
			}

			// The rate is bucketed: below 22050 shows 11Khz, below 44100 shows 22Khz, and below
			// 48000 shows 44,1Khz, so 32000 shows 22Khz and 48000 or above adds no rate.
			if (sample.getRate() < 22050) {
				tvChannels.setText(tvChannels.getText() + "11Khz");
			} else if (sample.getRate() < 44100) {
				tvChannels.setText(tvChannels.getText() + "22Khz");
			} else if (sample.getRate() < 48000) {
				tvChannels.setText(tvChannels.getText() + "44,1Khz");
			}

			// The recording is loaded on first display, before the cached author and license are
			// read below.
			if (sample.getRecording() == null) {
				sample.loadRecording(activity.appStatus);
			}

			tvAuthor.setText("By " + sample.getCachedAuthor());

			// License code 1 shows the zero image; codes 2 and 3 both show the BY image, and 3
			// also adds the NC overlay; any other code, or null, hides all three icons.
			if (sample.getCachedLicenseType() != null) {

				if (2 == (sample
						.getCachedLicenseType())) {
					// BY
					ivCC.setVisibility(View.VISIBLE);
					ivLicense.setVisibility(View.VISIBLE);
					ivLicense.setImageResource(R.drawable.cc_by);
					ivLicenseNC.setVisibility(View.GONE);

				} else if (1 == (sample
						.getCachedLicenseType())) {
					// ZERO
					ivCC.setVisibility(View.VISIBLE);
					ivLicense.setVisibility(View.VISIBLE);
					ivLicense.setImageResource(R.drawable.cc_zero);
					ivLicenseNC.setVisibility(View.GONE);

				} else if (3 == (sample
						.getCachedLicenseType())) {
					// NC
					ivCC.setVisibility(View.VISIBLE);
					ivLicense.setVisibility(View.VISIBLE);
					ivLicense.setImageResource(R.drawable.cc_by);
					ivLicenseNC.setVisibility(View.VISIBLE);

				} else {
					// NONE
					ivCC.setVisibility(View.GONE);
					ivLicense.setVisibility(View.GONE);
					ivLicenseNC.setVisibility(View.GONE);
				}

			} else {
				// NONE
				ivCC.setVisibility(View.GONE);
				ivLicense.setVisibility(View.GONE);
				ivLicenseNC.setVisibility(View.GONE);
			}

			// Origin 4 gets the favicon icon; null or any other origin gets the local icon.
			if (sample.getCachedOrigin() != null
					&& sample.getCachedOrigin().intValue() == 
					4) {

				ivOrigin.setImageResource(R.drawable.ufx_favicon);

			} else {
				ivOrigin.setImageResource(R.drawable.local);
			}

			// Suggestions are gathered in priority order: a cleaned drum name, then keywords, then
			// categories. Entries equal to the current search text are skipped, and the comparison
			// is case-sensitive.
			List<String> preloadedCategories = new ArrayList<String>();
			String currentSearchtext = activity.searchField.getText()
					.toString();

			Integer sampleType = sample.getType();
			int sampleNoteKey = sample.getNoteKey();

			// For type 0 the drum name is stripped of qualifiers and lowercased to form a generic
			// term, and key 82 is excluded. For example, a name such as "Low Tom 1" becomes "tom";
			// results of two characters or fewer are dropped.
			if (sampleType.intValue() == 0
					&& sampleNoteKey >= 35 && sampleNoteKey <= 82) {

				String guessed = (String) MultiSample.noteNames.get(sampleNoteKey);
				if (sampleNoteKey < 82) {

					guessed = guessed.replace(" 1", "");
					guessed = guessed.replace(" 2", "");
					guessed = guessed.replace(" Cymbal", "");
					guessed = guessed.replace("High", "");
					guessed = guessed.replace("Long", "");
					guessed = guessed.replace("Low", "");
					guessed = guessed.replace("Mid", "");
					guessed = guessed.replace("Short", "");
					guessed = guessed.replace("Open", "");
					guessed = guessed.replace("Closed", "");
					guessed = guessed.replace("Hand", "");
					guessed = guessed.replace("Drum", "");
					guessed = guessed.trim();
					guessed = guessed.toLowerCase();
					if (guessed.length() > 2 && !guessed.equals(currentSearchtext)) {
						preloadedCategories.add(guessed);
					}
				}
			}

			// Type 3 samples add every entry of sampleKeywords found anywhere in the lowercased
			// name plus description.
			if (sampleType.intValue() == 3) {

				String _combined = (sample.getName() + " " + sample
						.getDescription()).toLowerCase();
				for (int i = 0; i < SampleChooserActivity.sampleKeywords.length; i++) {
					if (_combined.contains(SampleChooserActivity.sampleKeywords[i]) && !SampleChooserActivity.sampleKeywords[i].equals(currentSearchtext)) {
						preloadedCategories.add(SampleChooserActivity.sampleKeywords[i]);
					}
				}
			}

			// Only categories of type 0 or 1 become suggestions.
			List catList = sample.getCategories();
			Iterator catIter = catList.iterator();
			while (catIter.hasNext()) {
				Category cat = (Category) catIter.next();
				if (cat.getType() == 1
						|| cat.getType() == 0) {

					if (!currentSearchtext.equals(cat.getName())) {
						preloadedCategories.add(cat.getName());

					}

				}
			}

			// The first buttons are filled in list order; a row with three suggestions shows only
			// the first two.
			for (int i = 0; i < preloadedCategories.size()
					&& i < catButtons.length; i++) {
				catButtons[i].setVisibility(View.VISIBLE);
				catButtons[i].setText((String) preloadedCategories.get(i));
			}

			// Unused buttons are hidden: with one suggestion only the second button is hidden, and
			// with none both are.
			for (int i = preloadedCategories.size(); i < catButtons.length; i++) {
				catButtons[i].setVisibility(View.GONE);

			}

		}

		return rowView;
	}
}
