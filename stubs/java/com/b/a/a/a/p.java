package com.b.a.a.a;

import com.b.a.a.d;

/** Stand-in for the obfuscated MIDI library (com.b.a): a tempo meta event, 120 bpm unless set. */
public class p extends d {

    private int microsPerQuarter = 500000;

    public p() {
        super(0L);
    }

    public p(long tick, int microsPerQuarter) {
        super(tick);
        this.microsPerQuarter = microsPerQuarter;
    }

    /** Sets the tempo in beats per minute. */
    public void a(float bpm) {
        microsPerQuarter = (int) Math.round(60000000.0 / bpm);
    }

    /** The tempo in beats per minute. */
    public float a() {
        return (float) (60000000.0 / microsPerQuarter);
    }

    @Override
    protected int group() {
        return 0;
    }

    @Override
    public byte[] bytes() {
        int m = microsPerQuarter;
        return meta(0x51, new byte[] {(byte) (m >> 16), (byte) (m >> 8), (byte) m});
    }
}
