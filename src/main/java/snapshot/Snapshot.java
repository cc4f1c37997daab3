/*
 * Holds a snapshot's id and the set of ids it must treat as invalid. Construction takes the shared
 * lock in SnapshotKt and, for any nonzero id, pins one id in the shared snapshotIdPool under that
 * lock.
 */
package snapshot;

import bits.Bits;

import coll.EmptyObservers;

import func.ObserverFunction;

import wrap.ListWrapper;

public final class Snapshot {
    public final int id;
    public final SnapshotIdSet invalid;
    public final ObserverFunction observer;

    public Snapshot(int id, SnapshotIdSet invalid) {
        synchronized (SnapshotKt.lock) {
            EmptyObservers observers = SnapshotKt.globalObserver;
            new ListWrapper(2, observers);
        }
        this.invalid = invalid;
        this.id = id;
        // Id 0 pins nothing in the pool.
        if (id != 0) {
            // pins the lowest invalid id, or this id when none is invalid
            SnapshotIdSet invalidSet = getInvalid();
            int pinned = id;
            int[] overflow = invalidSet.overflow;
            // When built by add, overflow holds the ids below offset in ascending order, so
            // element 0 is the lowest and wins over the bit words.
            if (overflow != null) {
                pinned = overflow[0];
            } else {
                long lowBits = invalidSet.lowBits;
                int offset = invalidSet.offset;
                if (lowBits != 0L) {
                    // Example: offset 64 and a lowBits with only bit 2 set pin 66.
                    pinned = Bits.lowestBit(lowBits) + offset;
                } else {
                    long highBits = invalidSet.highBits;
                    if (highBits != 0L) {
                        // Bit positions in the high word start 64 above offset.
                        offset += 64;
                        pinned = Bits.lowestBit(highBits) + offset;
                    }
                }
            }
            synchronized (SnapshotKt.lock) {
                SnapshotKt.snapshotIdPool.add(pinned);
            }
        }
        this.observer = null;
    }

    public int getId() {
        return this.id;
    }

    public SnapshotIdSet getInvalid() {
        return this.invalid;
    }
}
