package tagging;

/** A tagging hint for a layout node or a group: closed once its content is complete, flushed once written out. */
public class TagNode {
    public final Object owner;
    public boolean closed;
    boolean flushed;

    public TagNode(Object owner, boolean closed) {
        this.owner = owner;
        this.closed = closed;
    }
}
