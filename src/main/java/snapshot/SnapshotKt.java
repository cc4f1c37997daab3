/*
 * Keeps the process-wide snapshot state: a lock, the set of open ids, the next id to hand out, an
 * id pool and the current global snapshot. Threads other than the main one may have their own
 * snapshot in a per-thread map; getCurrentSnapshot prefers it and otherwise falls back to the
 * global one. readRecord uses that snapshot to pick the newest record in a chain that it is
 * allowed to see. The static block creates the first global snapshot, with id 1.
 */
package snapshot;

import java.util.concurrent.atomic.AtomicReference;

import coll.EmptyObservers;

import core.ThreadValue;

import pool.IdHeap;

import runtime.IntHolder;
import runtime.MainThread;
import runtime.Record;

import threads.ThreadIdMap;

public abstract class SnapshotKt {
    /**
     * Tries without the lock first; on a miss it retries under the lock with a freshly read
     * current snapshot, and throws only if that also finds nothing.
     */
    public static final Record readRecord(Record r) {
        Snapshot snapshot = getCurrentSnapshot();
        Record readable = findReadable(r, snapshot.getId(), snapshot.getInvalid());
        if (readable != null) {
            return readable;
        }

        synchronized (lock) {
            Snapshot current = SnapshotKt.getCurrentSnapshot();
            readable = findReadable(r, current.getId(), current.getInvalid());
            if (readable != null) {
                return readable;
            }
        }

        throw new IllegalStateException("Reading a state that was created after the snapshot was taken or in a snapshot that has not yet been applied");
    }

    public static final Snapshot getCurrentSnapshot() {
        ThreadValue holder = threadSnapshot;
        Object snp;
        // The main thread never consults the per-thread map and always gets the global snapshot.
        if (Thread.currentThread().getId() != MainThread.id) {
            ThreadIdMap map = (ThreadIdMap) ((AtomicReference) holder.reference).get();
            long id = Thread.currentThread().getId();
            // An empty map leaves index at -1, which counts as a miss.
            int high = map.size - 1;
            int index = -1;
            // binary search for the current thread's id in the sorted keys
            search: {
                if (high != -1) {
                    long[] keys = map.keys;
                    int low = 0;
                    if (high != 0) {
                        while (low <= high) {
                            // + binds tighter than >>>, so this is (low + high) >>> 1; the
                            // unsigned shift keeps the midpoint nonnegative even if the sum
                            // overflows int.
                            index = low + high >>> 1;
                            long diff = keys[index] - id;
                            if (diff < 0L) {
                                low = index + 1;
                                continue;
                            }
                            if (diff <= 0L) {
                                break search;
                            }
                            high = index - 1;
                        }
                        // Not found: index becomes -(low + 1), which is always negative.
                        low++;
                        index = -low;
                    } else {
                        // One key: a match gives 0, and either kind of mismatch leaves a negative
                        // index.
                        long key = keys[0];
                        if (key == id) {
                            index = 0;
                        } else if (key > id) {
                            index = -2;
                        }
                    }
                }
            }
            if (index >= 0) {
                snp = map.values[index];
            } else {
                snp = null;
            }
        } else {
            snp = null;
        }
        Snapshot snapshot = (Snapshot) snp;
        // A missing or null entry falls back to the global snapshot.
        return snapshot == null ? (Snapshot) currentSnapshot.get() : snapshot;
    }


    /**
     * A record is readable only if its snapshotId is nonzero, no greater than id and not in
     * invalid; otherwise the result is null.
     * Of the readable records along the chain (through next), the newest is returned.
     */
    public static final Record findReadable(Record freshRecord, int id, SnapshotIdSet invalid) {
        Record newData = null;

        for (Record next; freshRecord != null; freshRecord = next) {
            // next is saved first because freshRecord may be swapped for newData below.
            next = freshRecord.next;
            int snapshotId = freshRecord.snapshotId;
            if (snapshotId != 0 && snapshotId <= id && !invalid.contains(snapshotId)) {
                // Example: chain ids 3, 5, 4 with id 5 and nothing invalid: 3 is taken, 5 replaces
                // it, and 4 loses to 5, so 5 is returned.
                if (newData != null && newData.snapshotId >= freshRecord.snapshotId) {
                    freshRecord = newData;
                }
                newData = freshRecord;
            }
        }
        if (newData != null) {
            return newData;
        }
        return null;
    }

    public static final ThreadValue threadSnapshot;
    public static final Object lock;
    /**
     * Ids of open snapshots; each add yields a new set, because SnapshotIdSet is immutable.
     */
    public static SnapshotIdSet openSnapshots;
    /**
     * The next id to hand out; it is read and bumped together.
     */
    public static int nextSnapshotId;
    public static final IdHeap snapshotIdPool;
    public static final EmptyObservers globalObserver;
    public static final AtomicReference currentSnapshot;

    static {
        threadSnapshot = new ThreadValue(26);
        lock = new Object();
        SnapshotIdSet snapshots = SnapshotIdSet.EMPTY;

        openSnapshots = snapshots;
        nextSnapshotId = 1;

        // The pool starts with 16-slot arrays, with handles holding 1 through 16.
        IdHeap idHeap = new IdHeap(2);
        idHeap.values = new int[16];
        idHeap.indices = new int[16];
        int[] handles = new int[16];
        for (int i = 0; i < 16; i++) {
            handles[i] = i + 1;
        }
        idHeap.handles = handles;
        snapshotIdPool = idHeap;
        globalObserver = EmptyObservers.INSTANCE;

        // lock, snapshotIdPool and globalObserver are already assigned here, which matters because
        // the Snapshot constructor uses them. The first snapshot takes id 1, leaving
        // nextSnapshotId at 2, and with an empty invalid set it pins its own id 1.
        int nextId = SnapshotKt.nextSnapshotId;
        SnapshotKt.nextSnapshotId = nextId + 1;
        Snapshot global = new Snapshot(nextId, snapshots);

        // Id 1 is recorded as open.
        SnapshotKt.openSnapshots = SnapshotKt.openSnapshots.add(nextId);

        // currentSnapshot holds this first snapshot until it is replaced.
        AtomicReference<Snapshot> currentGlobalSnapshot = new AtomicReference<>(global);
        currentSnapshot = currentGlobalSnapshot;
        Snapshot previousGlobalSnapshot = (Snapshot) currentGlobalSnapshot.get();
        new IntHolder(0);
    }
}
