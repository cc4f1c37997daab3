/*
 * Contract for a function taking two Object arguments and returning an Object.
 */
package func;

import functions.FunctionMarker;

public interface BinaryFunction extends FunctionMarker {
    Object apply(Object t, Object u);
}
