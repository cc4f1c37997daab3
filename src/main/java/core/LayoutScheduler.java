package core;

import flush.FlushTask;

import render.RenderSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * Draws a session's nodes on its page: at once when immediate, otherwise they wait in pending until the session
 * closes. Properties not set on the session come from the session's defaults.
 */
public class LayoutScheduler {
    public final RenderSession session;
    public final boolean deferred;
    public final ArrayList pending = new ArrayList();
    public final ArrayList leading = new ArrayList();
    public final ArrayList trailing = new ArrayList();
    public final ArrayList postponed = new ArrayList();
    public LayoutNode current;
    public FlushTask flushTask;

    public LayoutScheduler(RenderSession session, boolean immediate) {
        this.session = session;
        deferred = !immediate;
    }

    public Object getProperty(int key) {
        return session.hasProperty(key) ? session.getProperty(key) : session.getDefault(key);
    }

    public void add(LayoutNode node) {
        if (deferred) {
            pending.add(node);
        } else {
            flush(node);
        }
    }

    /** Draws the oldest waiting node. */
    public void flushNext() {
        flush((LayoutNode) pending.remove(0));
    }

    public void flush(LayoutNode node) {
        try {
            node.draw(session.config);
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }
}
