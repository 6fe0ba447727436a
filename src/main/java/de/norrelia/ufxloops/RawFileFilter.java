/*
 * Accepts file names ending in .raw, case sensitive, whatever the directory.
 */
package de.norrelia.ufxloops;

import java.io.File;
import java.io.FilenameFilter;

final class RawFileFilter implements FilenameFilter {
  final RawConversionThread owner;
  
  RawFileFilter(RawConversionThread owner) {
    this.owner = owner;
  }
  
  @Override
  public final boolean accept(File dir, String name) {
    return name.endsWith(".raw");
  }
}
