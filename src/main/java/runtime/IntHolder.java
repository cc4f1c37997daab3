/*
 * Mutable box for an int, so several callers can share one value.
 */
package runtime;

/**
 * Holds an int.
 */
public final class IntHolder {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
