package snapshot;

import java.util.Iterator;
import java.util.NoSuchElementException;

import tasks.Task;

/**
 * Yields a SnapshotIdSet's ids lazily in ascending order: the overflow entries, then the bits of
 * lowBits (offset + i), then the bits of highBits (offset + 64 + i).
 */
final class IdSetSequence implements Task {
    private final SnapshotIdSet set;

    IdSetSequence(SnapshotIdSet set, Object completion) {
        this.set = set;
    }

    @Override
    public Iterator create(Object scope, Object completion) {
        final int[] overflow = set.overflow == null ? new int[0] : set.overflow;
        return new Iterator() {
            // an overflow index, then overflow.length plus a bit address 0..127
            private int position;

            @Override
            public boolean hasNext() {
                while (position >= overflow.length && position - overflow.length < 128) {
                    int address = position - overflow.length;
                    long word = address < 64 ? set.lowBits : set.highBits;
                    if ((word >>> (address % 64) & 1L) != 0L) {
                        return true;
                    }
                    position++;
                }
                return position < overflow.length;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int current = position++;
                return current < overflow.length ? overflow[current] : set.offset + current - overflow.length;
            }
        };
    }
}
