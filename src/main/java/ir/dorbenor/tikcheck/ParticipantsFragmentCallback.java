/*
 * Gathers four RxJava and activity-result callback roles for ParticipantsFragment into one object
 * bound to that fragment. Only apply depends on the index; accept reports a Throwable as a request
 * error, run signals completion, and onActivityResult passes a picked file Uri to onPickFile.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

// Rx and activity-result callbacks for ParticipantsFragment, selected by index.
public final class ParticipantsFragmentCallback implements androidx.activity.result.ActivityResultCallback, Function, Action, Consumer {
    public final int index;
    public final ParticipantsFragment fragment;
    @Override
    public void accept(java.lang.Object p1) {
        ParticipantsFragment.onRequestError(this.fragment, (java.lang.Throwable)p1);
    }

    @Override
    public void onActivityResult(java.lang.Object p1) {
        this.fragment.onPickFile((android.net.Uri)p1);
    }

    @Override
    public java.lang.Object apply(java.lang.Object p1) throws Exception {
        switch(index){
            // Here only index 1 handles a Response and every other index, 0 included, parses a
            // String[] row, the reverse of ParticipantsFileCallback.
            case 1:return ParticipantsFragment.handleResponse(this.fragment, (retrofit2.Response)p1);
            default: return ParticipantsFragment.parseRow(this.fragment, (java.lang.String[])p1);
        }
    }

    @Override
    public void run() {
        ParticipantsFragment.onRequestComplete(this.fragment);
    }


    public ParticipantsFragmentCallback(ParticipantsFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}
