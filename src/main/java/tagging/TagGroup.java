package tagging;

import structure.TagOwner;

/** The tags a session adds under one structure element; root is made on first use (TagStructure.nodeOf). */
public class TagGroup {
    public final TagOwner owner;
    public TagNode root;

    public TagGroup(TagOwner owner) {
        this.owner = owner;
    }
}
