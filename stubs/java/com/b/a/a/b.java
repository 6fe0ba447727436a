package com.b.a.a;

/**
 * Stand-in for the obfuscated MIDI library (com.b.a): a channel event. Events that the app does
 * not look at by class (controllers, pitch bend, aftertouch, program changes read from a file)
 * are kept as this class.
 */
public class b extends d {

    /** Set by the app's MIDI import on drum keys that it remaps to an accented sound. */
    public boolean e;

    private final int type;
    private final int channel;
    private int key;
    protected int value;

    /** type is the high nibble of the status byte (0x8 to 0xE), channel 0 to 15. */
    public b(long tick, int type, int channel, int key, int value) {
        super(tick);
        this.type = type;
        this.channel = channel;
        this.key = key;
        this.value = value;
    }

    /** The channel, 0 to 15. */
    public int a() {
        return channel;
    }

    /** The first data byte: the key of a note event. */
    public int d() {
        return key;
    }

    /** Sets the first data byte. */
    public void a(int key) {
        this.key = key;
    }

    @Override
    protected int group() {
        return 2;
    }

    @Override
    public byte[] bytes() {
        byte status = (byte) (type << 4 | channel);
        // program change and channel pressure carry one data byte
        if (type == 0xC || type == 0xD) {
            return new byte[] {status, (byte) key};
        }
        return new byte[] {status, (byte) key, (byte) value};
    }
}
