/*
 * Bridges RxJava and ParticipantDeleteClickListener for one row. apply, used as the flatMap
 * function, sends the Retrofit response to processDeleteResponse; accept, used as the error
 * consumer, sends the Throwable to dispatchDeleteError. Both pass the stored owner and position.
 */
package ir.dorbenor.tikcheck.utils;

import io.reactivex.rxjava3.functions.Function;

import ir.dorbenor.tikcheck.model.API_GeneralModel;

import retrofit2.Response;

public final class ParticipantsCallback implements Function, io.reactivex.rxjava3.functions.Consumer {
    public final int position;
    public final ParticipantDeleteClickListener owner;

    public ParticipantsCallback(ParticipantDeleteClickListener owner, int position) {
        this.owner = owner;
        this.position = position;
    }


    @Override
    public void accept(Object o) {
        Throwable throwable = (Throwable) o;
        ParticipantDeleteClickListener.dispatchDeleteError(owner, position, throwable);
    }

    @Override
    public Object apply(Object o) throws Exception {
        return ParticipantDeleteClickListener.processDeleteResponse(owner, position, (Response<API_GeneralModel>) o);
    }
}
