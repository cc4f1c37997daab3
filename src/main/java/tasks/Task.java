package tasks;

import java.util.Iterator;

/**
 * Makes the stepper a seq.SequenceIterator runs.
 */
public interface Task {
    Iterator create(Object scope, Object completion);
}
