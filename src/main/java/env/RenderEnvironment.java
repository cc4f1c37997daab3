package env;

/** The area of a page a render session lays out on, in PDF points. */
public class RenderEnvironment {
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public RenderEnvironment(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
