/*
 * Menu item handler that opens help through showHelp and returns false, so the click is not
 * reported as consumed.
 */
package de.norrelia.ufxloops;

import android.view.MenuItem;

final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    final MainActivity activity;

    MenuClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        this.activity.showHelp();
        return false;
    }
}
