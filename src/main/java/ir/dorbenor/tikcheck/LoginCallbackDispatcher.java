/*
 * Serves as both an RxJava Function and Consumer for LoginActivityHandler, picking the handler
 * step by the index given at construction. Through apply, the index maps a retrofit Response
 * through one of five response steps. Through accept, index 5 takes the loaded contacts and every
 * other index treats the value as a request error.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Consumer;

// Forwards Rx callbacks to the LoginActivityHandler step selected by index.
public final class LoginCallbackDispatcher implements io.reactivex.rxjava3.functions.Function,Consumer{
    public final int index;
    public final LoginActivityHandler owner;
    @Override
    public void accept(Object p1) {
        switch(index){
            // Only index 5 receives contacts; an instance built for a response step and used as a
            // Consumer sends its value to onRequestError, cast to Throwable.
            case 5:{LoginActivityHandler.onContactsLoaded(this.owner, (ir.dorbenor.tikcheck.model.API_GetContactsModel)p1); return;}
            default: { LoginActivityHandler.onRequestError(this.owner, (java.lang.Throwable)p1); return;}
        }
    }

    @Override
    public java.lang.Object apply(java.lang.Object p1) throws Throwable {
        switch(index){
            case 0:return LoginActivityHandler.handleFirstResponse(this.owner, (retrofit2.Response)p1);
            case 1:return LoginActivityHandler.handleSecondResponse(this.owner, (retrofit2.Response)p1);
            case 2:return LoginActivityHandler.handleThirdResponse(this.owner, (retrofit2.Response)p1);
            case 3:return LoginActivityHandler.handleFourthResponse(this.owner, (retrofit2.Response)p1);
            // Index 4 and every unmatched index, including 5, use the fifth step.
            default: return LoginActivityHandler.handleFifthResponse(this.owner, (retrofit2.Response)p1);
        }
    }


    public LoginCallbackDispatcher(LoginActivityHandler owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
