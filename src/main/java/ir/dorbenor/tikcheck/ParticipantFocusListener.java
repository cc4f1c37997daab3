/*
 * Forwards focus changes to AddNewParticipant's grade or category handler by mode, along with the
 * stored instance and a second View fixed at construction.
 */
package ir.dorbenor.tikcheck;

import android.view.View;

public final class ParticipantFocusListener implements View.OnFocusChangeListener {

    public final int mode;
    public final AddNewParticipant addParticipant;
    public final View focusView;

    public ParticipantFocusListener(AddNewParticipant addParticipant, View focusView, int mode) {
        this.mode = mode;
        this.addParticipant = addParticipant;
        this.focusView = focusView;
    }


    @Override
    public void onFocusChange(View view, boolean focused) {
        // Only mode 0 routes to the grade handler.
        switch (mode) {
            case 0 -> AddNewParticipant.onGradeFocusChange(addParticipant, focusView, view, focused);
            default -> AddNewParticipant.onCategoryFocusChange(addParticipant, focusView, view, focused);
        }
    }
}
