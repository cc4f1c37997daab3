package shared;

/** The session's default font, by its standard PDF name. */
public class SharedState {
    public final String font;

    public SharedState(String font) {
        this.font = font;
    }
}
