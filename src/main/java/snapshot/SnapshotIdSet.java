/*
 * Represents an immutable set of int ids. Ids from offset to offset + 63 are bits of lowBits, ids
 * from offset + 64 to offset + 127 are bits of highBits, and ids below offset sit in the sorted
 * overflow array. add never changes the receiver: it returns a new set, or this one when the id is
 * already present, sliding the 128-id window upward when an id lands above it. iterator and
 * toString walk the members through IdSetSequence.
 */
package snapshot;

import java.util.ArrayList;
import java.util.Iterator;

import bits.Bits;

import coll.ArrayCopies;
import coll.Sizes;

import markers.CollectionMarker;

import seq.SequenceIterator;

import tasks.Task;

public final class SnapshotIdSet implements Iterable, CollectionMarker {
    public final long highBits;
    public final long lowBits;
    public final int offset;
    public final int[] overflow;
    /**
     * Empty set: no bits, offset 0 and no overflow array.
     */
    public static final SnapshotIdSet EMPTY = new SnapshotIdSet(0L, 0L, 0, null);

    public SnapshotIdSet(long highBits, long lowBits, int lowerBound, int[] overflow) {
        this.highBits = highBits;
        this.lowBits = lowBits;
        this.offset = lowerBound;
        this.overflow = overflow;
    }

    /**
     * Picks the store from id - offset. Example with offset 64: 70 checks bit 6 of lowBits, 130
     * checks bit 2 of highBits, 10 searches overflow, and 200 is absent because it lies past the
     * window.
     */
    public final boolean contains(int id) {
        int address = id - this.offset;
        // A nonnegative Bits.search result counts as found; a null overflow means no ids lie below
        // offset.
        return address >= 0 && address < 64 ? (this.lowBits & (1L << address)) != 0L :
        address >= 64 && address < 128 ? (this.highBits & (1L << (address - 64))) != 0L :
        address > 0 ? false : (this.overflow != null && Bits.search(this.overflow, id) >= 0);
    }

    /**
     * Returns a set that also contains id, leaving this one unchanged.
     */
    public final SnapshotIdSet add(int id) {
        int offset = this.offset;
        int address = id - offset;
        long lowBits = this.lowBits;
        // Inside the low word: set the bit in a new set, or fall through to return this when it is
        // already set.
        if (address >= 0 && address < 64) {
            long mask = 1L << address;
            if ((lowBits & mask) == 0L) {
                return new SnapshotIdSet(this.highBits, lowBits | mask, offset, this.overflow);
            }
        } else {
            long highBits = this.highBits;
            // The same for the high word, at bit address - 64.
            if (address >= 64 && address < 128) {
                long mask = 1L << (address - 64);
                if ((highBits & mask) == 0L) {
                    return new SnapshotIdSet(mask | highBits, lowBits, offset, this.overflow);
                }
            } else {
                int[] overflow = this.overflow;
                int index = 0;
                // Past the window: rebuild with a higher offset, then add id to that new set.
                if (address >= 128) {
                    if (!contains(id)) {
                        // shifts the bit words up, moving bits that fall below the new offset into overflow
                        int newOffset = (id + 1) / 64 * 64;
                        int wordOffset = this.offset;
                        ArrayList list = null;
                        while (true) {
                            if (wordOffset >= newOffset) {
                                newOffset = wordOffset;
                                break;
                            }
                            // The list starts with the old overflow, so earlier ids stay ahead of
                            // the moved ones.
                            if (lowBits != 0L) {
                                if (list == null) {
                                    list = new ArrayList();
                                    if (overflow != null) {
                                        int length = overflow.length;
                                        for (int i = 0; i < length; i++) {
                                            list.add(Integer.valueOf(overflow[i]));
                                        }
                                    }
                                }
                                for (int bit = 0; bit < 64; bit++) {
                                    if ((1L << bit & lowBits) != 0L) {
                                        // Each set bit becomes the id bit + wordOffset.
                                        list.add(Integer.valueOf(bit + wordOffset));
                                    }
                                }
                            }
                            // Stops once no high word is left to shift down; the low word just
                            // moved is cleared.
                            if (highBits == 0L) {
                                lowBits = 0L;
                                break;
                            }
                            wordOffset += 64;
                            lowBits = highBits;
                            highBits = 0L;
                        }
                        if (list != null) {
                            overflow = new int[list.size()];
                            Iterator iterator = list.iterator();
                            while (iterator.hasNext()) {
                                overflow[index] = ((Number) iterator.next()).intValue();
                                index++;
                            }
                        }
                        // The recursive call puts id in the new window, or in overflow when it
                        // falls below newOffset.
                        return new SnapshotIdSet(highBits, lowBits, newOffset, overflow).add(id);
                    }
                } else {
                    // Below offset: a missing overflow array becomes one holding just id.
                    if (overflow == null) {
                        return new SnapshotIdSet(highBits, lowBits, offset, new int[]{id});
                    }
                    int position = Bits.search(overflow, id);
                    // A negative search result encodes the insertion point: -2 for 5 in [3, 9]
                    // gives insert 1 and the array [3, 5, 9]; a nonnegative one means id is
                    // already present.
                    if (position < 0) {
                        position++;
                        int insert = -position;
                        int length = overflow.length;
                        int[] grown = new int[length + 1];
                        // The two copies leave slot insert free for id.
                        ArrayCopies.copyInto(0, 0, insert, overflow, grown);
                        ArrayCopies.copyInto(insert + 1, insert, length, overflow, grown);
                        grown[insert] = id;
                        return new SnapshotIdSet(this.highBits, this.lowBits, this.offset, grown);
                    }
                }
            }
        }
        // Reached when id was already present, so the same instance comes back.
        return this;
    }


    /**
     * Yields members lazily through an IdSetSequence task stepped by a SequenceIterator.
     */
    @Override
    public final Iterator iterator() {
        Task task = new IdSetSequence(this, null);
        SequenceIterator iterator = new SequenceIterator();
        iterator.nextStep = task.create(iterator, iterator);
        return iterator;
    }

    /**
     * Prints the default Object text, then the members joined by a comma and space inside
     * brackets, such as [3, 5, 66]; an empty set gives [].
     */
    @Override
    public final String toString() {
        StringBuilder m = new StringBuilder().append(super.toString());
        m.append(" [");
        ArrayList destination = new ArrayList(Sizes.sizeOf(this));
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            // Each member is converted through its int value before joining.
            destination.add(String.valueOf(((Number) item).intValue()));
        }

        StringBuilder joined = new StringBuilder();
        joined.append("");
        int size = destination.size();
        int count = 0;
        for (int index = 0; index < size; index++) {
            Object item = destination.get(index);
            if (++count > 1) {
                joined.append(", ");
            }
            if (item == null || item instanceof CharSequence) {
                joined.append((CharSequence) item);
            } else if (item instanceof Character) {
                joined.append(((Character) item).charValue());
            } else {
                joined.append(String.valueOf(item));
            }
        }
        joined.append("");
        return m.append(joined.toString()).append(']').toString();
    }
}
