/*
 * Gets Android's media scanner to scan one file: connecting triggers the scan callback, and
 * finishing the scan disconnects.
 */
package de.norrelia.ufxloops.export;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{

    private MediaScannerConnection connection;
    private String path;

    MediaScanner(Context c, String fileName) {
        path = fileName;
        connection = new MediaScannerConnection(c, this);
        // The constructor only connects, because scanFile must wait for the connected callback.
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects after the one scan, so this instance does no further work.
        connection.disconnect();
    }
}
