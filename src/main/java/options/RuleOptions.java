package options;

import java.util.HashSet;
import java.util.Set;

/** Options of a break rule. */
public class RuleOptions {
    public final Set entries = new HashSet();
}
