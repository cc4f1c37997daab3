/*
 * Drives one rendering pass over a document: elements come in through addElement and are drained
 * in close. addElement turns each element into a layout node, registers it with the tag structure
 * when the document is tagged, and queues it on a scheduler made on first use. close flushes
 * everything that scheduler still holds and then finishes the tag structure. Properties live in
 * the inherited map, while getDefault builds some defaults on first request and caches them in
 * fields, so later calls return the same objects. Calling close before any addElement does
 * nothing, since the scheduler is still null.
 */
package render;

import breaks.BreakRule;

import config.SessionConfig;

import core.LayoutNode;
import core.LayoutScheduler;

import defaults.StateFactory;

import elements.Element;

import env.RenderEnvironment;

import flow.FlowSettings;

import flush.FlushTask;

import options.RuleOptions;

import pdf.Document;
import pdf.ObjectKey;
import pdf.Version;

import props.Measure;

import shared.SharedState;

import structure.StructureContext;
import structure.TagPointer;

import tagging.LegacyTableRule;
import tagging.TableRule;
import tagging.TagGroup;
import tagging.TagNode;
import tagging.TagStructure;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RenderSession extends PropertyStore implements Closeable {
    public final RenderEnvironment environment;
    public final SessionConfig config;
    public final Document document;

    /**
     * The stack starts empty and the document is read from config, so config must not be null.
     */
    public RenderSession(SessionConfig config, RenderEnvironment environment) {
        stack = new ArrayList();
        this.document = config.document;
        this.config = config;
        this.environment = environment;
    }

    /**
     * Filled lazily by getDefault for keys 20, 62 and 91 and reused on later calls.
     */
    public SharedState cachedState = null;
    public FlowSettings cachedFlow = null;
    public BreakRule tableModel = null;

    @Override
    public final Object getDefault(int property) {
        // An IOException raised while building a default is rethrown unchecked, keeping it as the
        // cause and its text as the message.
        try {
            switch (property) {
                case 71:
                    return 0;
                case 72:
                    return 0f;
                case 61:
                    return 0.75f;
                case 62:
                    if (cachedFlow == null) {
                        cachedFlow = new FlowSettings(2, false);
                    }
                    return cachedFlow;
                case 20:
                    if (cachedState == null) {
                        cachedState = StateFactory.create();
                    }
                    return cachedState;
                case 24:
                    return Measure.of(12.0F);
                case 108:
                    // Key 108 yields the lazily built tag structure, or null for an untagged
                    // document.
                    return getTableState();
                case 91:
                    // Only the BreakRule built with 23 is stored; it is made once and returned on
                    // every later call.
                    if (tableModel == null) {
                        RuleOptions options = new RuleOptions();
                        BreakRule rule = new BreakRule(23);
                        new HashMap();
                        new HashMap();
                        HashMap map = new HashMap();
                        Set entries = options.entries;
                        if (-1 != entries.size()) {
                            map.clear();
                            entries.size();
                        }
                        tableModel = rule;
                    }
                    return tableModel;
                default:
                    return null;
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc.toString(), exc);
        }
    }

    @Override
    public final void setProperty(int key, Object value) {
        properties.put(key, value);
    }

    @Override
    public final Object getProperty(int key) {
        // Only explicitly set values come back; getDefault is not consulted, so an unset key
        // yields null even when it has a default.
        return properties.get(key);
    }

    @Override
    public final void removeProperty(int key) {
        properties.remove(key);
    }

    @Override
    public final boolean isSet(int key) {
        return properties.containsKey(key);
    }

    /**
     * Null until getTableState runs on a tagged document; for an untagged one it stays null and
     * the check repeats on each call.
     */
    public TagStructure tableState;
    /**
     * Constant true, so the scheduler is built as top-level and addElement always pops the last
     * stack entry after queuing.
     */
    public final boolean isTopLevel = true;
    public final ArrayList stack;

    /**
     * Drains the scheduler in a fixed order: pending work, then the current node, then the leading
     * and trailing lists unless deferred, then postponed nodes, and last the tag structure, whose
     * groups, linked nodes and their children are finished and flushed.
     */
    @Override
    public void close() {
        if (scheduler != null) {
            Object debug = scheduler.getProperty(89);
            // Only a Boolean TRUE under key 89 counts; null or any other value leaves the flush
            // task untouched.
            boolean isDebug = Boolean.TRUE.equals(debug);
            // The loop ends only once flushNext has emptied pending; in debug mode a fresh
            // FlushTask is installed before each step.
            while (!scheduler.pending.isEmpty()) {
                if (isDebug) {
                    scheduler.flushTask = new FlushTask(scheduler, null);
                }
                scheduler.flushNext();
            }

            // A node still held as current is marked with FALSE under key 81, cleared from
            // current, then passed to add like any other node.
            LayoutNode root = scheduler.current;
            if (root != null) {
                root.setProperty(81, Boolean.FALSE);
                root = scheduler.current;
                scheduler.current = null;
                scheduler.add(root);
            }
            // In deferred mode the leading and trailing nodes are neither flushed nor cleared
            // here.
            if (!scheduler.deferred) {
                Iterator it = scheduler.leading.iterator();
                while (it.hasNext()) {
                    LayoutNode element = (LayoutNode) it.next();
                    scheduler.flush(element);
                }
                it = scheduler.trailing.iterator();
                while (it.hasNext()) {
                    LayoutNode element = (LayoutNode) it.next();
                    scheduler.flush(element);
                }
                // The lists are cleared only after both walks, so each node in either is flushed
                // before removal.
                scheduler.leading.clear();
                scheduler.trailing.clear();
            }

            HashSet tmpSet;
            tmpSet = new HashSet();

            // size() is read on every pass, so nodes appended to postponed while flushing are
            // flushed too; removal waits until after the loop so indices do not shift mid-walk.
            for (int index = 0; index < scheduler.postponed.size(); index++) {
                LayoutNode node = (LayoutNode) scheduler.postponed.get(index);
                scheduler.flush(node);
                tmpSet.add(node);
            }

            scheduler.postponed.removeAll((Collection) tmpSet);
            // A null tag structure skips every tagging step below.
            TagStructure tableState = (TagStructure) scheduler.getProperty(108);
            if (tableState != null) {
                LinkedHashMap<ObjectKey, TagGroup> flows = tableState.groups;
                // Each group is released and its root node finished, and the map is emptied after
                // the walk.
                for (TagGroup rFlow : flows.values()) {
                    tableState.release(rFlow);
                    tableState.finish(tableState.pointerTo((TagNode) rFlow.root));
                }
                flows.clear();

                // Both ends of every link go into a set, so a node appearing in several links is
                // handled once.
                HashSet<TagNode> boxNodes = new HashSet<>();
                LinkedHashMap<TagNode, TagNode> boxNodeMap = tableState.links;
                for (Map.Entry<TagNode, TagNode> entry : boxNodeMap.entrySet()) {
                    boxNodes.add(entry.getKey());
                    boxNodes.add(entry.getValue());
                }
                for (TagNode node : boxNodes) {
                    // Finishes closed nodes that are not yet flushed; nodes owned by a TagGroup
                    // are skipped here.
                    if (node.closed && !TagStructure.isFlushed(node) && !(node.owner instanceof TagGroup)) {
                        tableState.finish(tableState.pointerTo(node));
                    }
                }

                // collects each closed child that follows an open sibling
                HashSet<TagNode> contentNodes = new HashSet<>();
                // Only unflushed link nodes are scanned. Example: children open A, closed B,
                // closed C, open D, closed E give B and E; C is skipped because the flag resets
                // after B.
                for (TagNode node : boxNodes) {
                    if (!TagStructure.isFlushed(node)) {
                        boolean valid;
                        Iterator children;
                        valid = false;
                        children = tableState.childrenOf(node).iterator();
                        for (; children.hasNext();) {
                            TagNode entry = (TagNode) children.next();
                            if (!entry.closed) {
                                valid = true;
                            } else if (valid) {
                                contentNodes.add(entry);
                                valid = false;
                            }
                        }
                    }
                }
                // Only closed link nodes are flushed with the collected set and true.
                for (TagNode node : boxNodes) {
                    if (node.closed) {
                        tableState.flush(node, contentNodes, true);
                    }
                }

                // A second set of link endpoints is built, and each one, open or closed, gets a
                // flush with no content set and false.
                HashSet<TagNode> contentNodes_two = new HashSet<>();
                Set<Map.Entry<TagNode, TagNode>> entries = boxNodeMap.entrySet();
                for (Map.Entry<TagNode, TagNode> entry : entries) {
                    contentNodes_two.add(entry.getKey());
                    contentNodes_two.add(entry.getValue());
                }
                for (TagNode node : contentNodes_two) {
                    tableState.flush(node, null, false);
                }
            }
        }
    }

    /**
     * Builds the tag structure once, only for a tagged document, and caches it. Table, TFoot and
     * THead share one TableRule; when the structure version is below Version.LIMIT they also share
     * one LegacyTableRule, added after it.
     */
    public final TagStructure getTableState() {
        if (tableState == null) {
            Document doc = document;
            if (doc.isTagged()) {
                TagStructure tableState = new TagStructure();

                tableState.document = doc;
                StructureContext tFaceTable = tableState.context = doc.structure();
                // immediate follows isTopLevel, which is always true.
                tableState.immediate = isTopLevel;
                tableState.roots = new LinkedHashMap();
                tableState.links = new LinkedHashMap();
                new HashMap();
                tableState.waiting = new HashMap();
                Version ver = tFaceTable.version;
                TableRule rowLevelCache = new TableRule();
                tableState.addRule("Table", rowLevelCache);
                tableState.addRule("TFoot", rowLevelCache);
                tableState.addRule("THead", rowLevelCache);
                if (ver.compareTo(Version.LIMIT) < 0) {
                    LegacyTableRule ruleLevelCache = new LegacyTableRule();
                    ruleLevelCache.handled = new HashSet();
                    tableState.addRule("Table", ruleLevelCache);
                    tableState.addRule("THead", ruleLevelCache);
                    tableState.addRule("TFoot", ruleLevelCache);
                }
                tableState.groups = new LinkedHashMap();
                this.tableState = tableState;
            }
        }
        return this.tableState;
    }

    /**
     * Created by the first addElement; while it is null, close does nothing.
     */
    public LayoutScheduler scheduler;

    /**
     * Pushes the element, builds its layout node, ties that node into the tag structure when one
     * exists, then queues it on the scheduler.
     */
    public final void addElement(Element element) {
        stack.add(element);
        LayoutNode elementStyle = element.createLayout();

        TagStructure tableState = getTableState();
        if (tableState != null) {
            // The pointer's current structure element decides which group the new node joins.
            TagPointer tFaceTable = document.structure().pointer();
            List elements = Collections.singletonList(elementStyle);
            StructureContext context = tableState.context;
            ObjectKey cell = (ObjectKey) tFaceTable.current().key;
            LinkedHashMap cellRules = tableState.groups;
            // One TagGroup per structure key: later elements under the same key join the existing
            // group, whose owner is the copy taken when it was first made.
            TagGroup cellBorderRules = (TagGroup) cellRules.get(cell);
            if (cellBorderRules == null) {
                cellBorderRules = new TagGroup(tFaceTable.current().owner().copy());
                cellRules.put(cell, cellBorderRules);
            }
            TagNode startNode = TagStructure.nodeOf(cellBorderRules, true);
            // The group's start node is bound to the pointer before the node is attached.
            context.tracker.bind(startNode, tFaceTable);
            tableState.attach(cellBorderRules, elements);
        }

        if (scheduler == null) {
            // Built with this session on first use and kept for close.
            scheduler = new LayoutScheduler(this, isTopLevel);
        }
        scheduler.add(elementStyle);

        if (isTopLevel) {
            // Pops the last entry, which is this element when createLayout leaves the stack as it
            // found it.
            stack.remove(stack.size() - 1);
        }
    }
}
