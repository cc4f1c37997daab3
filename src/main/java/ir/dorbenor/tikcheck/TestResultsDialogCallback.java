/*
 * Binds one GetTestResultsDialogFragment to three RxJava callbacks for an export request. apply
 * turns the result Response into the exported file, accept handles a failure, and run resets the
 * export state; none of them depends on a mode.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Function;

import ir.dorbenor.tikcheck.utils.ApiException;

import retrofit2.Response;

public final class TestResultsDialogCallback implements Function, Action, Consumer {

    public final GetTestResultsDialogFragment owner;

    public TestResultsDialogCallback(GetTestResultsDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object throwable) {
        GetTestResultsDialogFragment.handleExportError(owner, (Throwable) throwable);
    }

    @Override
    public Object apply(Object resultResponse) throws ApiException {
        return GetTestResultsDialogFragment.fetchExportedFile(owner, (Response) resultResponse);
    }

    @Override
    public void run() {
        GetTestResultsDialogFragment.resetExportState(owner);
    }
}
