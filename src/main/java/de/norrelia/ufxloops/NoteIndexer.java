/*
 * Builds lookup tables from the assigned pattern. The first table records, for each note index,
 * which notes start at which quantized step; the second holds the normal and accented sample
 * labels for each note index. The pattern must be assigned before either populate method runs.
 * Note keys map to indexes through MultiSample.noteIndexes.
 */
package de.norrelia.ufxloops;

import android.util.SparseArray;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NoteIndexer {

    /**
     * Rebuilds 32 empty step maps, one per note index. A note index of 32 or more would make
     * barLists.get throw.
     */
    final void populateBarIndex() {
        barLists.clear();
        // This is the snapping tolerance. With quantize 16 it is 0.125, so startBar 0.25 gives 4.0
        // and is stored at step 4. A startBar of 0.26 gives 4.16, which is off by 0.16, and the
        // note is dropped.
        float f = (float)pattern.getQuantize() / 128;
        for(int i = 0; i < 32; i++)
            barLists.add(new SparseArray());

        List list = pattern.getPatternNotes();
        for(Iterator iterator = list.iterator(); iterator.hasNext();) {
            PatternNote patternnote = (PatternNote)iterator.next();
            Integer integer = (Integer)MultiSample.noteIndexes.get(patternnote.getNoteKey());
            // Notes whose key has no index, or a negative one, are skipped. Two notes at the same
            // index and step leave only the later one in the map.
            if(integer != null && integer.intValue() >= 0) {
                float f1 = patternnote.getStartBar() * (float)pattern.getQuantize();
                int j = Math.round(f1);
                if(Math.abs(f1 - (float)j) < f) {
                    ((SparseArray)barLists.get(integer.intValue())).put(j, patternnote);
                } else {
                    String s = "did not populate startbar " + patternnote.getStartBar() + ", barPos = " + patternnote.getStartBar() * (float)pattern.getQuantize();
                }
            }
        }

    }

    NoteIndexer() {
        barLists = new ArrayList(32);
        sampleNames = new SparseArray(32);
    }

    /**
     * sampleNames is not cleared here, so entries from earlier calls stay unless overwritten.
     * Patterns of type 3 get the bare sample name, others get the drum name and ": " first, and a
     * missing sample gives an empty name part. Unaccented notes fill slot 0, accented notes slot
     * 1.
     */
    final void populateSampleNames() {
        String label;
        if(pattern.getDefaultMultiSample() != null) {
            for(Iterator iterator = pattern.getDefaultMultiSample().getSampleNotes().iterator(); iterator.hasNext(); ) {
                SampleNote samplenote = (SampleNote) iterator.next();
                Integer integer = (Integer) MultiSample.noteIndexes.get(samplenote.getNoteKey());
                if(integer != null) {
                    label = "";
                    if(pattern.getType() != 3)
                        label = (new StringBuilder(String.valueOf(label))).append(MultiSample.drumNames[integer.intValue()]).append(": ").toString();
                    label = (new StringBuilder(String.valueOf(label))).append(samplenote.getSample() == null ? "" : samplenote.getSample().getName()).toString();
                    if(sampleNames.get(integer.intValue()) == null)
                        sampleNames.put(integer, new String[2]);
                    String[] names = (String[])sampleNames.get(integer.intValue());
                    if(!samplenote.isAccented())
                        names[0] = label;
                    else
                        names[1] = label;
                }
            }

        }
    }

    /**
     * One SparseArray per note index, keyed by quantized step and holding the PatternNote that
     * starts there.
     */
    List barLists;
    Pattern pattern;
    SampleInSlot sampleSlot;
    /**
     * Maps a note index to a two-element array: the label for the normal note, then the label for
     * the accented one.
     */
    SparseArray sampleNames;
}
