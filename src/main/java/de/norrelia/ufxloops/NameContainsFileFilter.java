/*
 * File filter for the chooser's search: directories always pass, and files pass when their name
 * contains the filter text, case-sensitively.
 */
package de.norrelia.ufxloops;

import java.io.File;
import java.io.FileFilter;

final class NameContainsFileFilter implements FileFilter {

	final FileChooserActivity activity;
	
	private final String filter;
	
	NameContainsFileFilter(FileChooserActivity activity, String filter)
	{
		this.activity = activity;
		this.filter = filter;
	}

	public final boolean accept(File file)
	{
		return file.isDirectory() || file.getName().contains(filter);
	}

}
