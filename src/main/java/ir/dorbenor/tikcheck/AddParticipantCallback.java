/*
 * Routes RxJava error, mapping and completion callbacks to AddNewParticipant's static handlers,
 * passing the stored instance along. Mode picks the edit or add handler in accept and run, while
 * apply always parses an add response.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import retrofit2.Response;

public final class AddParticipantCallback implements Consumer, Function, Action {

    public final int mode;
    public final AddNewParticipant addParticipant;

    public AddParticipantCallback(AddNewParticipant addParticipant, int mode) {
        this.mode = mode;
        this.addParticipant = addParticipant;
    }

    @Override
    public void accept(Object throwable) {
        // Mode 0 selects the edit failure path; any other value selects the add failure path.
        switch (mode) {
            case 0 -> AddNewParticipant.onEditFailure(addParticipant, (Throwable) throwable);
            default -> AddNewParticipant.onAddFailure(addParticipant, (Throwable) throwable);
        }
    }

    @Override
    public Object apply(Object response) {
        return AddNewParticipant.parseAddResponse(addParticipant,
                (Response) response);
    }

    @Override
    public void run() {
        // Here only mode 2 selects onAddComplete; modes 0, 1 and any other value end in
        // onEditComplete.
        switch (mode) {
            case 2 -> AddNewParticipant.onAddComplete(addParticipant);
            default -> AddNewParticipant.onEditComplete(addParticipant);
        }
    }
}
