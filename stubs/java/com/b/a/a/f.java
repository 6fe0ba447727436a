package com.b.a.a;

/**
 * Stand-in for the obfuscated MIDI library (com.b.a): a note-off. A note-on with velocity 0 in a
 * file is read as one of these.
 */
public class f extends b {

    public f(long tick, int channel, int key, int velocity) {
        super(tick, 0x8, channel, key, velocity);
    }

    @Override
    protected int group() {
        return 1;
    }
}
