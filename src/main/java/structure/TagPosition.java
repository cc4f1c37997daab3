package structure;

import pdf.ObjectKey;

/** A structure element: its key and its owner (role). */
public class TagPosition {
    public final ObjectKey key;
    private final TagOwner owner;

    public TagPosition(ObjectKey key, TagOwner owner) {
        this.key = key;
        this.owner = owner;
    }

    public TagOwner owner() {
        return owner;
    }
}
