/*
 * Runnable that reapplies the owning activity's immersive mode each time it runs.
 */
package de.norrelia.ufxloops;

final class UiRefreshRunnable implements Runnable {
    final BaseActivity owner;

    UiRefreshRunnable(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.applyImmersiveMode();
    }
}
