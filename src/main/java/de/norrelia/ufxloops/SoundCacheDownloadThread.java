/*
 * Prepares the sound cache directory, and if its ".initialized" marker is missing, downloads the
 * sound cache archive into internal storage and extracts it. Progress and outcome are reported
 * through the service's notification. A present marker skips the download and only marks the
 * service initialized. The session's secondary-ad flag is set for the whole download and cleared
 * in the finally block, whether the download succeeds or fails.
 */
package de.norrelia.ufxloops;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.export.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class implements the thread for actual downloading of the sound cache
 * archive.
 */

final class SoundCacheDownloadThread extends Thread {

    final SoundCacheService service;

    private SoundCacheDownloadThread(SoundCacheService service) {
        this.service = service;
    }

    /**
     * This constructor for a SoundCacheDownloadThread requires an enclosing
     * instance.
     */
    SoundCacheDownloadThread(final SoundCacheService service, final byte b) {
        this(service);
    }

    @Override
    public final void run() {
        // Any missing parent directories are created as well, and the result of mkdirs is not
        // checked.
        final File cacheDir = new File(SoundCacheService.cacheDir);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // An empty ".nomedia" file is created once in the cache directory, and a failure to create
        // it is ignored.
        final File nomedia = new File(cacheDir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (final IOException ioException) {
            }
        }
        final File initializedFile = new File(cacheDir, ".initialized");
        // The marker file is the only record of a completed download, so deleting it forces a
        // fresh download on the next run.
        if (initializedFile.exists()) {
            SoundCacheService.markInitialized(service);
        } else {
            AppSession.getInstance().isSecondaryAdShown = true;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;

            try {
                service.notificationBuilder.setContentTitle("Sound Cache").setSmallIcon(R.drawable.ufx_upload_icon);
                service.notificationBuilder.setContentText("Downloading additional content - 0%");
                // Every update uses notification id 3, so each new text replaces the previous one
                // instead of adding a notification.
                service.notificationManager.notify(3, service.notificationBuilder.getNotification());
                inputStream = ApiClient.getInstance().openStream(service.archivePath);
                final File internalArchivePath = new File(SoundCacheService.internalDir, "soundcache.zip");
                // A leftover archive from an earlier attempt is deleted, so the output stream
                // starts on an empty file.
                if (internalArchivePath.exists()) {
                    internalArchivePath.delete();
                }
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                final ByteArrayBuffer byteArrayBuffer         = new ByteArrayBuffer(500000);
                fileOutputStream                              = new FileOutputStream(internalArchivePath);
                // Bytes are read one at a time into the buffer, which is written to the file and
                // cleared every 500000 bytes. At 3,000,000 bytes the text reads 3000000 / 600000 =
                // "5%", and at 500000 it still reads "0%".
                int bytesRead = 0;
                int next;
                while ((next = bufferedInputStream.read()) != -1) {
                    byteArrayBuffer.append((byte) next);
                    ++bytesRead;
                    if (bytesRead % 500000 == 0) {
                        service.notificationBuilder.setContentText("Downloading additional content - " + bytesRead / 600000 + "%");
                        service.notificationManager.notify(3, service.notificationBuilder.getNotification());
                        fileOutputStream.write(byteArrayBuffer.toByteArray());
                        byteArrayBuffer.clear();
                    }
                }
                // Whatever remains in the buffer after the last full 500000-byte block is written
                // here.
                fileOutputStream.write(byteArrayBuffer.toByteArray());
                fileOutputStream.flush();
                fileOutputStream.close();
                // The marker is created and the archive deleted only when extraction returns a
                // result that is not null. Otherwise no message is shown and markInitialized is not
                // called.
                if (ZipUtil.extractArchive(internalArchivePath.getPath(), false) != null) {
                    initializedFile.createNewFile();
                    internalArchivePath.delete();
                    service.notificationBuilder.setContentText("Downloading additional content complete.");
                    service.notificationManager.notify(3, service.notificationBuilder.getNotification());
                    SoundCacheService.markInitialized(service);
                }
            } catch (final Exception e) {
                service.notificationBuilder.setContentText("Downloading additional content failed");
                service.notificationManager.notify(3, service.notificationBuilder.getNotification());
            } finally {
                // The close calls are wrapped separately, so an exception from either one,
                // including a stream that is still null, is swallowed and the other still runs.
                AppSession.getInstance().isSecondaryAdShown = false;
                try {
                    inputStream.close();
                } catch (final Exception e) {
                }
                try {
                    fileOutputStream.close();
                } catch (final Exception e) {
                }
            }
        }
    }
}
