package ir.dorbenor.tikcheck;

import android.view.View;

// Click listener whose target and handler are selected by index.
public final class ClickDispatcher implements View.OnClickListener{
    public final int index;
    /**
     * Typed as Object because its real type depends on index. It must match the cast onClick makes
     * for that index.
     */
    public final java.lang.Object target;
    @Override
    public void onClick(View p1) {
        // Indexes 0 and 1 pick their fragment. Every other value expects an AlertDialog target.
        switch(index){
            case 0:ParticipantsCategoryFragment.handleClick((ir.dorbenor.tikcheck.ParticipantsCategoryFragment)this.target, p1); return;
            case 1:SupportDialogFragment.handleClick((ir.dorbenor.tikcheck.SupportDialogFragment)this.target, p1); return;
            default: TestUploadActivity.handleDialogClick((androidx.appcompat.app.AlertDialog)this.target, p1); return;
        }
    }


    public ClickDispatcher(int index, java.lang.Object target) {
        this.index = index;
        this.target = target;
    }
}
