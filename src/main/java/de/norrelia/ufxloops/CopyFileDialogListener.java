/*
 * Dialog button handler that copies a file to its target with ProjectExporter.copyFileAndScan,
 * also copies a matching attribution sidecar when one exists, then shows a short toast naming the
 * file.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.Toast;

import de.norrelia.ufxloops.export.ProjectExporter;

import java.io.File;

final class CopyFileDialogListener implements DialogInterface.OnClickListener {

	final FileChooserActivity activity;
	
	private final File source;
	private final File target; 
	private final String name;
	
	CopyFileDialogListener(FileChooserActivity activity, File source, File target, String name)
	{
		this.activity = activity;
		this.source = source;
		this.target = target;
		this.name = name;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		ProjectExporter.copyFileAndScan(activity, source, target);
		// The sidecar path is the source path plus .attribution.txt, e.g. loop.wav gives
		// loop.wav.attribution.txt, and the target copy gets the same suffix.
		File attribution = new File(source.getPath()+".attribution.txt");
		if(attribution.exists())
		{
			File targetAttribution = new File(target.getPath()+".attribution.txt");
			ProjectExporter.copyFileAndScan(activity, attribution, targetAttribution);
		}
		Toast.makeText(activity, "File "+name+" copied.", Toast.LENGTH_SHORT).show();
	}

}
