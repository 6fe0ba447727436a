/*
 * Fills each row of the category chooser list. A row is marked selected when its category id
 * matches one already in the activity's store. The adapter then records the row's two buttons and
 * its view in the activity's index maps, so click handlers can map a button back to its list
 * position. The ListView recycles rows, so a Map row's background and button label are rewritten
 * on every call.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Category;
import de.norrelia.ufxloops.core.SampleUtils;

import java.util.List;
import java.util.Map;

public final class CategoryListAdapter extends ArrayAdapter {
    final CategoryChooserActivity activity;
    private final List items;
    private final Context context;
    /**
     * The add/remove button's default label, read once from a freshly inflated layout before any
     * row relabels it. Unselected rows get it back from here.
     */
    private CharSequence addCategoryText;

    public CategoryListAdapter(CategoryChooserActivity activity, Context context, List list) {
        super(context, R.layout.categorylist_rowlayout, list);
        this.activity = activity;
        this.context=context;
        items = list;
    }
    
    @Override
    public final View getView(int index, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.categorylist_rowlayout, viewGroup, false);
            // Only a newly inflated view still carries the layout's own text, so the label is
            // captured here and never from a recycled row.
            if (addCategoryText == null) {
                addCategoryText = ((Button)view.findViewById(R.id.button_add_or_remove)).getText();
            }
        }
        TextView nameView = (TextView)view.findViewById(R.id.name);
        Button addCatButton = (Button)view.findViewById(R.id.button_add_or_remove);
        Button changeTextButton = (Button)view.findViewById(R.id.button_change_text);
        Object item = items.get(index);
        // Items that are not Maps keep whatever name, label and background the recycled view
        // already had.
        if (item instanceof Map) {
            Map<String, Object> data = (Map)item;
            nameView.setText(SampleUtils.toStringOrEmpty(data.get("name")));
            List<Category> catList = activity.store.getCategories();
            boolean found = false;
            for(Category cat : catList) {
                // Matching compares ids, not object identity, so data.get("this") must hold a
                // Category for the cast and getId call to work.
                if (cat.getId().equals(((Category)data.get("this")).getId())) {
                    addCatButton.setText(activity.getResources().getString(R.string.remove_category));
                    view.setBackgroundResource(R.drawable.main_listitem_bg_selected);
                    found = true;
                    break;
                }
            }
            // Unselected rows reset the background and the add/remove text to the layout default.
            if (!found) {
                view.setBackgroundResource(R.drawable.main_listitem_bg);
                addCatButton.setText(addCategoryText);
            }
        }
        // Keys are Button objects, so a recycled row's buttons are remapped to the new position
        // and lookups follow the row's current index.
        activity.buttonIndex.put(addCatButton, Integer.valueOf(index));
        activity.textButtonIndex.put(changeTextButton, Integer.valueOf(index));
        activity.viewIndex.put(index, view);
        return view;
    }
    
}
