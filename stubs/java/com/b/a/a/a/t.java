package com.b.a.a.a;

import com.b.a.a.d;

import java.nio.charset.StandardCharsets;

/** Stand-in for the obfuscated MIDI library (com.b.a): a track name meta event. */
public class t extends d {

    private final String name;

    /** delta is the library's own bookkeeping; the event sits at tick. */
    public t(long tick, long delta, String name) {
        super(tick);
        this.name = name;
    }

    /** The track name. */
    public String d() {
        return name;
    }

    @Override
    protected int group() {
        return 0;
    }

    @Override
    public byte[] bytes() {
        return meta(0x03, (name == null ? "" : name).getBytes(StandardCharsets.UTF_8));
    }
}
