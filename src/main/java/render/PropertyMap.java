/*
 * Contract for storing, reading, defaulting and removing property values keyed by int.
 */
package render;

public interface PropertyMap {
    boolean hasProperty(int ky);

    Object getDefault(int key);

    void setProperty(int key, Object value);

    Object getProperty(int ky);

    void removeProperty(int ky);
}
