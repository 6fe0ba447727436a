/*
 * Binds local project rows: each item that is a Map supplies a name, description, sound file and
 * its Project under "this", which set the row's play or assign-sound button, play/stop icon and
 * origin image. getView also records the play and assign buttons' positions in the activity's
 * indexes, so click handlers can find the row. Items that are not Maps still get a row inflated
 * and their buttons indexed, but nothing else is bound.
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
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ViewStyler;

import java.util.List;
import java.util.Map;

public final class ProjectListAdapter
        extends ArrayAdapter {
    final ProjectChooserActivity activity;
    private final Context context;
    private final List items;

    public ProjectListAdapter(ProjectChooserActivity activity, Context context, List items) {
        super(context, R.layout.projectlist_rowlayout, items);
        this.activity = activity;
        this.context = context;
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            rowView = inflater.inflate(R.layout.projectlist_rowlayout, parent, false);
        }

        ViewStyler.applyTypeface(rowView, ProjectChooserActivity.customTypeface);

        TextView nameView = (TextView) rowView.findViewById(R.id.name);
        TextView descriptionView = (TextView) rowView.findViewById(R.id.description);
        Button assignButton = (Button) rowView.findViewById(R.id.buttonAssignSound);
        ImageButton playButton = (ImageButton) rowView.findViewById(R.id.button_play_project);
        ImageView originView = (ImageView) rowView.findViewById(R.id.origin);

        // Indexed before the type check, so non-Map rows also register their buttons; put replaces
        // the position of a recycled button.
        this.activity.projectButtonIndex.put(playButton, position);
        this.activity.assignButtonIndex.put(assignButton, position);

        Object projectOrSeparator = this.items.get(position);
        if ((projectOrSeparator instanceof Map)) {
            Map map = (Map) projectOrSeparator;
            Project project = (Project) map.get("this");

            // The stop icon appears only when something is playing and it is this same Project
            // instance.
            if ((this.activity.playingButton != null) && (this.activity.playingProject == project)) {
                playButton.setImageResource(R.drawable.button_stop_big);
            } else {
                playButton.setImageResource(R.drawable.button_play_big);
            }

            nameView.setText(SampleUtils.toStringOrEmpty(map.get("name")));
            descriptionView.setText(SampleUtils.toStringOrEmpty(map.get("description")));

            String clickSound = (String) map.get("soundFile");
            // Exactly one of the two buttons is visible: with a null or empty sound file the row
            // offers assign-sound, otherwise play.
            if ((clickSound == null) || ("".equals(clickSound))) {
                assignButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.GONE);
            }

            // Origin 4 selects the favicon image; every other origin value shows the local image.
            if (project.getOrigin() != 4) {
                originView.setImageResource(R.drawable.local);
            } else {
                originView.setImageResource(R.drawable.ufx_favicon);
            }
        }
        return rowView;
    }
}
