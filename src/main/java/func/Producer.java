/*
 * Contract for a function that takes nothing and returns an Object.
 */
package func;

import functions.FunctionMarker;

public interface Producer extends FunctionMarker {
    Object produce();
}
