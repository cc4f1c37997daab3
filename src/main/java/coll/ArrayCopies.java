package coll;

/**
 * Array copy with the argument order snapshot.SnapshotIdSet uses.
 */
public final class ArrayCopies {
    private ArrayCopies() {
    }

    /** Copies src[start, end) into dest from destOffset. */
    public static void copyInto(int destOffset, int start, int end, int[] src, int[] dest) {
        System.arraycopy(src, start, dest, destOffset, end - start);
    }
}
