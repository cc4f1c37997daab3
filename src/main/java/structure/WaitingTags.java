package structure;

import tagging.TagNode;

import java.util.HashMap;

/** Which tag position waits for which node's content. */
public class WaitingTags {
    public final HashMap<TagNode, TagPointer> waiting = new HashMap<>();

    public void bind(TagNode node, TagPointer pointer) {
        waiting.put(node, pointer);
    }
}
