package seq;

import java.util.Iterator;

/**
 * Iterator that hands each step to nextStep.
 */
public class SequenceIterator implements Iterator {
    public Iterator nextStep;

    @Override
    public boolean hasNext() {
        return nextStep.hasNext();
    }

    @Override
    public Object next() {
        return nextStep.next();
    }
}
