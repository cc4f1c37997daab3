/*
 * Stores property values in a HashMap keyed by boxed int, where a key's presence alone counts as
 * set. getDefault supplies a zero Measure for keys 43 to 50 and null for all others. setMargins
 * and setAlignRight write fixed keys through setProperty, so overrides of that method apply to
 * them too.
 */
package render;

import props.Alignment;
import props.Measure;

import java.util.HashMap;

public abstract class PropertyStore implements PropertyMap {
    public final HashMap properties = new HashMap();

    // Implementation of PropertyMap

    @Override
    public boolean hasProperty(int key) {
        return isSet(key);
    }

    @Override
    public Object getDefault(int key) {
        switch (key) {
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                return Measure.of(0.0F);
            default:
                return null;
        }
    }

    @Override
    public void setProperty(int key, Object value) {
        // Storing null keeps the key present, so isSet and hasProperty still report it as set.
        properties.put(key, value);
    }

    @Override
    public void removeProperty(int key) {
        properties.remove(key);
    }

    public boolean isSet(int key) {
        return properties.containsKey(key);
    }

    public final void setMargins(float top, float bottom) {
        setProperty(52, 2);
        Float zero = 0.0F;
        setProperty(34, zero);
        setProperty(54, bottom);
        setProperty(73, top);
        setProperty(14, zero);
    }

    public final void setAlignRight() {
        setProperty(28, Alignment.RIGHT);
    }
}
