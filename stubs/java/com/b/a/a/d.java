package com.b.a.a;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the MIDI library that the app ships obfuscated as com.b.a (not served by any
 * registry): the base of every MIDI event, at an absolute tick.
 * Events sort by tick; at one tick meta events come first, then note-offs, other events and
 * note-ons, then the order they were made in, so a track never drops two equal events.
 */
public abstract class d implements Comparable<d>, Cloneable {

    private static long made;

    private long tick;
    private long order;

    protected d(long tick) {
        this.tick = tick;
        this.order = nextOrder();
    }

    private static synchronized long nextOrder() {
        return made++;
    }

    /** The tick of the event. */
    public long e() {
        return tick;
    }

    /** Sets the tick of the event. */
    public void a(long tick) {
        this.tick = tick;
    }

    /** The group at one tick: 0 meta, 1 note-off, 2 other, 3 note-on. */
    protected abstract int group();

    /** The bytes of the event as a track chunk holds them after the delta time. */
    public abstract byte[] bytes();

    /** A copy of this event with its own place in the order. */
    public d copy() {
        try {
            d copy = (d) clone();
            copy.order = nextOrder();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int compareTo(d other) {
        if (tick != other.tick) {
            return tick < other.tick ? -1 : 1;
        }
        if (group() != other.group()) {
            return group() < other.group() ? -1 : 1;
        }
        return order < other.order ? -1 : (order == other.order ? 0 : 1);
    }

    /** Writes a variable-length quantity: 7 bits a byte, high bit set on all but the last. */
    public static void writeVarLen(ByteArrayOutputStream out, long value) {
        int groups = (64 - Long.numberOfLeadingZeros(value | 1) + 6) / 7;
        for (int shift = 7 * (groups - 1); shift > 0; shift -= 7) {
            out.write((int) ((value >>> shift) & 0x7F) | 0x80);
        }
        out.write((int) (value & 0x7F));
    }

    /** A meta event: 0xFF, its type, the length and the data. */
    protected static byte[] meta(int type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(type);
        writeVarLen(out, data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
