package ir.dorbenor.tikcheck;

// Runs one of TestUploadActivity's steps that take the activity and a builder, selected by index.
public final class TestUploadStepRunnable implements Runnable {
    public final int index;
    public final TestUploadActivity activity;
    public final StringBuilder builder;

    public TestUploadStepRunnable(TestUploadActivity activity, StringBuilder builder, int index) {
        this.index = index;
        this.activity = activity;
        this.builder = builder;
    }

    /**
     * A non-zero index runs showOptionProgress200. The builder is passed by reference, so the step
     * sees its contents at run time.
     */
    @Override
    public void run() {
        if (this.index == 0) {
            TestUploadActivity.showOptionProgress60(this.activity, this.builder);
        } else {
            TestUploadActivity.showOptionProgress200(this.activity, this.builder);
        }
    }
}
