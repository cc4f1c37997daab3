package ir.dorbenor.tikcheck;

import android.widget.ProgressBar;

import retrofit2.Response;

/**
 * Type 0 expects an Integer progress value. Every other type casts its input to Response, so a
 * mismatched input throws ClassCastException.
 */
public final class TestUploadFunction implements O2.n {

    public final int type;
    public final TestUploadHandler handler;
    public final ProgressBar progressBar;

    public TestUploadFunction(TestUploadHandler handler, ProgressBar progressBar, int i) {
        this.type = i;
        this.handler = handler;
        this.progressBar = progressBar;
    }

    @Override
    public final Object apply(Object obj) {
        switch (type) {
            case 0:
                return TestUploadHandler.updateProgress(this.handler, this.progressBar, (Integer) obj);
            default:
                return TestUploadHandler.handleUploadResponse(this.handler, this.progressBar, (Response) obj);
        }
    }
}
