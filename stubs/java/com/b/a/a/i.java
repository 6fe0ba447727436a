package com.b.a.a;

/**
 * Stand-in for the obfuscated MIDI library (com.b.a): a program change at tick 0. The app gives
 * it only to drum and percussion tracks, which it writes on channel 10 (index 9).
 */
public class i extends b {

    public i(int program) {
        super(0L, 0xC, 9, program, 0);
    }
}
