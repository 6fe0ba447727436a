package de.norrelia.ufxloops;

import android.telephony.PhoneStateListener;

/**
 * Passes every call state to the optional IntValueCallback before the default handling runs. A
 * null listener means only the superclass sees the change.
 */
public final class CallStateListener extends PhoneStateListener {
    private IntValueCallback callStateListener;

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        if (callStateListener != null) {
            callStateListener.onValueChanged(state);
        }
        super.onCallStateChanged(state, incomingNumber);
    }

    public final void setCallStateListener(IntValueCallback callStateListener) {
        this.callStateListener = callStateListener;
    }
}
