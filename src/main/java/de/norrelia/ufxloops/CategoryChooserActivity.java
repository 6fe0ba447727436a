package de.norrelia.ufxloops;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Category;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists all categories and adds or removes them on the sample being edited (AppSession.sample).
 * Categories can be created and renamed here.
 */
public class CategoryChooserActivity extends BaseActivity {

	// the sample whose categories are chosen
	Sample store;
	// type given to categories created here
	int categoryType = 0;
	// row positions of the add/remove buttons, the rename buttons and the row views
	Map buttonIndex = new HashMap();
	Map textButtonIndex = new HashMap();
	Map viewIndex = new HashMap();

	private ListView categoryList;
	private List rows = new ArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_category_chooser);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

		store = AppSession.getInstance().sample;
		categoryList = (ListView) findViewById(R.id.category_list);
		refreshCategories();
	}

	/** Reads all categories by name and shows them, marking those of the sample. */
	final void refreshCategories() {
		List categories = appStatus.query(Category.class, null);
		Collections.sort(categories, Category.nameComparator);
		rows = new ArrayList();
		for (Iterator it = categories.iterator(); it.hasNext();) {
			rows.add(((Category) it.next()).toMap());
		}
		// Positions kept for the old rows would point into the new list, so the maps start empty
		// with each adapter.
		buttonIndex.clear();
		textButtonIndex.clear();
		viewIndex.clear();
		categoryList.setAdapter(new CategoryListAdapter(this, this, rows));
	}

	private Category categoryAt(Map index, View button) {
		Integer position = (Integer) index.get(button);
		// A button not in the map gives null, and the click is ignored.
		if (position == null) {
			return null;
		}
		// Each row map holds the Category itself under "this".
		return (Category) ((Map) rows.get(position.intValue())).get("this");
	}

	public void onAddOrRemoveCategory(View button) {
		Category category = categoryAt(buttonIndex, button);
		if (category == null) {
			return;
		}
		// A copy, so the sample's list changes only through setCategories.
		List<Category> categories = new ArrayList<Category>(store.getCategories());
		boolean removed = false;
		for (Iterator<Category> it = categories.iterator(); it.hasNext();) {
			// Matched by id, so a different instance of the same category still matches, and every
			// match is removed.
			if (it.next().getId().equals(category.getId())) {
				it.remove();
				removed = true;
			}
		}
		if (!removed) {
			categories.add(category);
			// After an add, the list is sorted by name again.
			Collections.sort(categories, Category.nameComparator);
		}
		store.setCategories(categories);
		// A stored sample's links are written at once (the editor reloads them from the store);
		// an unsaved sample gets them when it is saved.
		if (store.getId() != null) {
			UnitOfWork work = new UnitOfWork(appStatus);
			RelationLink link = new RelationLink(store, category, "R_sample_category");
			if (removed) {
				work.removeLink(link);
			} else {
				work.addLink(link);
			}
			work.save();
		}
		// Reads all categories again, so the row marks match the changed sample.
		refreshCategories();
	}

	public void onRenameCategory(View button) {
		Category category = categoryAt(textButtonIndex, button);
		if (category != null) {
			showNameDialog(category);
		}
	}

	public void onNewCategory(View button) {
		showNameDialog(null);
	}

	// asks for a name; a null category makes a new one
	private void showNameDialog(Category category) {
		EditText nameField = new EditText(this);
		if (category != null) {
			nameField.setText(category.getName());
		}
		new ConfirmDialogBuilder(this, popupTheme)
				.setView(nameField)
				.setPositiveButton(getResources().getString(R.string.ok),
						new CategorySaveListener(this, nameField, category))
				.setNegativeButton(getResources().getString(R.string.cancel),
						new CategoryDismissListener(this))
				.show();
	}

}
