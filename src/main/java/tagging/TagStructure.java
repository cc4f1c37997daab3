package tagging;

import pdf.Document;
import pdf.ObjectKey;

import structure.StructureContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A session's tagging hints on a tagged document: links map each hint to its parent, groups hold one group per
 * structure element. A flushed hint leaves links.
 */
public class TagStructure {
    public Document document;
    public StructureContext context;
    public boolean immediate;
    public Map roots;
    public LinkedHashMap<TagNode, TagNode> links;
    public Map waiting;
    public LinkedHashMap<ObjectKey, TagGroup> groups;
    public final HashMap<String, List<TagRule>> rules = new HashMap<>();

    public void addRule(String role, TagRule rule) {
        rules.computeIfAbsent(role, key -> new ArrayList<>()).add(rule);
    }

    /** The group's root hint, made on first use when create is set. */
    public static TagNode nodeOf(TagGroup group, boolean create) {
        if (group.root == null && create) {
            group.root = new TagNode(group, false);
        }
        return group.root;
    }

    /** Links a hint for each layout node under the group's root; a node's content is complete once it is added. */
    public void attach(TagGroup group, List nodes) {
        for (Object node : nodes) {
            links.put(new TagNode(node, true), group.root);
        }
    }

    /** The session adds nothing more to the group. */
    public void release(TagGroup group) {
        group.root.closed = true;
    }

    public TagNode pointerTo(TagNode node) {
        return node;
    }

    public void finish(TagNode node) {
        node.closed = true;
    }

    public static boolean isFlushed(TagNode node) {
        return node.flushed;
    }

    /** The hints linked under node, in the order they were linked. */
    public List<TagNode> childrenOf(TagNode node) {
        List<TagNode> children = new ArrayList<>();
        for (Map.Entry<TagNode, TagNode> link : links.entrySet()) {
            if (link.getValue() == node) {
                children.add(link.getKey());
            }
        }
        return children;
    }

    /**
     * Writes the hint out unless it is held back (in held) or, with closedOnly, still open. A flushed hint leaves links
     * as a child; its own children keep their links until they are flushed.
     */
    public void flush(TagNode node, Set<TagNode> held, boolean closedOnly) {
        if ((held != null && held.contains(node)) || (closedOnly && !node.closed)) {
            return;
        }
        node.flushed = true;
        links.remove(node);
    }
}
