/*
 * String array adapter on the platform's simple_spinner_item layout. It lets ArrayAdapter build or
 * reuse each closed and drop-down view, then applies BaseActivity.customTypeface to it through
 * ViewStyler before returning it.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.norrelia.ufxloops.core.ViewStyler;

final class ThemedSpinnerAdapter extends ArrayAdapter<String> {
    final SampleEditActivity activity;

    ThemedSpinnerAdapter(final SampleEditActivity activity, final Context context,
            final String[] values) {
        super(context, android.R.layout.simple_spinner_item, values);
        this.activity = activity;
    }

    @Override
    public final View getView(final int position, final View convertView,
            final ViewGroup parent) {
        // Styling runs after super on every call, so reused views get the typeface as well as
        // newly built ones.
        final View v = super.getView(position, convertView, parent);
        ViewStyler.applyTypeface(v, BaseActivity.customTypeface);
        return v;
    }

    @Override
    public final View getDropDownView(final int position, final View convertView,
            final ViewGroup parent) {
        final View v = super.getDropDownView(position, convertView, parent);
        ViewStyler.applyTypeface(v, BaseActivity.customTypeface);
        return v;
    }
}
