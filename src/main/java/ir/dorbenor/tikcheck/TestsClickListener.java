/*
 * One click listener class whose type number sends the click either to returnToMain, for 0, or to
 * onAnswerSheetClick, for any other value.
 */
package ir.dorbenor.tikcheck;

import android.view.View;

public final class TestsClickListener implements View.OnClickListener {

    public final int type;
    public final TestsActivity activity;

    public TestsClickListener(TestsActivity testsActivity, int i) {
        this.type = i;
        this.activity = testsActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                TestsActivity.returnToMain(this.activity, view);
                break;
            default:
                TestsActivity.onAnswerSheetClick(this.activity, view);
                break;
        }
    }
}
