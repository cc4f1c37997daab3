/*
 * Routes a view click to one of three static ParticipantsFileDialogFragment handlers by the index
 * set at construction, passing the bound fragment and the clicked view.
 */
package ir.dorbenor.tikcheck;

import android.view.View;

// Button clicks of ParticipantsFileDialogFragment, selected by index.
public final class ParticipantsFileClickListener implements View.OnClickListener{
    public final int index;
    public final ParticipantsFileDialogFragment fragment;
    @Override
    public void onClick(View p1) {
        switch(index){
            case 0:ParticipantsFileDialogFragment.onFirstButtonClick(this.fragment, p1); return;
            case 1:ParticipantsFileDialogFragment.onSecondButtonClick(this.fragment, p1); return;
            // Index 2 and every value other than 0 and 1 reach the third handler.
            default: ParticipantsFileDialogFragment.onThirdButtonClick(this.fragment, p1); return;
        }
    }


    public ParticipantsFileClickListener(ParticipantsFileDialogFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}
