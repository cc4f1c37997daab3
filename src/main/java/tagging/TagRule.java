package tagging;

/** A rule applied to the tags of one role. */
public abstract class TagRule {
}
