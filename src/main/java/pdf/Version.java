package pdf;

/** PDF versions in order. */
public enum Version {
    PDF_1_0, PDF_1_1, PDF_1_2, PDF_1_3, PDF_1_4, PDF_1_5, PDF_1_6, PDF_1_7, PDF_2_0;

    /** Below this version tables get the legacy tagging rule as well. */
    public static final Version LIMIT = PDF_1_5;

    /** The version of a file's header number, e.g. 1.4f. */
    public static Version of(float number) {
        return number >= 2 ? PDF_2_0 : values()[Math.round(number * 10) - 10];
    }
}
