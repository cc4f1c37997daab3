package func;

import functions.FunctionMarker;

/**
 * Type of snapshot.Snapshot's observer, which is always null.
 */
public interface ObserverFunction extends FunctionMarker {
}
