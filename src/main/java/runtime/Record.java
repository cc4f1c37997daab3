package runtime;

/**
 * A state record, readable from the snapshot whose id is snapshotId.
 */
public class Record {
    public int snapshotId;
}
