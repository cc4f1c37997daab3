package bits;

import java.util.Arrays;

/**
 * Bit and sorted-array helpers for snapshot.SnapshotIdSet and snapshot.Snapshot.
 */
public final class Bits {
    private Bits() {
    }

    /** Index of the lowest set bit. */
    public static int lowestBit(long bits) {
        return Long.numberOfTrailingZeros(bits);
    }

    /** Binary search of a sorted array: the index of value, or -(insertion point) - 1. */
    public static int search(int[] sorted, int value) {
        return Arrays.binarySearch(sorted, value);
    }
}
