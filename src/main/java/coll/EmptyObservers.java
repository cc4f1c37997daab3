package coll;

/**
 * The empty list of global observers held by snapshot.SnapshotKt.
 */
public final class EmptyObservers {
    public static final EmptyObservers INSTANCE = new EmptyObservers();

    private EmptyObservers() {
    }
}
