/*
 * Adapts AddNewParticipantCategory's static handlers to RxJava, so one instance can act as error
 * consumer, response mapper or completion action, with mode choosing the handler. The stored owner
 * is passed into every handler, and apply ignores mode.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import retrofit2.Response;

public final class AddCategoryCallback implements Action, Consumer, Function {

    public final int mode;
    public final AddNewParticipantCategory owner;

    public AddCategoryCallback(AddNewParticipantCategory owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void accept(Object throwable) {
        // Only mode 1 reports a failed add; mode 0 and any other value go to showErrorToast.
        switch (mode) {
            case 1 -> AddNewParticipantCategory.showAddCategoryError(owner, (Throwable) throwable);
            default -> AddNewParticipantCategory.showErrorToast(owner, (Throwable) throwable);
        }
    }

    @Override
    public Object apply(Object response) throws Exception {
        return AddNewParticipantCategory.handleAddResponse(owner, (Response) response);
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> AddNewParticipantCategory.finishSavingEdit(owner);
            default -> AddNewParticipantCategory.finishSavingCategory(owner);
        }
    }
}
