/*
 * Handles the save button of a category name dialog. It normalises the typed name and rejects an
 * empty or already used name by setting an error on the field. Otherwise it creates or renames the
 * category, persists it through a UnitOfWork, closes the dialog and refreshes the category list.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.EditText;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;
import de.norrelia.ufxloops.bo.Category;

import java.util.List;
import java.util.Locale;

final class CategorySaveListener implements DialogInterface.OnClickListener {

	final CategoryChooserActivity activity;
	private final EditText nameField;
	private final Category category;
	
	
	CategorySaveListener(final CategoryChooserActivity activity_,
			final EditText nameField_, final Category category_) {
		activity = activity_;
		nameField = nameField_;
		category = category_;
	}


	@Override
	public final void onClick(final DialogInterface dialog_, final int which_) {
		//check name
		boolean isError = false;
		String name = this.nameField.getText().toString();
		// filter
		name = name.replace(',', ' ');
		name = name.replace(';', ' ');	
		name = name.toLowerCase(Locale.ENGLISH);
		name = name.trim();
		this.nameField.setText(name);
		if ("".equals(name)) {
			isError = true;
			this.nameField.setError(activity.getResources().getString(R.string.name_is_null));
		}
		
		// save category
		if (!isError) {
			
			Category cat = category;
			// A null category means a new one is being created.
			if (cat == null) {
				cat = new Category();
			}
			
			// When the name is unchanged, the duplicate check and the save are skipped and the
			// dialog just closes.
			if ((cat.getName() == null) || (!cat.getName().equals(name))) {
				List<?> categoryNames = this.activity.appStatus.query(Category.class,
						"name = '" + DatabaseHelper.escapeQuotes(name)
								+ "'");
				
				if (categoryNames.size() > 0) {
					this.nameField.setError(activity.getResources().getString(R.string.categoryname_exists));
					// Returning here without dismissing keeps the dialog open with the error
					// shown.
					return;
				}
				
				cat.setName(name);
				cat.setType(this.activity.categoryType);
				
				UnitOfWork uow = new UnitOfWork(this.activity.appStatus);
				cat.persist(uow);
				uow.save();
				
			}
			
			dialog_.dismiss();
			
			this.activity.refreshCategories();
		}
	}
	
	
}
