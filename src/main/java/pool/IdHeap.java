package pool;

import java.util.Arrays;

/**
 * Min-heap of pinned snapshot ids. values are the heap slots, indices[slot] is the handle of a
 * slot, and handles[handle] is the slot of a handle in use or the next free handle. The owner
 * sets the three arrays, with handles laid out as a free list (handles[i] = i + 1).
 */
public final class IdHeap {
    public int[] values;
    public int[] indices;
    public int[] handles;
    private int size;
    private int firstFreeHandle;

    /** The int is a class id from the build and is not used. */
    public IdHeap(int classId) {
    }

    /** Adds value and returns its handle. */
    public int add(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
            indices = Arrays.copyOf(indices, size * 2);
        }
        if (firstFreeHandle == handles.length) {
            int capacity = handles.length;
            handles = Arrays.copyOf(handles, capacity * 2);
            for (int i = capacity; i < handles.length; i++) {
                handles[i] = i + 1;
            }
        }
        int handle = firstFreeHandle;
        firstFreeHandle = handles[handle];
        int slot = size++;
        values[slot] = value;
        indices[slot] = handle;
        handles[handle] = slot;
        while (slot > 0) {
            int parent = (slot - 1) / 2;
            if (values[parent] <= value) {
                break;
            }
            swap(parent, slot);
            slot = parent;
        }
        return handle;
    }

    private void swap(int a, int b) {
        int value = values[a];
        values[a] = values[b];
        values[b] = value;
        int handle = indices[a];
        indices[a] = indices[b];
        indices[b] = handle;
        handles[indices[a]] = a;
        handles[indices[b]] = b;
    }
}
