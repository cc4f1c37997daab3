package ir.dorbenor.tikcheck;

import O2.f_2;

import retrofit2.Response;

/**
 * In accept, mode 1 shows the add-category error and any other mode a general error toast. In run,
 * mode 0 finishes an edit and any other mode finishes saving a category.
 */
public final class AddCategoryCallback implements O2.a_2, f_2, O2.n {

    public final int mode;
    public final AddNewParticipantCategory$2 owner;

    public AddCategoryCallback(AddNewParticipantCategory$2 owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void accept(Object throwable) {
        switch (mode) {
            case 1 -> AddNewParticipantCategory$2.showAddCategoryError(owner, (Throwable) throwable);
            default -> AddNewParticipantCategory$2.showErrorToast(owner, (Throwable) throwable);
        }
    }

    @Override
    public Object apply(Object response) {
        return AddNewParticipantCategory$2.handleAddResponse(owner, (Response) response);
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> AddNewParticipantCategory$2.finishSavingEdit(owner);
            default -> AddNewParticipantCategory$2.finishSavingCategory(owner);
        }
    }
}
