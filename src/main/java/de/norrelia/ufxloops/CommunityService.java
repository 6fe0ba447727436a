package de.norrelia.ufxloops;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.DatabaseHelper;

/**
 * Background exchange with the community: downloads of bought items (extra "download"), uploads
 * of the zips that ProjectExporter wrote to the upload folders (extra "upload"), the conversion of
 * .raw samples to .raw2, and the app-stop report (extra "appStop"). Each job runs on its own
 * thread; a start command while a job still runs asks it for one more pass.
 */
public class CommunityService extends Service {

	public static final String sampleUploadDir = SampleUtils.getAppDataDir() + "/uFXloops/upload/samples";
	public static final String multiSampleUploadDir = SampleUtils.getAppDataDir() + "/uFXloops/upload/multisamples";
	public static final String projectUploadDir = SampleUtils.getAppDataDir() + "/uFXloops/upload/projects";
	public static final String sampleImportDir = SampleUtils.getAppDataDir() + "/uFXloops/internal/download/samples";
	public static final String instrumentImportDir = SampleUtils.getAppDataDir() + "/uFXloops/internal/download/instruments";
	public static final String projectImportDir = SampleUtils.getAppDataDir() + "/uFXloops/internal/download/projects";
	/**
	 * Downloads store the preview .ogg of an instrument or project here, and imports look for it
	 * under soundFileDir, so both name the same folder.
	 */
	public static final String oggCacheDir = SampleUtils.getAppDataDir() + "/uFXloops/internal/soundfiles";
	public static final String soundFileDir = oggCacheDir;

	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;
	NotificationCompat.Builder uploadNotificationBuilder;
	NotificationCompat.Builder conversionNotificationBuilder;
	DatabaseHelper database;
	DatabaseHelper dataModel;

	int successCount;
	int failureCount;
	int uploadSuccessCount;
	int uploadFailCount;
	boolean uploadAborted;

	private ContentDownloadThread downloader;
	private UploadThread uploader;
	private RawConversionThread converter;

	// creates the upload and download folders; the download thread runs only when they exist
	static boolean createFolders(final CommunityService service) {
		// A failed folder does not stop the rest; the result is false when any folder is missing.
		boolean ready = true;
		for (String path : new String[] { sampleUploadDir, multiSampleUploadDir, projectUploadDir,
				sampleImportDir, instrumentImportDir, projectImportDir, oggCacheDir }) {
			File dir = new File(path);
			// isDirectory comes first because mkdirs returns false for a folder that already
			// exists.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				ready = false;
			}
		}
		return ready;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Not bindable; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		database = DatabaseHelper.getInstance(getApplicationContext());
		dataModel = database;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		uploadNotificationBuilder = new NotificationCompat.Builder(this);
		conversionNotificationBuilder = new NotificationCompat.Builder(this);
		// the upload thread passes over a stage whose folder is missing
		createFolders(this);
	}

	@Override
	public int onStartCommand(final Intent startIntent, final int flags, final int startId) {
		if (startIntent != null && startIntent.getBooleanExtra("download", false)) {
			// A Thread cannot be started twice, so a finished or missing thread is replaced by a
			// new one.
			if (downloader == null || !downloader.isAlive()) {
				downloader = new ContentDownloadThread(this, (byte) 0);
				downloader.start();
			} else {
				// A running job gets one more pass instead of a second thread working in parallel.
				downloader.repeatRequested = true;
			}
		}
		if (startIntent != null && startIntent.getBooleanExtra("upload", false)) {
			if (uploader == null || !uploader.isAlive()) {
				uploader = new UploadThread(this, (byte) 0);
				uploader.start();
			} else {
				uploader.retry = true;
			}
		}
		if (startIntent != null && startIntent.getBooleanExtra("appStop", false)) {
			// A fresh, untracked thread each time, so onDestroy does not stop it.
			new Thread(new AppStopRunnable(this)).start();
		} else if (converter == null || !converter.isAlive()) {
			converter = new RawConversionThread(this, (byte) 0);
			converter.start();
		}
		// Keeps the default return value, which asks the system to restart the service.
		return super.onStartCommand(startIntent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The threads end after their current item.
		if (downloader != null) {
			downloader.requestStop();
		}
		if (uploader != null) {
			uploader.cancel();
		}
		if (converter != null) {
			converter.cancel();
		}
		super.onDestroy();
	}
}
