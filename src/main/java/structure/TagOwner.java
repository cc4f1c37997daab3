package structure;

/** The role of a structure element. */
public class TagOwner {
    public final String role;

    public TagOwner(String role) {
        this.role = role;
    }

    public TagOwner copy() {
        return new TagOwner(role);
    }
}
