/*
 * Binds each community mix to a list row, turning a MixModel into labels, quick-select keyword
 * buttons, a play icon, download or open button states, rating stars and price or new/free badges.
 * getView also records each row's play, details and instruments buttons in the activity's lookup
 * maps, so click handlers on ProjectChooserActivity can map a pressed button back to its position
 * or MixModel. Rows are recycled, so each branch below sets visibility and state explicitly for
 * the item being shown.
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
import de.norrelia.ufxloops.library.MixModel;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CommunityProjectAdapter extends ArrayAdapter {
    final ProjectChooserActivity activity;
    private final Context context;
    private final List items;

    public CommunityProjectAdapter(ProjectChooserActivity activity, Context context, List items) {
        super(context, R.layout.community_projectlist_rowlayout, items);
        this.activity = activity;
        this.context = context;
        this.items = items;
        // Only the two position indexes are reset here; communityDetailButtons and
        // communityInstrumentButtons keep their entries and are updated by getView.
        this.activity.projectButtonIndex.clear();
        this.activity.communityButtonIndex.clear();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // convertView is reused when the list supplies one, so every view below is set again for
        // the new position.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            rowView = inflater.inflate(R.layout.community_projectlist_rowlayout, parent, false);
        }

        ViewStyler.applyTypeface(rowView, ProjectChooserActivity.customTypeface);

        TextView nameView = (TextView) rowView.findViewById(R.id.name);
        TextView descriptionView = (TextView) rowView.findViewById(R.id.description);
        TextView ownerView = (TextView) rowView.findViewById(R.id.owner);
        TextView gridView = (TextView) rowView.findViewById(R.id.grid);
        TextView statsView = (TextView) rowView.findViewById(R.id.stats);
        TextView stylesView = (TextView) rowView.findViewById(R.id.styles);
        TextView coinsView = (TextView) rowView.findViewById(R.id.coins);
        ImageView moneyView = (ImageView) rowView.findViewById(R.id.money);
        ImageView freeView = (ImageView) rowView.findViewById(R.id.free);
        TextView downloadsView = (TextView) rowView.findViewById(R.id.numDownloads);
        ImageView ratingStarsView = (ImageView) rowView.findViewById(R.id.ratingstars);
        TextView ratingView = (TextView) rowView.findViewById(R.id.rating);
        Button detailsButton = (Button) rowView.findViewById(R.id.buttonDetails);
        Button instrumentsButton = (Button) rowView.findViewById(R.id.buttonInstruments);
        ImageButton playButton = (ImageButton) rowView.findViewById(R.id.button_communityplay_project);

        // Registered on every bind, so a recycled button ends up mapped to the row it currently
        // shows, because put replaces the old value.
        this.activity.projectButtonIndex.put(playButton, position);
        this.activity.communityButtonIndex.put(detailsButton, position);

        // Each item is expected to be a Map with its MixModel under the key "this".
        MixModel mix = (MixModel) ((Map) this.items.get(position)).get("this");
        this.activity.communityDetailButtons.put(detailsButton, mix);
        this.activity.communityInstrumentButtons.put(instrumentsButton, mix);

        // Layouts without q5 make findViewById return null, leaving the fifth slot null; later
        // code checks for that.
        Button[] quickselectButtons = new Button[]{(Button) rowView.findViewById(R.id.q1), (Button) rowView.findViewById(R.id.q2), (Button) rowView.findViewById(R.id.q3), (Button) rowView.findViewById(R.id.q4), (Button) rowView.findViewById(R.id.q5)};

        String[] keywords = null;

        if ((mix.tag != null) && (mix.tag.trim().length() > 0)) {
            keywords = mix.tag.split(" ");
        }

        String search = this.activity.searchField.getText().toString().toLowerCase(Locale.ENGLISH);

        String author = mix.filePath;

        // Layouts without a fifth quick-select button get a shortened author label
        if ((quickselectButtons[4] == null) && (author != null) && (author.length() > 8)) {
            // For example "soundsmith" (10 characters) becomes "soundsmi".
            author = author.substring(0, 8);
        }

        int buttonCount = 0;

        // The author takes slot 0 only when it differs from the search, ignoring case; otherwise
        // keywords start at slot 0.
        if ((author != null) && (!search.equalsIgnoreCase(author))) {
            quickselectButtons[0].setText(author.toLowerCase(Locale.ENGLISH));
            quickselectButtons[0].setVisibility(View.VISIBLE);
            buttonCount++;
        }

        // Fill the remaining quick-select buttons with style keywords other than the current search
        if (keywords != null) {
            for (int i = 0; i < keywords.length; i++) {
                // Stops once five buttons are filled, or at four when the layout has no fifth
                // button.
                if ((buttonCount > 3) && ((buttonCount != 4) || (quickselectButtons[buttonCount] == null))) {
                    break;
                }
                String keyword = keywords[i].trim();

                // Tokens shorter than three characters are skipped, which also drops the empty
                // strings split yields for repeated spaces. Example: tag "lo  fi house" with
                // search "house" skips "lo", "" and "fi", and "house" matches the search, so no
                // keyword button is filled.
                if ((keyword.length() >= 3) && (!search.equalsIgnoreCase(keyword))) {
                    quickselectButtons[buttonCount].setText(keyword.toLowerCase(Locale.ENGLISH));
                    quickselectButtons[buttonCount].setVisibility(View.VISIBLE);
                    buttonCount++;
                }
            }
        }

        // Hides every slot left over from this or an earlier binding; the null fifth slot is
        // skipped.
        while (buttonCount < quickselectButtons.length) {
            if (quickselectButtons[buttonCount] != null) {
                quickselectButtons[buttonCount].setVisibility(View.GONE);
            }
            buttonCount++;
        }

        // The stop icon appears only if something is playing and it is this exact MixModel
        // instance.
        if ((this.activity.playingButton != null) && (this.activity.playingCommunityItem == mix)) {
            playButton.setImageResource(R.drawable.button_stop_big);
        } else {
            playButton.setImageResource(R.drawable.button_play_big);
        }

        nameView.setText(mix.description);
        descriptionView.setText(mix.note);
        gridView.setText("Grid: " + mix.offsetY + "X" + mix.depth);
        statsView.setText("" + mix.width + " Instruments, " + mix.offsetX + " Samples, " + mix.height + " Parts");

        // Checked in order: in sample cache shows the loading text with both buttons disabled; in
        // recording cache shows Open with instruments disabled; otherwise Download, with
        // instruments enabled only when width, shown as the instrument count, is non-zero.
        if (mix.isInSampleCache()) {
            detailsButton.setEnabled(false);
            detailsButton.setBackgroundResource(R.drawable.btn_green_disabled);
            detailsButton.setText(this.activity.getResources().getString(R.string.loading));

            instrumentsButton.setEnabled(false);
            instrumentsButton.setBackgroundResource(R.drawable.btn_blue_disabled);
        } else if (mix.isInRecordingCache()) {
            detailsButton.setEnabled(true);
            detailsButton.setText(this.activity.getResources().getString(R.string.open));
            detailsButton.setBackgroundResource(R.drawable.btn_green);

            instrumentsButton.setEnabled(false);
            instrumentsButton.setBackgroundResource(R.drawable.btn_blue_disabled);
        } else {
            detailsButton.setEnabled(true);
            detailsButton.setText(this.activity.getResources().getString(R.string.download));
            detailsButton.setBackgroundResource(R.drawable.btn_green);

            if (mix.width == 0) {
                instrumentsButton.setEnabled(false);
                instrumentsButton.setBackgroundResource(R.drawable.btn_blue_disabled);
            } else {
                instrumentsButton.setEnabled(true);
                instrumentsButton.setBackgroundResource(R.drawable.btn_blue);
            }

        }

        // Rounds to one decimal: 3.46 × 10 = 34.6, rounds to 35, and 35 / 10.0 gives 3.5.
        ratingView.setText("" + Math.round(mix.volume * 10.0F) / 10.0F);

        // Five stars is the default and stays for 4.5 or more; each lower band is half-open, so
        // 3.46 shows three stars although the label reads 3.5.
        ratingStarsView.setImageResource(R.drawable.fivestars);
        if (mix.volume < 0.5D) {
            ratingStarsView.setImageResource(R.drawable.zerostars);
        } else if (mix.volume < 1.5D) {
            ratingStarsView.setImageResource(R.drawable.onestar);
        } else if (mix.volume < 2.5D) {
            ratingStarsView.setImageResource(R.drawable.twostars);
        } else if (mix.volume < 3.5D) {
            ratingStarsView.setImageResource(R.drawable.threestars);
        } else if (mix.volume < 4.5D) {
            ratingStarsView.setImageResource(R.drawable.fourstars);
        }

        ownerView.setText("By " + mix.filePath + ", beatstudio.example");

        stylesView.setText(SampleUtils.abbreviateMiddle(mix.tag, 45));

        // Set only when the creation date parses and is newer than FOUR_WEEKS_MILLIS; a
        // parse failure leaves it false.
        boolean createdWithinXDays = false;

        // A null date string skips parsing and counts as not new.
        if (mix.color != null) {
            try {
                Date date = ProjectChooserActivity.dateFormat.parse(mix.color);
                if (System.currentTimeMillis() - date.getTime() < ProjectChooserActivity.FOUR_WEEKS_MILLIS) {
                    createdWithinXDays = true;
                }
            } catch (Exception localException) {
            }
        }

        // freeView doubles as the new badge; when new it shows newstuff, and the price branch
        // below never swaps it for the free image.
        if (createdWithinXDays) {
            freeView.setImageResource(R.drawable.newstuff);
            freeView.setVisibility(View.VISIBLE);
        }

        // Price cases: 0 and not new hides the coin count and shows the free badge; 0 and new
        // shows a count of 0 beside the new badge; any other value shows the count and hides
        // freeView unless new.
        if (mix.length == 0) {
            if (!createdWithinXDays) {
                coinsView.setVisibility(View.GONE);
                moneyView.setVisibility(View.GONE);

                freeView.setImageResource(R.drawable.free);
                freeView.setVisibility(View.VISIBLE);
            } else {
                coinsView.setVisibility(View.VISIBLE);
                coinsView.setText("" + mix.length);
                moneyView.setVisibility(View.VISIBLE);
            }
        } else {
            coinsView.setVisibility(View.VISIBLE);
            coinsView.setText("" + mix.length);
            moneyView.setVisibility(View.VISIBLE);
            if (!createdWithinXDays) {
                freeView.setVisibility(View.GONE);
            }
        }

        downloadsView.setText("" + mix.channel + " Downloads");

        return rowView;
    }
}
