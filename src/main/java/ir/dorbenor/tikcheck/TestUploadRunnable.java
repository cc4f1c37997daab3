/*
 * Wraps seven static progress steps of TestUploadActivity in one Runnable, choosing by the index
 * given at construction and passing the stored activity to the chosen step.
 */
package ir.dorbenor.tikcheck;

// Runs one of TestUploadActivity's static steps, selected by index.
public final class TestUploadRunnable implements Runnable {
    public final int index;
    public final TestUploadActivity activity;

    public TestUploadRunnable(TestUploadActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Indexes 0 to 2 select the 60 variants, 3 and 4 the 200 variants, and 5 the marker step.
        if (this.index == 0) {
            TestUploadActivity.showProcessingProgress60(this.activity);
            return;
        }
        if (this.index == 1) {
            TestUploadActivity.showTestDetectionProgress60(this.activity);
            return;
        }
        if (this.index == 2) {
            TestUploadActivity.showPreparingPreview60(this.activity);
            return;
        }
        if (this.index == 3) {
            TestUploadActivity.showProcessingProgress200(this.activity);
            return;
        }
        if (this.index == 4) {
            TestUploadActivity.showTestDetectionProgress200(this.activity);
            return;
        }
        if (this.index == 5) {
            TestUploadActivity.showMarkerDetectionProgress(this.activity);
            return;
        }
        // Reached for 6 and for any value outside 0 to 5, such as -1 or 9, all of which run the
        // 200 preview step.
        TestUploadActivity.showPreparingPreview200(this.activity);
    }
}
