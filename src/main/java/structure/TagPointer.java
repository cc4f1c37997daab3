package structure;

/** Points at the structure element new content is tagged under. */
public class TagPointer {
    private final TagPosition position;

    public TagPointer(TagPosition position) {
        this.position = position;
    }

    public TagPosition current() {
        return position;
    }
}
