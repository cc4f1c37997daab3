package flush;

import core.LayoutScheduler;

/** Margin state of one flush of a scheduler (installed when margins collapse, property 89). */
public class FlushTask {
    public final LayoutScheduler scheduler;
    public final Object previous;

    public FlushTask(LayoutScheduler scheduler, Object previous) {
        this.scheduler = scheduler;
        this.previous = previous;
    }
}
