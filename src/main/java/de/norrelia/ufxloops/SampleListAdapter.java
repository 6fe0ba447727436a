/*
 * Builds each row of the community sample list from a list of maps whose "this" entry holds a
 * SampleModel. It registers the row's play, download, like and dislike views in maps owned by
 * SampleChooserActivity, so the activity's click handlers can turn a tapped view back into a
 * position or sample. getView inflates or reuses a row, fills its text and icons from the model,
 * and picks up to four quick-search keywords from note names, built-in keywords, tags, category
 * words and owner. The button label and play icon depend on the sample's cache state, the
 * activity's selectionMode and which sample is currently playing.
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
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.library.SampleModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SampleListAdapter extends ArrayAdapter {
    final SampleChooserActivity activity;
    private final Context context;
    /**
     * Backing list; each element is a map read under the key "this".
     */
    private final List samples;
    private LayoutInflater inflater;

    public SampleListAdapter(SampleChooserActivity activity, Context context, List samples) {
        super(context, R.layout.community_samplelist_rowlayout, samples);
        this.activity = activity;
        this.context = context;
        this.samples = samples;
        this.inflater = LayoutInflater.from(context);
        // Empties the activity's view-to-position maps; getView refills them as rows are bound.
        activity.playButtonPositions.clear();
        activity.selectButtonPositions.clear();
        activity.thumbDownByLike.clear();
        activity.likePositions.clear();
        activity.thumbUpByDislike.clear();
        activity.dislikePositions.clear();
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        View view1;
        // A recycled row keeps the same view objects, so the map puts below replace that view's
        // old position with the new one.
        if (view == null) {
            view1 = inflater.inflate(R.layout.community_samplelist_rowlayout, viewgroup, false);
        } else {
            view1 = view;
        }
        view1.setBackgroundResource(R.drawable.main_listitem_bg);
        ViewStyler.applyTypeface(view1, SampleChooserActivity.customTypeface);
        TextView textView = (TextView) view1.findViewById(R.id.name);
        TextView textView1 = (TextView) view1.findViewById(R.id.cbpm);
        TextView textView2 = (TextView) view1.findViewById(R.id.cnotekeytext);
        TextView textView3 = (TextView) view1.findViewById(R.id.description);
        TextView textView4 = (TextView) view1.findViewById(R.id.author);
        TextView textView5 = (TextView) view1.findViewById(R.id.categories);
        TextView textView6 = (TextView) view1.findViewById(R.id.channelsAndRate);
        TextView textView7 = (TextView) view1.findViewById(R.id.coins);
        ImageView imageView = (ImageView) view1.findViewById(R.id.money);
        ImageView imageView1 = (ImageView) view1.findViewById(R.id.free);
        TextView textView8 = (TextView) view1.findViewById(R.id.numDownloads);
        TextView textView9 = (TextView) view1.findViewById(R.id.sampleType);
        ImageView imageView2 = (ImageView) view1.findViewById(R.id.licensetypeimage);
        ImageView imageView3 = (ImageView) view1.findViewById(R.id.licensetypencimage);
        ImageView imageView4 = (ImageView) view1.findViewById(R.id.ratingstars);
        ImageView imageView5 = (ImageView) view1.findViewById(R.id.imageLike);
        ImageView imageView6 = (ImageView) view1.findViewById(R.id.imageDislike);
        TextView textView10 = (TextView) view1.findViewById(R.id.rating);
        ImageButton imageButton = (ImageButton) view1.findViewById(R.id.button_play_sample);
        Button button = (Button) view1.findViewById(R.id.button_download_sample);
        // The label starts as download; the cache checks further down may replace it.
        String str = activity.getResources().getString(R.string.download);
        button.setText(str);
        // These entries let the activity map a tapped view back to row i, and pair each like image
        // with its dislike image and the reverse.
        activity.playButtonPositions.put(imageButton, i);
        activity.selectButtonPositions.put(button, i);
        activity.thumbDownByLike.put(imageView5, imageView6);
        activity.likePositions.put(imageView5, i);
        activity.thumbUpByDislike.put(imageView6, imageView5);
        activity.dislikePositions.put(imageView6, i);
        // If an item lacks the "this" entry, sampleModel is null and the first field read below
        // fails.
        SampleModel sampleModel = (SampleModel) ((Map) samples.get(i)).get("this");
        activity.downloadButtons.put(button, sampleModel);
        Button button2 = (Button) view1.findViewById(R.id.q1);
        Button button3 = (Button) view1.findViewById(R.id.q2);
        Button button4 = (Button) view1.findViewById(R.id.q3);
        Button button5 = (Button) view1.findViewById(R.id.q4);
        // Holds the four quick-search buttons; q4 may be missing from the layout, so later code
        // tests button6[3] for null.
        Button button6[] = {button2, button3, button4, button5};
        // Collect up to four keywords for the quick-search buttons
        List arraylist = new ArrayList();
        // channelCount serves as the sample type code (0 percussive, 1 melodic, 2 loop, 3 effect,
        // 4 voice, as mapped further down), and loopCount as the note index read with it.
        Integer integer = sampleModel.channelCount;
        int j = sampleModel.loopCount;
        textView2.setVisibility(View.VISIBLE);
        // Percussive samples with index 35..82 show a note name. Below 82, the name with qualifier
        // words removed, trimmed and lowercased becomes a keyword if it is longer than two
        // characters; for example, "Low Tom 1" would become "tom".
        if (integer.intValue() == 0 && j >= 35 && j <= 82) {
            String note = (String)MultiSample.noteNames.get(j);
            textView2.setText(note);
            if (j < 82) {
                String s3 = note.replace(" 1", "").replace(" 2", "").replace(" Cymbal", "").replace("High", "").replace("Long", "").replace("Low", "").replace("Mid", "").replace("Short", "").replace("Open", "").replace("Closed", "").replace("Hand", "").replace("Drum", "").trim().toLowerCase();
                if (s3.length() > 2)
                    arraylist.add(s3);
            }
        } else if (integer.intValue() == 1 && j >= 12 && j <= 127) {
            textView2.setText((CharSequence)MultiSample.pitchNames.get(j));
        } else {
            textView2.setVisibility(View.GONE);
        }
        // Effect samples add each built-in keyword found in the lowercased description plus note.
        // This step has no four-item cap, but the display loop only fills the available buttons.
        if (integer.intValue() == 3) {
            String s = sampleModel.description + " " + sampleModel.note;
            String s1 = s.toLowerCase();
            for (int k = 0; k < SampleChooserActivity.sampleKeywords.length; k++) {
                    if (s1.contains(SampleChooserActivity.sampleKeywords[k]))
                        arraylist.add(SampleChooserActivity.sampleKeywords[k]);
            }
        }
        // Tag words are split on single spaces. Words under three characters are skipped, longer
        // ones are cut to eight and duplicates are ignored, and the loop stops once four keywords
        // exist. For example, "ambient atmosphere" gives "ambient" and "atmosphe".
        if (sampleModel.tag != null && sampleModel.tag.trim().length() > 0) {
            String s = sampleModel.tag;
            String[] as2 = s.split(" ");
            for (int i1 = 0; i1 < as2.length; i1++) {
                    as2[i1] = as2[i1].trim().toLowerCase();
                    if (as2[i1].length() >= 3) {
                        if (as2[i1].length() > 8)
                            as2[i1] = as2[i1].substring(0, 8);
                        if (!arraylist.contains(as2[i1]))
                            arraylist.add(as2[i1]);
                        if (arraylist.size() >= 4)
                            break;
                    }
            }
        }
        // Cut length for category words: 14 when the layout has a fourth button, otherwise 10.
        int j1 = 10;
        if (button5 != null)
            j1 = 14;
        // Category words fill the remaining slots, skipping "and" and words under three
        // characters, and are cut to j1 unless they contain "soundeffects". A word starting with
        // "soundeffects" adds "soundeffect" once plus its remainder without hyphens; for example,
        // "soundeffects-impact" gives "soundeffect" and "impact". An empty remainder is later
        // dropped by the three-character check.
        if (arraylist.size() < 4 && sampleModel.category != null && sampleModel.category.trim().length() > 0) {
            String s1 = sampleModel.category;
            String[] as3 = s1.split(" ");
            for (int k1 = 0; k1 < as3.length; k1++) {
                    as3[k1] = as3[k1].trim().toLowerCase(Locale.ENGLISH);
                    if (!"and".equals(as3[k1]) && as3[k1].length() >= 3) {
                        if (as3[k1].length() > j1 && !as3[k1].contains("soundeffects"))
                            as3[k1] = as3[k1].substring(0, j1);
                        if (!arraylist.contains(as3[k1]))
                            if (as3[k1].startsWith("soundeffects")) {
                                    if (!arraylist.contains("soundeffect"))
                                        arraylist.add("soundeffect");
                                    as3[k1] = as3[k1].replace("soundeffects", "").replace("-", "");
                                    if (!arraylist.contains(as3[k1]))
                                        arraylist.add(as3[k1]);
                            } else {
                                    arraylist.add(as3[k1]);
                            }
                        if (arraylist.size() >= 4)
                            break;
                    }
            }
        }
        // Owner words fill any slots still open, with the same rules as tags but cut to seven
        // characters.
        if (arraylist.size() < 4 && sampleModel.owner != null && sampleModel.owner.trim().length() > 0) {
            String s = sampleModel.owner;
            String[] as = s.split(" ");
            for (int l1 = 0; l1 < as.length; l1++) {
                    as[l1] = as[l1].trim().toLowerCase();
                    if (as[l1].length() >= 3) {
                        if (as[l1].length() > 7)
                            as[l1] = as[l1].substring(0, 7);
                        if (!arraylist.contains(as[l1]))
                            arraylist.add(as[l1]);
                        if (arraylist.size() >= 4)
                            break;
                    }
            }
        }
        // Keywords equal to the current search text, ignoring case, get no button.
        String s2 = activity.searchField.getText().toString().toLowerCase(Locale.ENGLISH);
        String[] as1;
        if (arraylist.size() > 0)
            as1 = (String[])arraylist.toArray(new String[arraylist.size()]);
        else
            as1 = null;
        int l = 0;
        if (as1 != null) {
            int i2 = 0;
            // Assigns keywords of three or more characters in order to q1, q2 and so on. It stops
            // when the keywords run out, after three buttons if q4 is missing, or after four. For
            // example, with the search text "drum" and keywords [drum, kick, dark], q1 gets "kick"
            // and q2 gets "dark".
            do {
                int j2 = as1.length;
                if (i2 >= j2 || l > 2 && (l != 3 || button6[l] == null))
                    break;
                String s4 = as1[i2].trim();
                if (s4.length() >= 3 && !s2.equalsIgnoreCase(s4)) {
                    button6[l].setText(s4.toLowerCase(Locale.ENGLISH));
                    button6[l].setVisibility(View.VISIBLE);
                    l++;
                }
                i2++;
            } while (true);
        }
        // Hides every button left unfilled, which also clears old keywords from a recycled row.
        for (int k2 = l; k2 < button6.length; k2++) {
            if (button6[k2] != null)
                button6[k2].setVisibility(View.GONE);
        }
        // Only the row whose sample is the same object as playingCommunitySample, while a play
        // button is active, shows the stop icon.
        if (activity.currentPlayButton != null && activity.playingCommunitySample == sampleModel)
            imageButton.setImageResource(R.drawable.button_stop_big);
        else
            imageButton.setImageResource(R.drawable.button_play_big);
        // A sample already in the sample cache gets a disabled button. One in the recording cache
        // or marked visible is offered as select when selectionMode is 1, or as edit otherwise.
        // Anything else is offered for download.
        if (sampleModel.isInSampleCache()) {
            button.setEnabled(false);
            button.setBackgroundResource(R.drawable.btn_green_disabled);
        } else if (sampleModel.isInRecordingCache() || sampleModel.visible) {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.btn_green);
            if (activity.selectionMode == 1) {
                 str = activity.getResources().getString(R.string.select);
            } else {
                str = activity.getResources().getString(R.string.edit_with_points);
            }
            button.setText(str);
        } else {
            str = activity.getResources().getString(R.string.download);
            button.setText(str);
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.btn_green);
        }
        // volume holds the rating, rounded to one decimal; for example, 3.46 becomes 34.6, then
        // 35, then 3.5.
        String s1 = "" + (float)Math.round(sampleModel.volume * 10F) / 10F;
        textView10.setText(s1);
        imageView4.setImageResource(R.drawable.fivestars);
        // The stars round to the nearest whole number, with the .5 boundaries going up. For
        // example, 3.5 shows four stars, and 4.5 or more keeps the five-star image set above.
        if (sampleModel.volume < 0.5D)
            imageView4.setImageResource(R.drawable.zerostars);
        else if (sampleModel.volume < 1.5D)
            imageView4.setImageResource(R.drawable.onestar);
        else if (sampleModel.volume < 2.5D)
            imageView4.setImageResource(R.drawable.twostars);
        else if (sampleModel.volume < 3.5D)
            imageView4.setImageResource(R.drawable.threestars);
        else if (sampleModel.volume < 4.5D)
            imageView4.setImageResource(R.drawable.fourstars);
        textView4.setText("By " + sampleModel.codec + ", " + sampleModel.format);
        // bitDepth picks the license icons: 2 shows cc_by alone, 1 shows cc_zero alone, and any
        // other value shows cc_by plus the second image.
        if (sampleModel.bitDepth == 2) {
            imageView2.setImageResource(R.drawable.cc_by);
            imageView3.setVisibility(View.GONE);
        } else if (sampleModel.bitDepth == 1) {
            imageView2.setImageResource(R.drawable.cc_zero);
            imageView3.setVisibility(View.GONE);
        } else {
            imageView2.setImageResource(R.drawable.cc_by);
            imageView3.setVisibility(View.VISIBLE);
        }
        // Only loops (type 2) show the bpm label; other types hide it and show their type name, or
        // an empty text for unknown codes.
        if (integer.intValue() != 2) {
            textView1.setVisibility(View.GONE);
            if (integer.intValue() == 1)
                textView9.setText(activity.getResources().getString(R.string.melodic));
            else if (integer.intValue() == 3)
                textView9.setText(activity.getResources().getString(R.string.effect));
            else if (integer.intValue() == 0)
                textView9.setText(activity.getResources().getString(R.string.percussive));
            else if (integer.intValue() == 4)
                textView9.setText(activity.getResources().getString(R.string.voice));
            else
                textView9.setText("");
        } else {
            textView1.setVisibility(View.VISIBLE);
            textView9.setText(activity.getResources().getString(R.string.loop));
        }
        textView.setText(SampleUtils.abbreviateMiddle(SampleUtils.toStringOrEmpty(sampleModel.description), 35));
        textView5.setText(SampleUtils.abbreviateMiddle(sampleModel.category, 45));
        textView1.setText(SampleUtils.toStringOrEmpty(sampleModel.gain) + " bpm");
        int i2 = 0;
        // color holds a date string. A sample dated under four weeks ago is flagged new, and any
        // parse failure leaves it not new.
        if (sampleModel.color != null) {
            try {
                Date date = SampleChooserActivity.dateFormat.parse(sampleModel.color);
                if (System.currentTimeMillis() - date.getTime() < SampleChooserActivity.FOUR_WEEKS_MILLIS)
                    i2 = 1;
            } catch (Exception e) {}
        }
        if (i2 != 0) {
            imageView1.setImageResource(R.drawable.newstuff);
            imageView1.setVisibility(View.VISIBLE);
        }
        // length acts as the coin price. A price of zero shows the free badge, unless the new
        // badge already occupies that image; in that case the coin count "0" is shown instead.
        if (sampleModel.length == 0) {
            if (i2 == 0) {
                textView7.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                imageView1.setImageResource(R.drawable.free);
                imageView1.setVisibility(View.VISIBLE);
            } else {
                textView7.setVisibility(View.VISIBLE);
                textView7.setText("" + sampleModel.length);
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            textView7.setVisibility(View.VISIBLE);
            textView7.setText("" + sampleModel.length);
            imageView.setVisibility(View.VISIBLE);
            if (i2 == 0)
                imageView1.setVisibility(View.GONE);
        }
        textView8.setText(sampleModel.channel + " Downloads");
        textView3.setText(SampleUtils.abbreviateMiddle(SampleUtils.toStringOrEmpty(sampleModel.note), 90));
        // startTime 2 means stereo and anything else mono. endTime is banded as a sample rate; for
        // example, 32000 yields "22Khz", and 48000 or more adds no rate text.
        if (Integer.valueOf(sampleModel.startTime).intValue() == 2)
            textView6.setText("Stereo, ");
        else
            textView6.setText("Mono, ");
        if (sampleModel.endTime < 22050)
            textView6.setText(textView6.getText() + "11Khz");
        else if (sampleModel.endTime < 44100)
            textView6.setText(textView6.getText() + "22Khz");
        else if (sampleModel.endTime < 48000)
            textView6.setText(textView6.getText() + "44,1Khz");
        // selected drives the thumb-down icon and hidden the thumb-up icon, so both icons are
        // reset on every bind.
        if (sampleModel.selected)
            imageView6.setImageResource(R.drawable.thumbdown_selected);
        else
            imageView6.setImageResource(R.drawable.thumbdown);
        if (sampleModel.hidden)
            imageView5.setImageResource(R.drawable.thumbup_selected);
        else
            imageView5.setImageResource(R.drawable.thumbup);
        return view1;
    }
}
