package de.norrelia.ufxloops;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the melodic and percussive pattern panels: a tick from the editor (after a clear, paste,
 * import or resume) rebuilds the panel from the pattern's notes.
 */
public abstract class BasePatternPanel extends PatternSurfaceView {

    public BasePatternPanel(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    /**
     * Rebuilds the panel's note index and layout from the pattern.
     */
    public abstract void reloadPattern();

    @Override
    public void onTick() {
        reloadPattern();
    }
}
