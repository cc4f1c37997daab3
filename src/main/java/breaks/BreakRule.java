package breaks;

/** A table break rule of a kind. */
public class BreakRule {
    public final int kind;

    public BreakRule(int kind) {
        this.kind = kind;
    }
}
