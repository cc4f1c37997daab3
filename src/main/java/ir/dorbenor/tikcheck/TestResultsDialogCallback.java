package ir.dorbenor.tikcheck;

import O2.f_2;

import retrofit2.Response;

/**
 * Export callbacks bound to a single dialog owner. accept reports errors, apply fetches the
 * exported file, and run resets the export state.
 */
public final class TestResultsDialogCallback implements O2.n, O2.a_2, f_2 {

    public final GetTestResultsDialogFragment$3 owner;

    public TestResultsDialogCallback(GetTestResultsDialogFragment$3 owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object throwable) {
        GetTestResultsDialogFragment$3.handleExportError(owner, (Throwable) throwable);
    }

    @Override
    public Object apply(Object resultResponse) {
        return GetTestResultsDialogFragment$3.fetchExportedFile(owner, (Response) resultResponse);
    }

    @Override
    public void run() {
        GetTestResultsDialogFragment$3.resetExportState(owner);
    }
}
