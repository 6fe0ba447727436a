package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.a.a.b;
import com.b.a.a.d;
import com.b.a.a.g;
import com.b.a.a.a.p;
import com.b.a.a.a.s;
import com.b.a.a_2;
import com.b.a.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A MIDI file written through the com.b.a stand-in reads back with its tempo, tracks and notes. */
public class MidiFileRoundTripTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenFileReadsBackWithTempoTracksAndNotes() throws Exception {
        // the shape PatternEditActivity.exportPatternToMidi writes: a meta track and a note track
        b_2 metaTrack = new b_2();
        s ts = new s();
        ts.a(4, 4, 24, 8);
        p tempo = new p();
        tempo.a(140f);
        metaTrack.a(ts);
        metaTrack.a(tempo);
        b_2 noteTrack = new b_2();
        noteTrack.a(9, 36, 100, 0L, 240L);
        noteTrack.a(9, 38, 127, 960L, 480L);
        noteTrack.a(9, 36, 90, 1920L, 2000L);
        File file = folder.newFile("pattern.mid");
        new a_2(480, new ArrayList<b_2>(Arrays.asList(metaTrack, noteTrack))).a(file);

        a_2 read = new a_2(file);
        assertEquals(2, read.a());
        assertEquals(480, read.b());
        assertTrue(read.c().get(0).a().first() instanceof s);
        assertEquals(140, Math.round(((p) read.c().get(0).a().last()).a()));
        // each event of the note track as class, channel, key, velocity and tick
        List<String> notes = new ArrayList<String>();
        for (d event : read.c().get(1).a()) {
            b note = (b) event;
            int velocity = event.getClass() == g.class ? ((g) event).h() : 0;
            notes.add(event.getClass().getSimpleName() + note.a() + ":" + note.d() + ":" + velocity + "@" + event.e());
        }
        assertEquals(Arrays.asList("g9:36:100@0", "f9:36:0@240", "g9:38:127@960", "f9:38:0@1440",
                "g9:36:90@1920", "f9:36:0@3920"), notes);
        assertEquals(3920L, read.c().get(1).c());
    }
}
