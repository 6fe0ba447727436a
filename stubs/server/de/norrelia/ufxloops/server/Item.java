/*
 * Part of the stand-in for the app's community server (see CommunityServer): one stored sample,
 * instrument or project. It is the zip that the app's own export makes (<uid>/sample.txt,
 * multisample.txt or project.txt, written by ProjectExporter), read here for search and served back
 * for download (a sample's with the signature of its .raw2, see bytes()).
 */
package de.norrelia.ufxloops.server;

import com.github.axet.jvorbis.spi.file.OggVorbisAudioFileWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

final class Item {

    final int key;
    final String type;
    final String uid;
    final File zip;
    String owner;
    int price;
    String dateAdded;
    /** Review state: 1 waiting for review, 2 approved, 3 rejected, 4 flagged. */
    int reviewState = 1;
    int numDownloads;
    /** The descriptor's row (sample.txt, multisample.txt or project.txt): column -> value. */
    Map<String, String> meta = new HashMap<String, String>();
    final List<String> categories = new ArrayList<String>();
    /** Unique ids of the instruments a project uses. */
    final Set<String> instruments = new LinkedHashSet<String>();
    int numNotes;
    int numSamples;
    int numSlots;
    int numParts;
    /** Ratings by user name. */
    final Map<String, Float> ratings = new HashMap<String, Float>();
    private byte[] raw2;

    Item(int key, String type, String uid, File zip) {
        this.key = key;
        this.type = type;
        this.uid = uid;
        this.zip = zip;
    }

    /** Reads the zip's text files; false when it holds no descriptor of the item's type. */
    boolean index() throws IOException {
        String descriptor = "sample".equals(type) ? "sample.txt" : "instrument".equals(type) ? "multisample.txt" : "project.txt";
        try (ZipFile file = new ZipFile(zip)) {
            List<Map<String, String>> rows = table(file, descriptor);
            if (rows.isEmpty()) {
                return false;
            }
            meta = rows.get(0);
            if ("sample".equals(type)) {
                for (Map<String, String> row : table(file, "categories.txt")) {
                    categories.add(row.get("name"));
                }
                // author, licence and organization stand in the sample's recording
                for (Map<String, String> row : table(file, "recording.txt")) {
                    for (String column : new String[] {"author", "licenseType", "organization"}) {
                        meta.put(column, row.get(column));
                    }
                }
            } else if ("instrument".equals(type)) {
                numNotes = table(file, "samplenotes.txt").size();
            } else {
                for (Map<String, String> row : table(file, "multisamples.txt")) {
                    instruments.add(row.get("uniqueId"));
                }
                Set<String> samples = new LinkedHashSet<String>();
                for (Map<String, String> row : table(file, "samplesamples.txt")) {
                    samples.add(row.get("uniqueId"));
                }
                numSamples = samples.size();
                numSlots = table(file, "slots.txt").size();
                numParts = table(file, "parts.txt").size();
            }
        }
        return true;
    }

    String name() {
        return meta.get("name");
    }

    float rating() {
        float sum = 0;
        for (float rating : ratings.values()) {
            sum += rating;
        }
        return ratings.isEmpty() ? 0 : sum / ratings.size();
    }

    int intValue(String column) {
        return (int) number(column);
    }

