package wrap;

import coll.EmptyObservers;

/**
 * Wraps the global observer list for a new snapshot; nothing reads it.
 */
public final class ListWrapper {
    /** The int is a class id from the build and is not used. */
    public ListWrapper(int classId, EmptyObservers observers) {
    }
}
