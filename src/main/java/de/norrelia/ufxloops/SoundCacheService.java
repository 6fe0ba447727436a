/*
 * Android service that starts a SoundCacheDownloadThread on each start command unless one is still
 * running. It lazily creates the notification manager and builder the thread can use. Readiness is
 * tracked two ways: the in-memory flag set through markInitialized, and the static check for a
 * .initialized marker file in the cache directory.
 */
package de.norrelia.ufxloops;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import de.norrelia.ufxloops.core.SampleUtils;

public class SoundCacheService extends Service {	

	public static final String internalDir = SampleUtils.getAppDataDir() + "/uFXloops/internal"; 
	public static final String cacheDir = SampleUtils.getAppDataDir() + "/uFXloops/internal/cache"; 
	String archivePath = "local/preview/audio/soundcache.zip";
	private SoundCacheDownloadThread extractor;
	boolean initialized;
	NotificationCompat.Builder notificationBuilder;
	NotificationManager notificationManager;

	// marks the sound cache as initialized
	static void markInitialized(final SoundCacheService service) {
		service.initialized = true;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent startIntent, final int flags, final int startId) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this);
		}
	    // A finished thread is replaced by a new one, so a later start command runs the work
	    // again; a live thread is left alone.
	    if ((extractor == null) || (!extractor.isAlive())) {
	    	extractor = new SoundCacheDownloadThread(this, (byte) 0);
	    	extractor.start();        	
	    }  
	    return super.onStartCommand(startIntent, flags, startId);
	}

	@Override
	public void onDestroy() {
		extractor = null;
		if (this.notificationManager != null) {
			try {
				// Notification id 3 is cleared here. The thread reference is dropped but the
				// thread itself is not stopped.
				notificationManager.cancel(3);
			} catch (Exception e) {}
		}
		super.onDestroy();
	}
	
	public static boolean isInitialized() {
		File fileTest = new File(cacheDir + "/.initialized");
		return fileTest.exists();
	}

}
