package de.norrelia.ufxloops.core;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies the app's custom typeface to a whole view tree.
 */
public final class ViewStyler {

    /**
     * Static methods only; no instances.
     */
    private ViewStyler() {
    }

    /**
     * Sets the typeface on the view and every TextView below it (buttons and edit fields
     * included). A null typeface, as when the customFont setting is off, leaves the tree as it is.
     */
    public static void applyTypeface(View view, Typeface typeface) {
        if (view == null || typeface == null) {
            return;
        }
        // Buttons and edit fields extend TextView and take this branch. Leaves that are neither
        // are left unchanged. The recursion goes as deep as the tree.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
