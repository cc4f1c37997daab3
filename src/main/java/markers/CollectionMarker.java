package markers;

/**
 * Marks a read-only collection type.
 */
public interface CollectionMarker {
}
