/*
 * Runnable that hands one stored object to TestUploadActivity: id 0 sends it as a Mat to
 * processFrameAsync, and any other id sends it as a Bitmap to showPreviewBitmap.
 */
package ir.dorbenor.tikcheck;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public final class UploadRunnable implements Runnable {
    public final int id;
    public final TestUploadActivity activity;
    public final Object runnable;

    public UploadRunnable(TestUploadActivity testUploadActivity, Object obj, int i) {
        this.id = i;
        this.activity = testUploadActivity;
        this.runnable = obj;
    }

    @Override
    public final void run() {
        // The cast throws ClassCastException if the object's type does not match its id.
        switch (this.id) {
            case 0:
                TestUploadActivity.processFrameAsync(this.activity, (Mat) this.runnable);
                return;
            default:
                TestUploadActivity.showPreviewBitmap(this.activity, (Bitmap) this.runnable);
                return;
        }
    }
}
