/*
 * Downloads each URL in a list into the sound cache directory on its own thread, skipping any URL
 * whose cache file already exists. A URL's cache name is its last path segment cut at the first
 * dot. The body is read fully into memory, written under that name plus ~tmp, and only then
 * renamed, so the final name never holds a partly written file. The list is handed in through
 * forUrls before start, the cache directory must already exist or nothing is fetched, and a
 * failure on one URL is swallowed so the loop moves on.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.SoundCacheService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

final class CacheDownloadThread extends Thread {

	private List urls;
	private File dir;

	private CacheDownloadThread() {
		dir = new File(SoundCacheService.cacheDir);
	}

	public static CacheDownloadThread forUrls(List pending) {
		final CacheDownloadThread downloader = new CacheDownloadThread();
		downloader.urls = pending;
		return downloader;
	}

	public final void run() {
		String url = null;
		if (urls != null) {
			if (dir.exists()) {
				int slash = -1;
				int dot = -1;
				String fileName;
				String cacheName = null;
				File cacheFile = null;
				for (Iterator iterator = urls.iterator(); iterator.hasNext();) {
					url = (String) iterator.next();
					// For .../loops/kick.ogg the segment after the last slash is kick.ogg and the
					// cache name becomes kick. A segment without a dot makes indexOf return -1,
					// and substring then throws outside the try, ending the whole run.
					slash = url.lastIndexOf("/");
					fileName = url.substring(slash + 1);
					dot = fileName.indexOf(".");
					fileName = fileName.substring(0, dot);
					cacheName = fileName;
					cacheFile = new File(dir, cacheName);
					if (!cacheFile.exists()) {
						final File tmpFile = new File(dir, cacheName
								+ "~tmp");
						// A leftover temp file is deleted first so the new download does not mix
						// with it.
						if (tmpFile.exists())
							tmpFile.delete();
						try {
							ApiClient.getInstance();
							final InputStream is = ApiClient.openStream(url);
							final BufferedInputStream bis = new BufferedInputStream(
									is);

							// The whole body is buffered in memory, starting at 500000 bytes and
							// growing as needed, before anything touches disk.
							final ByteArrayBuffer baf = new ByteArrayBuffer(
									500000);
							try {
								int current = 0;
								while ((current = bis.read()) != -1) {
									baf.append((byte) current);
								}
							} finally {
								bis.close();
							}
							final FileOutputStream fos = new FileOutputStream(
									tmpFile);
							try {
								fos.write(baf.toByteArray());
								fos.flush();
							} finally {
								fos.close();
							}

							// rename
							tmpFile.renameTo(cacheFile);
							String debug;
							debug = "cached " + cacheName;
						} catch (final Exception e) {
						}
					} else {
						// A URL already cached is skipped and the loop goes on with the next one.
						continue;
					}

				}
			}
		}
	}

}
