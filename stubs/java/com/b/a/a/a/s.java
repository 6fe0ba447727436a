package com.b.a.a.a;

import com.b.a.a.d;

/** Stand-in for the obfuscated MIDI library (com.b.a): a time signature meta event, 4/4 unless set. */
public class s extends d {

    private int numerator = 4;
    private int denominator = 4;
    private int meter = 24;
    private int division = 8;

    public s() {
        super(0L);
    }

    /**
     * numerator/denominator is the signature (the real denominator, written as its power of 2),
     * meter the MIDI clocks per metronome click, division the 32nd notes per quarter.
     */
    public void a(int numerator, int denominator, int meter, int division) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.meter = meter;
        this.division = division;
    }

    @Override
    protected int group() {
        return 0;
    }

    @Override
    public byte[] bytes() {
        int power = 31 - Integer.numberOfLeadingZeros(Math.max(denominator, 1));
        return meta(0x58, new byte[] {(byte) numerator, (byte) power, (byte) meter, (byte) division});
    }
}
