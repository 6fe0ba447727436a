/*
 * Accepts file names ending in ".zip"; the check is case-sensitive, so "A.ZIP" is rejected.
 */
package de.norrelia.ufxloops;

import java.io.File;
import java.io.FilenameFilter;

final class ZipFileFilter implements FilenameFilter {
	
	
	ZipFileFilter(final ContentDownloadThread owner) {
		this.owner = owner;
	}
	
	
	final ContentDownloadThread owner;
	


	@Override
	public final boolean accept(final File dir_, final String name_) {
		return name_.endsWith(".zip");
	}
	
	
}
