/*
 * Trims the sound cache directory in the background when its total size exceeds a limit set by
 * free space. It deletes in up to three passes with falling size thresholds. All passes share one
 * deletion counter, and each pass may raise it to a higher cap. The .nomedia file is never
 * deleted, and any exception ends the cleanup silently.
 */
package de.norrelia.ufxloops;

import java.io.File;

import de.norrelia.ufxloops.core.SampleUtils;

final class SoundCacheCleanupThread extends Thread {

    private SoundCacheCleanupThread() {
    }

    SoundCacheCleanupThread(byte b) {
        this();
    }

    public final void run() {
      try {
        // allow up to 120 MB of cached sounds if more than 1 GB is free, else up to 60 MB
        long maxCacheSize;
        File root = SampleUtils.getAppDataDir();
        // Example: 1.5 GB usable gives a 120,000,000-byte limit, while 800 MB usable gives
        // 60,000,000 bytes (decimal units).
        if (root.getUsableSpace() > 1000000000) {
            maxCacheSize = 120000000;
        } else {
            maxCacheSize = 60000000;
        }

        File cacheDir = new File(SoundCacheService.cacheDir);
        long sum = 0;
        if (cacheDir.exists()) {
            File[] filesInCache = cacheDir.listFiles();
            for (File file : filesInCache) {
                // Every entry is counted in the total, including .nomedia.
                sum = sum + file.length(); // sum of files size in the directory in bytes
            }
            String message = "sum of files size is "+sum+"";
            // The total is not recomputed while deleting, so the passes stop at their count caps
            // and not when the cache fits under the limit.
            if (sum > maxCacheSize) {
                int cnt=0;
                for (File file : filesInCache) {
                    if ( file.getName().equals(".nomedia") ) {
                        continue;
                    }
                    // Pass 1 deletes files larger than 1,000,000 bytes, at most 10 of them.
                    if (file.length() > 1000000) {
                        long filesize = file.length();
                        file.delete();
                        message = "deleted "+file.getPath()+" , size in bytes: "+filesize+"";
                        cnt++;
                    }

                    if (cnt >= 10) { // stop after 10 deleted files
                        break;
                    }
                }

                // Pass 2 continues the same count and deletes files over 100,000 bytes until cnt
                // reaches 30. Files already deleted now report length 0 and are passed over.
                // Example: 4 deletions in pass 1 leave room for 26 here.
                if (cnt < 10) {
                    for (File file : filesInCache) {
                        if ( file.getName().equals(".nomedia") ) {
                            continue;
                        }
                        if (file.length() > 100000) {
                            long filesize = file.length();
                            file.delete();
                            message = "deleted "+file.getPath()+" , size in bytes: "+filesize+"";
                            cnt++;
                        }

                        if (cnt >= 30) { // stop after 30 deleted files
                            break;
                        }
                    }
                }

                // Pass 3 deletes files over 20,000 bytes until the combined count reaches 60.
                if (cnt < 30) {
                    for (File file : filesInCache) {
                        if ( file.getName().equals(".nomedia") ) {
                            continue;
                        }
                        if (file.length() > 20000) {
                            long filesize = file.length();
                            file.delete();
                            message = "deleted "+file.getPath()+" , size in bytes: "+filesize+"";
                            cnt++;
                        }

                        if (cnt >= 60) { // stop after 60 deleted files
                            break;
                        }
                    }
                }
            } // end of if > max size
        }

      } catch (Exception e) {
          // ignore
      }
    }

}
