package adamb.vorbis;

import org.gagravarr.vorbis.VorbisAudioData;
import org.gagravarr.vorbis.VorbisComments;
import org.gagravarr.vorbis.VorbisFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the adamb.vorbis comment library (not served by any registry). It hands the work
 * on to org.gagravarr:vorbis-java-core: the Ogg Vorbis file is rewritten with the given comment
 * header in place of its own, the audio packets unchanged.
 */
public final class VorbisIO {

    private VorbisIO() {
    }

    /** Replaces the comments of the file. A field with no value is left out. */
    public static void writeComments(File file, VorbisCommentHeader header) throws IOException {
        VorbisComments comments = new VorbisComments();
        comments.setVendor(header.vendor);
        for (CommentField field : header.fields) {
            if (field.value != null) {
                comments.addComment(field.name, field.value);
            }
        }
        File temp = File.createTempFile("comments", ".ogg", file.getAbsoluteFile().getParentFile());
        try {
            VorbisFile in = new VorbisFile(file);
            try {
                VorbisFile out = new VorbisFile(new FileOutputStream(temp), in.getSid(), in.getInfo(), comments, in.getSetup());
                VorbisAudioData packet;
                while ((packet = in.getNextAudioPacket()) != null) {
                    out.writeAudioData(packet);
                }
                out.close();
            } finally {
                in.close();
            }
            if (!file.delete() || !temp.renameTo(file)) {
                throw new IOException("Could not replace " + file);
            }
        } finally {
            temp.delete();
        }
    }
}
