package core;

import java.util.concurrent.atomic.AtomicReference;

import threads.ThreadIdMap;

/**
 * Per-thread values: reference holds a ThreadIdMap, empty at the start.
 */
public final class ThreadValue {
    public final AtomicReference reference = new AtomicReference(new ThreadIdMap(0, new long[0], new Object[0]));

    /** The int is a class id from the build and is not used. */
    public ThreadValue(int classId) {
    }
}
