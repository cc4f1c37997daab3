/*
 * Acts as both an RxJava Action and a Consumer for loading tests in TestsActivity. run calls
 * onLoadFinished whatever the type.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import ir.dorbenor.tikcheck.model.API_AvailableTestsModel;

public final class TestsLoadCallback implements Action, Consumer {

    public final int type;
    public final TestsActivity activity;

    public TestsLoadCallback(TestsActivity testsActivity, int i) {
        this.type = i;
        this.activity = testsActivity;
    }

    @Override
    public void accept(Object obj) {
        switch (type) {
            case 1:
                TestsActivity.populateTests(this.activity, (API_AvailableTestsModel) obj);
                break;
            default:
                TestsActivity.showLoadError(this.activity, (Throwable) obj);
                break;
        }
    }

    @Override
    public void run() {
        TestsActivity.onLoadFinished(this.activity);
    }
}
