package com.b.a;

import com.b.a.a.RawEvent;
import com.b.a.a.b;
import com.b.a.a.d;
import com.b.a.a.f;
import com.b.a.a.g;
import com.b.a.a.a.p;
import com.b.a.a.a.s;
import com.b.a.a.a.t;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the MIDI library that the app ships obfuscated as com.b.a (not served by any
 * registry): a standard MIDI file, read from and written to disk for real.
 * A file that does not start with an MThd chunk reads as a file with no tracks.
 */
public class a_2 {

    private final int resolution;
    private final ArrayList<b_2> tracks;

    /** resolution: ticks per quarter note. */
    public a_2(int resolution, List<b_2> tracks) {
        this.resolution = resolution;
        this.tracks = new ArrayList<b_2>(tracks);
    }

    public a_2(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        tracks = new ArrayList<b_2>();
        if (bytes.length < 14 || !"MThd".equals(new String(bytes, 0, 4, StandardCharsets.ISO_8859_1))) {
            resolution = 480;
            return;
        }
        int headerLength = readInt(bytes, 4, 4);
        resolution = readInt(bytes, 12, 2) & 0x7FFF;
        int pos = 8 + headerLength;
        while (pos + 8 <= bytes.length) {
            String id = new String(bytes, pos, 4, StandardCharsets.ISO_8859_1);
            int length = readInt(bytes, pos + 4, 4);
            int start = pos + 8;
            int end = start + length;
            if (length < 0 || end > bytes.length) {
                throw new IOException("Chunk " + id + " runs past the end of the file");
            }
            // chunks other than MTrk are skipped, as the format allows
            if ("MTrk".equals(id)) {
                tracks.add(readTrack(bytes, start, end));
            }
            pos = end;
        }
    }

    /** The number of tracks. */
    public int a() {
        return tracks.size();
    }

    /** Ticks per quarter note. */
    public int b() {
        return resolution;
    }

    public ArrayList<b_2> c() {
        return tracks;
    }

    /** Writes the file: format 0 for one track, format 1 for more. */
    public void a(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write("MThd".getBytes(StandardCharsets.ISO_8859_1));
            out.write(new byte[] {0, 0, 0, 6, 0, (byte) (tracks.size() > 1 ? 1 : 0)});
            out.write(new byte[] {(byte) (tracks.size() >> 8), (byte) tracks.size()});
            out.write(new byte[] {(byte) (resolution >> 8), (byte) resolution});
            for (Iterator<b_2> it = tracks.iterator(); it.hasNext(); ) {
                byte[] chunk = trackBytes(it.next());
                out.write("MTrk".getBytes(StandardCharsets.ISO_8859_1));
                int n = chunk.length;
                out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
                out.write(chunk);
            }
        } finally {
            out.close();
        }
    }

    private static byte[] trackBytes(b_2 track) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long last = 0L;
        for (Iterator<d> it = track.a().iterator(); it.hasNext(); ) {
            d event = it.next();
            d.writeVarLen(out, event.e() - last);
            last = event.e();
            byte[] data = event.bytes();
            out.write(data, 0, data.length);
        }
        // end of track
        out.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        return out.toByteArray();
    }

    private static b_2 readTrack(byte[] bytes, int start, int end) throws IOException {
        b_2 track = new b_2();
        int[] pos = {start};
        long tick = 0L;
        int status = 0;
        while (pos[0] < end) {
            tick += readVarLen(bytes, pos, end);
            int first = byteAt(bytes, pos[0], end);
            if (first >= 0x80) {
                pos[0]++;
            } else if (status == 0) {
                throw new IOException("Running status without a status byte");
            }
            // a data byte in status place repeats the last channel status (running status)
            int current = first >= 0x80 ? first : status;
            if (current == 0xFF) {
                int type = byteAt(bytes, pos[0]++, end);
                int dataStart = pos[0];
                int length = (int) readVarLen(bytes, pos, end);
                if (length < 0 || pos[0] + length > end) {
                    throw new IOException("Meta event runs past the end of the track");
                }
                byte[] data = Arrays.copyOfRange(bytes, pos[0], pos[0] + length);
                if (type == 0x2F) {
                    break;
                } else if (type == 0x03) {
                    track.a(new t(tick, 0L, new String(data, StandardCharsets.UTF_8)));
                } else if (type == 0x51 && length == 3) {
                    track.a(new p(tick, readInt(data, 0, 3)));
                } else if (type == 0x58 && length >= 4) {
                    s signature = new s();
                    signature.a(data[0], 1 << data[1], data[2], data[3]);
                    signature.a(tick);
                    track.a(signature);
                } else {
                    byte[] raw = new byte[2 + (pos[0] - dataStart) + length];
                    raw[0] = (byte) 0xFF;
                    raw[1] = (byte) type;
                    System.arraycopy(bytes, dataStart, raw, 2, raw.length - 2);
                    track.a(new RawEvent(tick, raw));
                }
                pos[0] += length;
            } else if (current == 0xF0 || current == 0xF7) {
                int dataStart = pos[0];
                int length = (int) readVarLen(bytes, pos, end);
                if (length < 0 || pos[0] + length > end) {
                    throw new IOException("SysEx event runs past the end of the track");
                }
                byte[] raw = new byte[1 + (pos[0] - dataStart) + length];
                raw[0] = (byte) current;
                System.arraycopy(bytes, dataStart, raw, 1, raw.length - 1);
                track.a(new RawEvent(tick, raw));
                pos[0] += length;
            } else if (current >= 0xF0) {
                throw new IOException("Unexpected status byte " + Integer.toHexString(current));
            } else {
                status = current;
                int type = current >> 4;
                int channel = current & 0x0F;
                int data1 = byteAt(bytes, pos[0]++, end);
                int data2 = 0;
                if (type != 0xC && type != 0xD) {
                    data2 = byteAt(bytes, pos[0]++, end);
                }
                if (type == 0x9 && data2 > 0) {
                    track.a(new g(tick, channel, data1, data2));
                } else if (type == 0x9 || type == 0x8) {
                    // a note-on with velocity 0 ends the note
                    track.a(new f(tick, channel, data1, data2));
                } else {
                    track.a(new b(tick, type, channel, data1, data2));
                }
            }
        }
        return track;
    }

    private static int byteAt(byte[] bytes, int pos, int end) throws IOException {
        if (pos >= end) {
            throw new IOException("Event runs past the end of the track");
        }
        return bytes[pos] & 0xFF;
    }

    private static long readVarLen(byte[] bytes, int[] pos, int end) throws IOException {
        long value = 0L;
        int next;
        do {
            next = byteAt(bytes, pos[0]++, end);
            value = (value << 7) | (next & 0x7F);
        } while ((next & 0x80) != 0);
        return value;
    }

    private static int readInt(byte[] bytes, int pos, int count) {
        int value = 0;
        for (int k = 0; k < count; k++) {
            value = (value << 8) | (bytes[pos + k] & 0xFF);
        }
        return value;
    }
}
