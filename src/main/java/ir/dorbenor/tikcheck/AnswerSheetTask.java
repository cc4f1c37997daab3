/*
 * Runnable that, by mode, calls one of four AnswerSheetDialogFragment start and finish hooks for
 * the 60 and 200 sheets or updates a TestUploadActivity ProgressBar, casting the untyped target to
 * match.
 */
package ir.dorbenor.tikcheck;

import android.widget.ProgressBar;

public final class AnswerSheetTask implements Runnable {

    public final int mode;
    public final Object target;

    public AnswerSheetTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        // Modes 0 to 3 need an AnswerSheetDialogFragment target and any other mode a ProgressBar;
        // a mismatch throws ClassCastException only when run.
        switch (mode) {
            case 0 -> AnswerSheetDialogFragment.onSheet60Started(
                    (AnswerSheetDialogFragment) target);
            case 1 -> AnswerSheetDialogFragment.onSheet60Finished(
                    (AnswerSheetDialogFragment) target);
            case 2 -> AnswerSheetDialogFragment.onSheet200Started(
                    (AnswerSheetDialogFragment) target);
            case 3 -> AnswerSheetDialogFragment.onSheet200Finished(
                    (AnswerSheetDialogFragment) target);
            default -> TestUploadActivity.updateProgressBar((ProgressBar) target);
        }
    }
}
