package tagging;

import java.util.Set;

/** The table rule of files older than Version.LIMIT; handled holds the tables already treated. */
public class LegacyTableRule extends TagRule {
    public Set handled;
}
