package functions;

/**
 * Marks a function type.
 */
public interface FunctionMarker {
}
