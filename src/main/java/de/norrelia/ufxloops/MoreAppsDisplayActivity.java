/*
 * Starts an activity that shows no content and adds no behaviour of its own.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.os.Bundle;

public class MoreAppsDisplayActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
