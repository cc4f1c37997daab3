package threads;

/**
 * Thread ids (sorted keys) and their values.
 */
public final class ThreadIdMap {
    public final int size;
    public final long[] keys;
    public final Object[] values;

    public ThreadIdMap(int size, long[] keys, Object[] values) {
        this.size = size;
        this.keys = keys;
        this.values = values;
    }
}
