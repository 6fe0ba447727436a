package com.b.a.a;

/** Stand-in for the obfuscated MIDI library (com.b.a): a note-on with a velocity above 0. */
public class g extends b {

    public g(long tick, int channel, int key, int velocity) {
        super(tick, 0x9, channel, key, velocity);
    }

    /** The velocity. */
    public int h() {
        return value;
    }

    @Override
    protected int group() {
        return 3;
    }
}
