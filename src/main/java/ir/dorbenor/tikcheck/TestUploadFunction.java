/*
 * One RxJava Function class whose type number chooses between two static TestUploadActivity steps.
 * Each step is given the activity, the progress bar and the input value.
 */
package ir.dorbenor.tikcheck;

import android.widget.ProgressBar;

import io.reactivex.rxjava3.functions.Function;

import retrofit2.Response;

public final class TestUploadFunction implements Function {

    public final int type;
    public final TestUploadActivity handler;
    public final ProgressBar progressBar;

    public TestUploadFunction(TestUploadActivity handler, ProgressBar progressBar, int i) {
        this.type = i;
        this.handler = handler;
        this.progressBar = progressBar;
    }

    @Override
    public final Object apply(Object obj) throws Throwable {
        switch (type) {
            case 0:
                // The input must be an Integer here and a Response in the default case; any other
                // input throws ClassCastException.
                return TestUploadActivity.buildSendRequest(this.handler, this.progressBar, (Integer) obj);
            default:
                return TestUploadActivity.handleUploadResponse(this.handler, this.progressBar, (Response) obj);
        }
    }
}
