/*
 * Plays one sound at a time through a reused MediaPlayer, from the local cache when present and
 * otherwise from the path prefixed with AppSession.tokenDev. Paths not yet cached are queued. Each
 * time a sound is prepared, the queue is copied, cleared and handed to a new CacheDownloadThread,
 * so downloads begin after playback starts. Completion or a setup failure stops and releases the
 * player and posts a tick to the listener.
 */
package de.norrelia.ufxloops.core;

import android.media.AudioManager;
import android.media.MediaPlayer;

import de.norrelia.ufxloops.SoundCacheService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SamplePlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private MediaPlayer player;
	private List pendingPaths = new ArrayList();
	private PlaybackHandler listener;
	private boolean stopped;

	public final void onPrepared(final MediaPlayer mp) {
		// A stop during async preparation leaves the sound unstarted, but queued downloads still
		// begin.
		if (!stopped) {
			mp.start();
		}

		if (pendingPaths.size() > 0) {
			List pending = null;

			// The list is copied under its lock so play can keep adding while the download thread
			// works on the copy.
			synchronized (pendingPaths) {

				pending = new ArrayList(pendingPaths);
				pendingPaths.clear();
			}
			CacheDownloadThread.forUrls(pending).start();
		}
	}

	public final void stop() {
		try {
			if (player != null) {
				try {
					player.stop();

				} catch (final Exception e) {
					// TODO collect logging messages
				}

				player.release();
			}
		} catch (final Exception e) {
			// TODO collect the logging messages
		}
		player = null;
		// Set so that an onPrepared arriving after stop does not start the sound.
		stopped = true;
	}

	public final void release() {
		if (player != null) {
			try {
				player.release();
			} catch (final Exception e) {
				// TODO collect the logging messages
			}
			player = null;
		}
	}

	public final void play(final String path) {
		String fileName = null;
		int slash = -1;
		int dot = -1;

		// TODO: not efficient to do all operations again and again. refactor
		slash = path.lastIndexOf("/");
		fileName = path.substring(slash + 1);
		dot = fileName.indexOf(".");
		fileName = fileName.substring(0, dot);
		final File file = new File(SoundCacheService.cacheDir, fileName);
		String cachedPath = null;
		if (file.exists()) {
			cachedPath = file.getPath();
		} else {
			// hand over to the cacher
			synchronized (pendingPaths) {
				this.pendingPaths.add(path);
			}
		}

		this.stopped = false;

		// Any setup failure goes to onCompletion, which releases the player and posts a tick as if
		// the sound had ended.
		try {
			if (player == null) {
				player = new MediaPlayer();

				player.setOnPreparedListener(this);
				player.setOnErrorListener(this);
				player.setOnCompletionListener(this);
			}

			// reset returns the reused player to idle so it can take a new data source.
			this.player.reset();
			this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			final String dataSource = cachedPath == null ? new StringBuilder()
					.append(AppSession.getInstance().tokenDev).append(path)
					.toString() : cachedPath;

			player.setDataSource(dataSource);
			player.prepareAsync();
		} catch (final Exception e) {
			// TODO collect logging messages
			this.onCompletion(player);
		}

	}

	public final boolean onError(final MediaPlayer mp, final int what,
			final int extra) {
		// Returning false makes MediaPlayer call onCompletion after an error, so errors end like a
		// finished sound.
		return false;
	}

	public final void onCompletion(final MediaPlayer mp) {
		this.stop();
		if (this.listener != null)
			this.listener.postTick();
	}

	public final void setListener(PlaybackHandler listener2) {
		this.listener = listener2;
	}

}
