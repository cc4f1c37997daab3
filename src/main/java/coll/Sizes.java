package coll;

import java.util.Collection;

/**
 * Capacity hint for a list built from an Iterable.
 */
public final class Sizes {
    private Sizes() {
    }

    /** The size of a Collection, otherwise 10. */
    public static int sizeOf(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
