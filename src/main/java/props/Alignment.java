package props;

/** Horizontal alignment. */
public enum Alignment {
    RIGHT
}
