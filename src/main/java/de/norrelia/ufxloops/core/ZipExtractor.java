/*
 * Copies one named file entry out of a zip archive into a folder, dropping the entry's folder
 * path. Entries are scanned in order and the first exact, case-sensitive name match is written; if
 * no entry matches, nothing is written.
 */
package de.norrelia.ufxloops.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {
	public static void extractEntry(final String zipName,final String entry,final String destFolder) throws IOException {
		ZipInputStream is = null;
		is = new ZipInputStream(new FileInputStream(zipName));
		ZipEntry e = is.getNextEntry();

		while (e != null) {
			boolean extract = false;
			if (e.isDirectory()) {
				// nop
			} else {
				if (entry.equals(e.getName()))
					extract = true;
			}
			if (extract) {
				String fName = e.getName();
				// Zip entry names use forward slashes, so the folder part ends at the last one.
				int idx = fName.lastIndexOf('/');
				if (idx >= 0) {
					fName = fName.substring(idx + 1,fName.length());
				}
				// For example, entry loops/beat.wav is written as destFolder/beat.wav, replacing
				// any existing file.
				writeStreamToFile(is,destFolder + File.separator + fName);
				break;
			} else {
				is.closeEntry();
				e = is.getNextEntry();
			}
		}
		is.close();
	}

	private static void writeStreamToFile(final ZipInputStream is,final String destinationFile) throws IOException {
		BufferedOutputStream os = null;
		os = new BufferedOutputStream(new FileOutputStream(destinationFile));
		byte[] data = new byte[4096];
		int count;
		// ZipInputStream returns -1 at the end of the current entry, so only that entry's bytes
		// are copied, 4096 at a time.
		while ((count = is.read(data)) != -1) {
			os.write(data,0,count);
		}
		os.close();
	}

}
