package ir.dorbenor.tikcheck;

import O2.f_2;

import retrofit2.Response;

/**
 * What owner holds depends on the role in use: accept needs a TestUploadActivity$2, and apply
 * needs a Response.
 */
public final class TestUploadCallback implements O2.n, f_2 {

    public final Object owner;

    public TestUploadCallback(Object owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object throwable) {
        TestUploadActivity$2.onUploadError((TestUploadActivity$2) owner, (Throwable) throwable);
    }

    @Override
    public Object apply(Object chunkResponse) {
        return GetTestResultsDialogFragment$3.toResponsePair((Response) owner,
                (Response) chunkResponse);
    }
}
