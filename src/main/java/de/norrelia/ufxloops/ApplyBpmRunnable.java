package de.norrelia.ufxloops;

/**
 * This class encapsulates a callback thread for applying the BPM setting.
 */

final class ApplyBpmRunnable implements Runnable {

    /**
     * Applies the new BPM off the UI thread and then sends message 1 so the handler can finish up.
     */
    final   ApplyPartSettingsClickListener owner;
    private final double                   bpm;

    ApplyBpmRunnable(final ApplyPartSettingsClickListener owner, final double bpm) {
        this.owner = owner;
        this.bpm = bpm;
    }

    @Override
    public final void run() {
        SoundBoardActivity.applyBpmChange(owner.activity, this.bpm);
        owner.activity.uiHandler.sendEmptyMessage(1);
    }
}
