/*
 * Wires GetTestResultsActivity into an RxJava chain. apply parses the corrected-tests Response,
 * accept either fills the list or shows an error depending on mode, and run hides the progress
 * indicator. The stored activity is passed into each handler.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Function;

import ir.dorbenor.tikcheck.model.API_AvailableTestsModel;
import ir.dorbenor.tikcheck.utils.ApiException;

import retrofit2.Response;

public final class GetTestResultsCallback implements Function, Action, Consumer {

    public final int mode;
    public final GetTestResultsActivity activity;

    public GetTestResultsCallback(GetTestResultsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void accept(Object throwable) {
        // Mode 2 treats the argument as a successful API_AvailableTestsModel despite the parameter
        // name; other modes expect a Throwable.
        switch (mode) {
            case 2 -> GetTestResultsActivity.populateTests(activity,
                    (API_AvailableTestsModel) throwable);
            default -> GetTestResultsActivity.showLoadError(activity, (Throwable) throwable);
        }
    }

    @Override
    public Object apply(Object response) throws ApiException {
        return GetTestResultsActivity.parseCorrectedTests(activity,
                (Response) response);
    }

    @Override
    public void run() {
        GetTestResultsActivity.hideProgress(activity);
    }
}
