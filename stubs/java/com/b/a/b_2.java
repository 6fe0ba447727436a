package com.b.a;

import com.b.a.a.d;
import com.b.a.a.f;
import com.b.a.a.g;

import java.util.Iterator;
import java.util.TreeSet;

/** Stand-in for the obfuscated MIDI library (com.b.a): a track, its events in tick order. */
public class b_2 {

    private final TreeSet<d> events = new TreeSet<d>();

    public b_2() {
    }

    /** The track's own events, in tick order. */
    public TreeSet<d> a() {
        return events;
    }

    /**
     * Copies of the track's events, in tick order. Callers shift the ticks of these to write a
     * preview file and then import from the same track, so the track itself must stay as read.
     */
    public TreeSet<d> b() {
        TreeSet<d> copies = new TreeSet<d>();
        for (Iterator<d> it = events.iterator(); it.hasNext(); ) {
            copies.add(it.next().copy());
        }
        return copies;
    }

    /** The length in ticks: the tick of the last event, 0 for an empty track. */
    public long c() {
        return events.isEmpty() ? 0L : events.last().e();
    }

    public void a(d event) {
        events.add(event);
    }

    /** Adds a note: a note-on at tick and its note-off duration ticks later. */
    public void a(int channel, int key, int velocity, long tick, long duration) {
        events.add(new g(tick, channel, key, velocity));
        events.add(new f(tick + duration, channel, key, 0));
    }
}
