/*
 * RxJava mapping function that combines the incoming Response with two values captured at
 * construction, whose types depend on mode.
 */
package ir.dorbenor.tikcheck;

import java.util.HashMap;

import retrofit2.Response;

public final class ResponseMapper implements io.reactivex.rxjava3.functions.Function {

    public final int mode;
    public final Object source;
    public final Object data;

    public ResponseMapper(Object source, int mode, Object data) {
        this.mode = mode;
        this.source = source;
        this.data = data;
    }

    @Override
    public Object apply(Object response) throws Throwable {
        // Mode 0 needs an AddNewParticipantCategory and a HashMap, mode 1 two earlier Responses
        // merged with this one, and any other mode an AddNewParticipant and a HashMap. A wrong
        // pairing fails with ClassCastException.
        return switch (mode) {
            case 0 -> AddNewParticipantCategory.handleEditResponse(
                    (AddNewParticipantCategory) source,
                    (HashMap) data,
                    (Response) response);
            case 1 -> GetTestResultsDialogFragment.toResponsePairFromThree(
                    (Response) source,
                    (Response) data,
                    (Response) response);
            default -> AddNewParticipant.parseEditResponse((AddNewParticipant) source,
                    (HashMap) data,
                    (Response) response);
        };
    }

}
