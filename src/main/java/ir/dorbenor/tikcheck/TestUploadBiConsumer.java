package ir.dorbenor.tikcheck;

import java.util.function.BiConsumer;

// Passes a question number and its marks to one of TestUploadActivity's builders, selected by index.
public final class TestUploadBiConsumer implements BiConsumer {
    public final int index;
    public final StringBuilder builder;

    public TestUploadBiConsumer(StringBuilder builder, int index) {
        this.index = index;
        this.builder = builder;
    }

    /**
     * Any index other than 0 uses appendAnswerDigit200. left must be an Integer and right an
     * int[], or the cast throws ClassCastException.
     */
    @Override
    public void accept(Object left, Object right) {
        if (this.index == 0) {
            TestUploadActivity.appendAnswerDigit60(this.builder, (Integer)left, (int[])right);
        } else {
            TestUploadActivity.appendAnswerDigit200(this.builder, (Integer)left, (int[])right);
        }
    }
}
