package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import retrofit2.Response;

/**
 * What owner holds depends on the role in use: accept needs a TestUploadActivity, and apply
 * needs a Response.
 */
public final class TestUploadCallback implements Function, Consumer {

    public final Object owner;

    public TestUploadCallback(Object owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object throwable) {
        TestUploadActivity.onUploadError((TestUploadActivity) owner, (Throwable) throwable);
    }

    @Override
    public Object apply(Object chunkResponse) {
        return GetTestResultsDialogFragment.toResponsePair((Response) owner,
                (Response) chunkResponse);
    }
}
