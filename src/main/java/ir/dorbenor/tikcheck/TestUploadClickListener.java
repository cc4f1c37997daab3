/*
 * One click listener class whose type number chooses which static TestUploadActivity method
 * receives the click and the clicked view, so one class can serve several buttons.
 */
package ir.dorbenor.tikcheck;

import android.view.View;

public final class TestUploadClickListener implements View.OnClickListener {

    /**
     * Values 0 to 3 choose a specific handler; any other value goes to hideAnswerPanel.
     */
    public final int type;
    public final TestUploadActivity activity;

    public TestUploadClickListener(TestUploadActivity testUploadActivity, int i) {
        this.type = i;
        this.activity = testUploadActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                TestUploadActivity.showSaveCsvDialog(this.activity, view);
                break;
            case 1:
                TestUploadActivity.startCameraScan(this.activity, view);
                break;
            case 2:
                TestUploadActivity.showSendConfirmation(this.activity, view);
                break;
            case 3:
                TestUploadActivity.onAssignParticipantClicked(this.activity, view);
                break;
            default:
                TestUploadActivity.hideAnswerPanel(this.activity, view);
                break;
        }
    }
}
