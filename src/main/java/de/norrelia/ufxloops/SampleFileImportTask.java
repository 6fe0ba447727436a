/*
 * Imports an SFZ file off the UI thread. It parses the regions into key zones, sorts them with
 * KeyZone.ROOT_KEY_ORDER, and imports one sample per zone, assigning that zone to it. It then
 * walks the multi sample's notes to check that their key ranges line up. It reports the result to
 * the handler as message 11, or as 12 with warnings.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.KeyZone;
import de.norrelia.ufxloops.core.SampleUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

//The sfz import process runs inside this task
final class SampleFileImportTask implements Runnable {

	final MultiSampleEditActivity activity;
	private final File file;
	private final int rangeStart;
	private final int rangeEnd;

	SampleFileImportTask(MultiSampleEditActivity activity, File file, int rangeStart,
			int rangeEnd) {
		super();
		this.activity = activity;
		this.file = file;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		// import a SFZ file

		List<KeyZone> keyZones = SampleUtils.parseSfzRegions(file);
		Collections.sort(keyZones, KeyZone.ROOT_KEY_ORDER);
		for (KeyZone zone : keyZones) {
			Sample firstSample = SampleUtils.importSample(activity.appStatus,
					zone.getRootKey(), activity.multiSample.getName(), zone.getFile(), rangeStart,
					rangeEnd);
			// A zone whose sample import returns null is skipped and gets no key zone.
			if (firstSample != null)
				activity.assignKeyZone(firstSample, zone);
		}

		// check that the key zones are distinct, adjacent and contain their note key
		boolean broken = false;
		{
			int lastKey = 0;
			int lastRange = 0;
			for (SampleNote note : (List<SampleNote>) activity.multiSample.getSampleNotes()) {
				int key = note.getNoteKey();
				int from = note.getKeyFrom();
				int to = note.getKeyTo();
				// The first note only sets lastKey and lastRange. A later note fails if it repeats
				// the previous key, does not start right after the previous range, or has its key
				// outside its own range. For example, after 58–61, a note spanning 62–66 with key
				// 64 passes, but one starting at 63 fails.
				if (lastKey != 0 && lastRange != 0) {
					if (key == lastKey) {
						broken = true;
						break;
					} else if (from - 1 != lastRange) {
						broken = true;
						break;
					} else if (key < from || key > to) {
						broken = true;
						break;
					}
				}
				lastKey = key;
				lastRange = to;
			}
		}

		if (broken)
			activity.handler.sendEmptyMessage(12);
		else
			activity.handler.sendEmptyMessage(11);
	}
}
