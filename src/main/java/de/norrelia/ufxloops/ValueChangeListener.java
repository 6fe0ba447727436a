/*
 * Callback that receives the source view and its new float value.
 */
package de.norrelia.ufxloops;

import android.view.View;

public interface ValueChangeListener
{
	public void onValueChanged( final View source, final float newValue );
}
