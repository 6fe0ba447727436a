/*
 * Activity that maps the "watch" intent extra to a video URL and opens it in an external viewer
 * through ACTION_VIEW. It finishes itself once that viewer returns. Two ids map to fixed URLs.
 * Four others append a video id read from the app's private shared preferences under a key equal
 * to the watch id.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;

public class YoutubeDisplayActivity extends BaseActivity {
	
	@Override
	public void onCreate(final Bundle savedInstanceState_) {
		super.onCreate(savedInstanceState_);
		// The fullscreen flag and the custom title request both come before any content is set;
		// the title layout is applied right after.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		Window w = getWindow();
		w.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		String watchId = this.getIntent().getStringExtra("watch");
		String url = null;
		if ("tutorial".equals(watchId)) {		
			url = "https://www.youtube.com/watch?v=Svi8M73K1xQ&list=PLveQ6x8Bc9BfyqmjPbHDvx48Nj7VzxzZd";
		} else if ("bcrime".equals(watchId)) {
			url = "https://www.youtube.com/watch?v=x6VbmiWA0ag";
		} else if ("newQuickstartTutorial".equals(watchId)) {
			AppSession.getInstance();
			SharedPreferences sets = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);
			// A missing preference yields the watch URL with an empty id.
			url = "https://www.youtube.com/watch?v=" +sets.getString("newQuickstartTutorial", "");			
		} else if ("newProjectTutorial".equals(watchId)) {
			AppSession.getInstance();
			SharedPreferences sets = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);
			url = "https://www.youtube.com/watch?v=" +sets.getString("newProjectTutorial", "");
		} else if ("newInstrumentTutorial".equals(watchId)) {
			AppSession.getInstance();
			SharedPreferences sets = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);
			url = "https://www.youtube.com/watch?v=" +sets.getString("newInstrumentTutorial", "");			
		} else if ("newSampleTutorial".equals(watchId)) {
			AppSession.getInstance();
			SharedPreferences sets = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);
			url = "https://www.youtube.com/watch?v=" +sets.getString("newSampleTutorial", "");			
		}
		
		// Only the six listed ids assign url before it is parsed here.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// The request code 0 is not checked in onActivityResult.
		this.startActivityForResult(intent, 0);		
	}
	
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Any result from the viewer, including a cancel, closes this activity, so it stays open
		// only while the video is shown.
		finish();
	}

	
}
