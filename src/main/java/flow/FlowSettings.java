package flow;

/** Text flow settings: a mode and whether it applies. */
public class FlowSettings {
    public final int mode;
    public final boolean enabled;

    public FlowSettings(int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }
}
