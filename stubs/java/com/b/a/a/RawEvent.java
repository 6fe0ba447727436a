package com.b.a.a;

/**
 * Part of the stand-in for the obfuscated MIDI library (com.b.a): a meta or system-exclusive event
 * read from a file that the app has no class for. It is kept as its bytes and written back as is.
 */
public class RawEvent extends d {

    private final byte[] data;

    /** data: the status byte (0xFF meta, 0xF0 or 0xF7 sysex) and all that follows it. */
    public RawEvent(long tick, byte[] data) {
        super(tick);
        this.data = data;
    }

    @Override
    protected int group() {
        return (data[0] & 0xFF) == 0xFF ? 0 : 2;
    }

    @Override
    public byte[] bytes() {
        return data;
    }
}
