/*
 * Drives part switching on the UI thread from the messages it receives; message 6 is what the
 * part-loading task sends. Each branch updates the activity's bar counters, engine queuing and
 * switching flags. With the transport stopped, messages 5 and 6 apply the pending part at once.
 * While it runs, they set a pending delay on the transport clock and set barSwitching instead.
 * Every message ends by closing a showing loading dialog.
 */
package de.norrelia.ufxloops;

import android.os.Message;

import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.TransportClock;

/**
 * Handles the part and bar switch messages of {@link SoundBoardActivity}.
 */
final class PartSwitchHandler extends PlaybackHandler {

    final SoundBoardActivity activity;
    
    PartSwitchHandler(final SoundBoardActivity activity, final PlaybackCallback playbackCallback) {
        super(playbackCallback);
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // Undoes the shift made by a running message 5: with last=A, start=B, play=C, message 5
        // leaves last=B, start=C, play=next, and message 4 then restores play=C, start=B.
        if (msg.what == 4) {
            activity.playheadBar = activity.partStartBar;
            activity.partStartBar = activity.lastBar;
        	activity.refreshPartButtons();
        } else if (msg.what == 5) {
            String dbgPartSwitch = "coming back from caching thread, switching to new part, partSwitchRequested=" + activity.partSwitching + ", newPart=" + activity.pendingPart;
            // Acts only while a switch is still requested and a pending part exists; otherwise
            // only the dialog cleanup below runs.
            if (activity.partSwitching && activity.pendingPart != null) {
                // With nothing playing, the bpm is set and all slots are cleared before
                // finishPartSwitch, and the cache is then given currentPart as the active part.
                if (activity.engine.isTransportStopped()) {
            		activity.engine.setBpm(activity.pendingPart.getBpm());
                    activity.engine.clearAllSlots();
                    activity.finishPartSwitch();
                    SampleCache.INSTANCE.setActivePart(activity.currentPart);
                } else {
                	activity.queuedMode = false;
                	activity.lastBar = activity.partStartBar;
                	activity.partStartBar = activity.playheadBar;
                    activity.playheadBar = activity.computeNextStartBar();
                    // The first switch uses limitQueuing and records the current part as
                    // previousPart; later switches, with previousPart set, call limitQueuingNow.
                    if (activity.previousPart == null) {
                    	activity.engine.limitQueuing(activity.playheadBar, activity.currentPart);
                    	activity.previousPart = activity.currentPart;
                    } else
                    	activity.engine.limitQueuingNow(activity.playheadBar, activity.currentPart);
                    // The next start bar is cast to int before being used as the clock's pending
                    // delay.
                    TransportClock.getInstance().setPendingDelay((int)activity.playheadBar);
                    activity.barSwitching = true;
                }
            }
        } else if (msg.what == 6) {
            if (activity.partSwitching && activity.pendingPart != null) {
                if (activity.engine.isTransportStopped()) {
            		activity.engine.setBpm(activity.pendingPart.getBpm());
                    activity.engine.clearAllSlots();
                    activity.finishPartSwitch();
                    SampleCache.INSTANCE.setActivePart(activity.currentPart);
                } else {
                	// Unlike message 5, this running branch turns queued mode on, clears the
                	// engine's part switch, resumes deferred slots and uses a zero delay.
                	activity.queuedMode = true;
                	activity.engine.clearPartSwitch();
                	activity.engine.resumeDeferredSlots();
                    TransportClock.getInstance().setPendingDelay(0);
                    activity.barSwitching = true;
                }
            }
        } else {
    		String dbgPartSwitch = "partSwitchRequested=" + activity.partSwitching + ", newPart=" + activity.pendingPart;
    		dbgPartSwitch += ", msg.what=" + msg.what;
    		String dbgNoLongerRequested = "partSwitch no longer requested, newPart=" + activity.pendingPart + ", partSwitchRequested = " + activity.partSwitching;
        	// Any other message resets the switching state only when no switch is pending; with
        	// switchPending set, it falls straight through to the dialog cleanup.
        	if (!activity.switchPending) {
        		SoundBoardActivity.clearPartSwitching(activity);
        		activity.barSwitching = false;
				activity.engine.clearPartSwitch();
				activity.engine.resumeDeferredSlots();
		        TransportClock.getInstance().setPendingDelay(0);
        	    activity.refreshPartButtons();
        	}
        }
        // The dialog reference is cleared even if dismiss throws, so a later message will not try
        // to close it again.
        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
            try {
                activity.loadingDialog.dismiss();
            } catch (Exception e) {
            } finally {
                activity.loadingDialog = null;
            }
            // Immersive mode is re-posted through this handler only when a dialog was actually
            // open.
            activity.postImmersiveMode(this);
        }
    }

}
