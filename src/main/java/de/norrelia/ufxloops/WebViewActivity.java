/*
 * Activity that shows a WebView under a custom title bar, using the default cache mode and a
 * WebViewPageClient for page handling.
 */
package de.norrelia.ufxloops;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.ufxmedia.ufxloops.R;

@SuppressLint("JavascriptInterface")
public class WebViewActivity  extends BaseActivity {
	
	private WebView webView;
	
	@SuppressWarnings("unused")
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(final Bundle savedInstanceState_) {
		super.onCreate(savedInstanceState_);		
		// Android requires the custom title feature to be requested before setContentView, and the
		// title layout can only be set after it, which fixes the order of these calls.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		this.setContentView(R.layout.activity_webview);
		Window w = getWindow();
		w.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setWebViewClient(new WebViewPageClient(this, (byte) 0));	
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Both branches defer to the base class, so back and every other key behave as in
		// BaseActivity.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				return super.onKeyDown(keyCode, event);
			}
			
			default: {
				return super.onKeyDown(keyCode, event);
			}
		}
		
	}
	
		
}
