/*
 * Cleanup action that restores a confirmation dialog's yes button, progress bar and dialog through
 * the owner's resetYesButton. The kind code picks the owner class: 0 means
 * ParticipantDeleteClickListener, and any other value means CategoriesRecyclerViewTouchHelper.
 * ParticipantDeleteClickListener passes one with kind 0 to doFinally.
 */
package ir.dorbenor.tikcheck.utils;

import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

public final class DeferredAction implements io.reactivex.rxjava3.functions.Action {
    public final Object target;
    public final Button button;
    public final ProgressBar progressBar;
    public final AlertDialog dialog;
    /**
     * Must agree with the runtime type of target, because run casts target according to this code
     * and a mismatch throws ClassCastException.
     */
    public final int kind;

    public DeferredAction(Object target, Button button, ProgressBar progressBar, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.target = target;
        this.button = button;
        this.progressBar = progressBar;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (this.kind){
            case 0:
                ParticipantDeleteClickListener.resetYesButton(
                        (ParticipantDeleteClickListener) this.target,
                        this.button,
                        this.progressBar,
                        this.dialog
                );
                break;
            default:
                CategoriesRecyclerViewTouchHelper.resetYesButton(
                        (CategoriesRecyclerViewTouchHelper) this.target,
                        this.button,
                        this.progressBar,
                        this.dialog
                );
        }
    }
}
