/*
 * Gathers four RxJava and activity-result callback roles for ParticipantsFileDialogFragment into
 * one object bound to that fragment. Only apply looks at the index: 0 parses a String[] row, and
 * any other value handles a retrofit Response. accept reports a Throwable as a request error, run
 * signals completion, and onActivityResult hands a picked file Uri to the fragment's onPickFile.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

// Rx and activity-result callbacks for ParticipantsFileDialogFragment, selected by index.
public final class ParticipantsFileCallback implements Function, Action, Consumer, androidx.activity.result.ActivityResultCallback {
    public final int index;
    public final ParticipantsFileDialogFragment fragment;
    @Override
    public void accept(java.lang.Object p1) {
        // Ignores the index, so an instance built for any index can act as the error consumer.
        ParticipantsFileDialogFragment.onRequestError(this.fragment, (java.lang.Throwable)p1);
    }

    @Override
    public void onActivityResult(java.lang.Object p1) {
        this.fragment.onPickFile((android.net.Uri)p1);
    }

    @Override
    public java.lang.Object apply(java.lang.Object p1) throws Exception {
        switch(index){
            case 0:return ParticipantsFileDialogFragment.parseRow(this.fragment, (java.lang.String[])p1);
            default: return ParticipantsFileDialogFragment.handleResponse(this.fragment, (retrofit2.Response)p1);
        }
    }

    @Override
    public void run() {
        ParticipantsFileDialogFragment.onRequestComplete(this.fragment);
    }


    public ParticipantsFileCallback(ParticipantsFileDialogFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}
