/*
 * Spinner adapter over a String array that uses the platform simple_spinner_item layout. It
 * applies BaseActivity.customTypeface to both the closed spinner view and each drop-down row after
 * the superclass builds or reuses them.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.norrelia.ufxloops.core.ViewStyler;

// Referenced classes of package de.norrelia.ufxloops:
//            SampleChooserActivity

final class StyledSpinnerAdapter extends ArrayAdapter {
    final SampleChooserActivity activity;

    StyledSpinnerAdapter(SampleChooserActivity activity, Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.activity = activity;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        // The typeface is applied on every call, including for recycled views, so each shown item
        // gets the custom font regardless of where the view came from.
        View view2 = super.getView(i, view, viewgroup);
        ViewStyler.applyTypeface(view2, BaseActivity.customTypeface);
        return view2;
    }

    @Override
    public final View getDropDownView(int i, View view, ViewGroup viewgroup) {
        View view2 = super.getDropDownView(i, view, viewgroup);
        ViewStyler.applyTypeface(view2, BaseActivity.customTypeface);
        return view2;
    }
}
