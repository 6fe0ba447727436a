package adamb.vorbis;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the adamb.vorbis comment library (not served by any registry): the comment header of a Vorbis stream. */
public final class VorbisCommentHeader {

    public String vendor = "";
    public final List<CommentField> fields = new ArrayList<CommentField>();
}
