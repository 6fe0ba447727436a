/*
 * Accepts file names ending in .zip, case sensitive, whatever the directory.
 */
package de.norrelia.ufxloops;

import java.io.File;
import java.io.FilenameFilter;

final class UploadZipFileFilter implements FilenameFilter {
  final UploadThread owner;
  
  UploadZipFileFilter(UploadThread owner) {
    this.owner = owner;
  }
  
  @Override
  public final boolean accept(File dir, String name) {
    return name.endsWith(".zip");
  }
}
