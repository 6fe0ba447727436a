package adamb.vorbis;

/** Stand-in for the adamb.vorbis comment library (not served by any registry): one NAME=value comment. */
public final class CommentField {

    public final String name;
    public final String value;

    public CommentField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