    double number(String column) {
        try {
            return Double.parseDouble(meta.get(column));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The words a search term is matched against, lower case. */
    String searchText() {
        return (name() + " " + meta.get("description") + " " + owner + " " + meta.get("author") + " "
                + meta.get("styles") + " " + meta.get("others") + " " + String.join(" ", categories)).toLowerCase();
    }

    /**
     * Where the preview is served: samples get a WAV made from their raw PCM, instruments and projects
     * the .ogg their zip holds. The app also fetches a sample's link with ".raw2" in place of the
     * last four characters: the sample as Ogg Vorbis, the app's own sample file format.
     */
    String previewLink() {
        return "preview/" + type + "/" + uid + ("sample".equals(type) ? ".wav" : ".ogg");
    }

    /** The bytes behind a preview path's file name, or null. */
    byte[] preview(String fileName) throws IOException {
        if (fileName.equals(uid + ".ogg") && !"sample".equals(type)) {
            return entry(uid + ".ogg");
        } else if (fileName.equals(uid + ".raw2") && "sample".equals(type)) {
            return raw2();
        } else if (fileName.equals(uid + ".wav") && "sample".equals(type)) {
            byte[] raw = entry(uid + ".raw");
            return raw == null ? null : wav(raw, Math.max(1, intValue("numChannels")), intValue("rate") > 0 ? intValue("rate") : 44100);
        }
        return null;
    }

    /**
     * The zip as stored; a sample's zip also gets <uid>/raw2signature.txt, the app's signature
     * (ZipUtil.computeSignature) over the folder that the app unpacks it into, which then also holds
     * the .raw2 fetched beside it.
     */
    byte[] bytes() throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(zip.toPath());
        if (!"sample".equals(type)) {
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long sum = byteSum(raw2(), 10000);
        try (ZipFile file = new ZipFile(zip); ZipOutputStream copy = new ZipOutputStream(out)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                byte[] content = read(file.getInputStream(entry));
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (name.endsWith(".txt") && !name.equals("signature.txt") && !name.equals("raw2signature.txt")) {
                    sum += byteSum(content, content.length);
                } else if (!name.endsWith(".txt") && !name.isEmpty()) {
                    sum += byteSum(content, 10000);
                }
                if (!name.equals("raw2signature.txt")) {
                    copy.putNextEntry(new ZipEntry(entry.getName()));
                    copy.write(content);
                }
            }
            String signature = "SIG:" + sum;
            copy.putNextEntry(new ZipEntry(uid + "/raw2signature.txt"));
            copy.write((signature + ':' + CommunityServer.saltedHash(signature) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** The sum of the first max bytes, signed, as ProjectExporter.byteSum and partialByteSum add them. */
    private static long byteSum(byte[] bytes, int max) {
        long sum = 0;
        for (int i = 0; i < Math.min(max, bytes.length); i++) {
            sum += bytes[i];
        }
        return sum;
    }

    /** The sample's raw PCM (16 bit, big-endian) encoded as Ogg Vorbis, made once. */
    private byte[] raw2() throws IOException {
        if (raw2 == null) {
            byte[] raw = entry(uid + ".raw");
            int channels = Math.max(1, intValue("numChannels"));
            AudioFormat format = new AudioFormat(intValue("rate") > 0 ? intValue("rate") : 44100, 16, channels, true, true);
            OggVorbisAudioFileWriter writer = new OggVorbisAudioFileWriter();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer.write(new AudioInputStream(new ByteArrayInputStream(raw == null ? new byte[0] : raw), format,
                    raw == null ? 0 : raw.length / (2 * channels)), writer.getAudioFileTypes()[0], out);
            raw2 = out.toByteArray();
        }
        return raw2;
    }

    /** A search hit with the keys that ItemList.parseItems reads. */
    Map<String, Object> hit(Account viewer) {
        Map<String, Object> hit = Json.object("primaryKey", key, "itemStatus", reviewState, "uniqueId", uid,
                "name", name(), "description", meta.get("description") == null ? "" : meta.get("description"),
                "owner", owner, "previewLink", previewLink(), "price", price, "rating", rating(),
                "numDownloads", numDownloads, "dateAdded", dateAdded, "refId", meta.get("refId"),
                "categories", categories, "styles", list(meta.get("styles")), "others", list(meta.get("others")),
                "isRated", viewer != null && ratings.containsKey(viewer.name),
                "isOwned", viewer != null && (viewer.owned.contains(key) || viewer.name.equals(owner)));
        if ("sample".equals(type)) {
            hit.putAll(Json.object("author", meta.get("author"), "bpm", number("bpm"),
                    "licenseType", intValue("licenseType"), "noteKey", intValue("noteKey"),
                    "numChannels", intValue("numChannels"), "organization", meta.get("organization"),
                    "sampleRate", intValue("rate"), "sizeKb", (int) (zip.length() / 1024), "type", intValue("type"),
                    "isLiked", viewer != null && viewer.liked.contains(key),
                    "isDisliked", viewer != null && viewer.disliked.contains(key)));
        } else if ("instrument".equals(type)) {
            hit.put("numNotes", numNotes);
        } else {
            hit.putAll(Json.object("numMultis", instruments.size(), "numSamples", numSamples, "numSlots", numSlots,
                    "numParts", numParts, "gridX", intValue("gridX"), "gridY", intValue("gridY")));
        }
        return hit;
    }

    private static List<String> list(String text) {
        List<String> result = new ArrayList<String>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (part.trim().length() > 0) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }

    /** The bytes of the zip entry with the given file name, at any folder depth, or null. */
    private byte[] entry(String fileName) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = find(file, fileName);
            return entry == null ? null : read(file.getInputStream(entry));
        }
    }

    private static ZipEntry find(ZipFile file, String fileName) {
        for (ZipEntry entry : java.util.Collections.list(file.entries())) {
            if (entry.getName().equals(fileName) || entry.getName().endsWith("/" + fileName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The rows of one of the export's data files, as DataFileReader reads them: '#' lines are
     * comments, the first other line names the columns, ';' separates and '\' escapes.
     */
    private static List<Map<String, String>> table(ZipFile file, String fileName) throws IOException {
        ZipEntry entry = find(file, fileName);
        return entry == null ? new ArrayList<Map<String, String>>()
                : table(new String(read(file.getInputStream(entry)), StandardCharsets.UTF_8));
    }

    static List<Map<String, String>> table(String text) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        List<String> header = null;
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<String> values = split(line);
            if (header == null) {
                header = values;
                continue;
            }
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < header.size(); i++) {
                // the export writes a null value as "@NULL"
                row.put(header.get(i), i >= values.size() ? "" : "@NULL".equals(values.get(i)) ? null : values.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<String> split(String line) {
        List<String> values = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                value.append(line.charAt(++i));
            } else if (c == ';') {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString());
        return values;
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A 16-bit WAV file around the export's raw PCM, which is big-endian. */
    private static byte[] wav(byte[] raw, int channels, int rate) {
        ByteBuffer wav = ByteBuffer.allocate(44 + raw.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + raw.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(raw.length);
        for (int i = 0; i + 1 < raw.length; i += 2) {
            wav.put(raw[i + 1]).put(raw[i]);
        }
        return wav.array();
    }
}
