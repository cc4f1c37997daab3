/*
 * Success consumer for delete requests that routes the result model by kind: 0 goes to
 * ParticipantDeleteClickListener.dispatchDeleteSuccess, and any other value goes to
 * CategoriesRecyclerViewTouchHelper.dispatchDeleteSuccess.
 */
package ir.dorbenor.tikcheck.utils;

import ir.dorbenor.tikcheck.model.API_GeneralModel;

public final class GeneralModelConsumer implements io.reactivex.rxjava3.functions.Consumer {
    public final int kind;

    public GeneralModelConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object generalModel) {
        int kind = this.kind;
        // The cast assumes the stream ends with an API_GeneralModel, as the flatMap step in
        // ParticipantDeleteClickListener produces.
        API_GeneralModel model = (API_GeneralModel) generalModel;
        switch (kind) {
            case 0:
                ParticipantDeleteClickListener.dispatchDeleteSuccess(model);
                break;
            default:
                CategoriesRecyclerViewTouchHelper.dispatchDeleteSuccess(model);
        }
    }
}
