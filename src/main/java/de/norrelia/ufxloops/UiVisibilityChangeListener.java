/*
 * Reapplies the owner's immersive mode on every system UI visibility change, whatever flags the
 * change reports.
 */
package de.norrelia.ufxloops;

import android.view.View;

final class UiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
    final BaseActivity owner;

    UiVisibilityChangeListener(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onSystemUiVisibilityChange(int flags) {
        owner.applyImmersiveMode();
    }
}
