package props;

/** A length in PDF points. */
public final class Measure {
    public final float value;

    private Measure(float value) {
        this.value = value;
    }

    public static Measure of(float value) {
        return new Measure(value);
    }
}
