package runtime;

/**
 * A state record, readable from the snapshot whose id is snapshotId.
 */
public class Record {
    public int snapshotId;

    /** The next older record of the same state, or null. */
    public Record next;
}
