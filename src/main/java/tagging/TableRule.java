package tagging;

/** Tagging rule for tables and their header and footer. */
public class TableRule extends TagRule {
}
