/*
 * Routes a view click to one of two static ParticipantsFragment handlers, passing the fragment
 * held since construction along with the clicked view.
 */
package ir.dorbenor.tikcheck;

import android.view.View;

// Button clicks of ParticipantsFragment, selected by index.
public final class ParticipantsClickListener implements View.OnClickListener{
    public final int index;
    public final ParticipantsFragment fragment;
    @Override
    public void onClick(View p1) {
        switch(index){
            case 0:ParticipantsFragment.onFirstButtonClick(this.fragment, p1); return;
            // Every index other than 0 reaches the second handler.
            default: ParticipantsFragment.onSecondButtonClick(this.fragment, p1); return;
        }
    }


    public ParticipantsClickListener(ParticipantsFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}
