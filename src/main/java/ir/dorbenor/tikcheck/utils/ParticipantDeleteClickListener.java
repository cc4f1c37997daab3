/*
 * Handles the yes button of the participant delete dialog: a click shows a spinner, sends the
 * delete call on the io scheduler and moves results to the main thread. Each response goes through
 * ParticipantsCallback into handleDeleteResponse, which removes the row on success or throws
 * ApiException. Errors reach onDeleteError, which restores the row and shows a toast. When the
 * request ends either way, a DeferredAction runs resetYesButtonState, which disposes the stored
 * observer and dismisses the dialog. The observer is stored on the shared
 * ParticipantsRecyclerViewTouchHelper so that this cleanup can find it.
 */
package ir.dorbenor.tikcheck.utils;

import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.exceptions.Exceptions;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AlertDialog;

import ir.dorbenor.tikcheck.Utility;
import ir.dorbenor.tikcheck.model.API_GeneralModel;
import ir.dorbenor.tikcheck.model.ParticipantModel;

import retrofit2.Response;

class ParticipantDeleteClickListener implements View.OnClickListener {
    final Button yesButton;
    final ProgressBar yesProgressBar;
    final ParticipantModel participantToDelete;
    /**
     * Adapter position captured at swipe time; it is used both to delete the row and to refresh
     * it.
     */
    final int position;
    final AlertDialog alertDialog;
    /**
     * Owner of the adapter, the API service and the shared disposable, all reached through its
     * static accessors.
     */
    final ParticipantsRecyclerViewTouchHelper helper;

    public ParticipantDeleteClickListener(ParticipantsRecyclerViewTouchHelper helper, Button button, ProgressBar progressBar, ParticipantModel participantToDelete, int position, AlertDialog alertDialog) {
        this.helper = helper;
        this.yesButton = button;
        this.yesProgressBar = progressBar;
        this.participantToDelete = participantToDelete;
        this.position = position;
        this.alertDialog = alertDialog;
    }

    /**
     * Static bridges like this one let ParticipantsCallback, DeferredAction and
     * GeneralModelConsumer reach this class's private handlers.
     */
    public static SingleSource processDeleteResponse(ParticipantDeleteClickListener listener, int position, Response<API_GeneralModel> response) throws ApiException {
        return listener.handleDeleteResponse(position, response);
    }

    public static void dispatchDeleteSuccess(API_GeneralModel generalModel) {
        onDeleteSuccess(generalModel);
    }

    public static void resetYesButton(ParticipantDeleteClickListener listener, Button button, ProgressBar progressBar, AlertDialog _alertDialog) {
        listener.resetYesButtonState(button, progressBar, _alertDialog);
    }

    public static void dispatchDeleteError(ParticipantDeleteClickListener listener, int position, Throwable throwable) {
        listener.onDeleteError(position, throwable);
    }

    @Override
    public void onClick(View view) {
        // Disabling clicks while the request runs keeps a second tap from sending a duplicate
        // delete.
        yesButton.setClickable(false);
        yesButton.setText("");
        yesProgressBar.setVisibility(View.VISIBLE);

        ParticipantsRecyclerViewTouchHelper touchHelper = helper;
        Single<Response<API_GeneralModel>> deleteRequest = ParticipantsRecyclerViewTouchHelper.getApiService(touchHelper)
                .deleteParticipant(
                        Utility.authToken,
                        participantToDelete.getId()
                );
        // Used by flatMap below: its apply hands each response to handleDeleteResponse, and an
        // ApiException thrown there becomes an error of the chain.
        ParticipantsCallback responseHandler = new ParticipantsCallback(this, position);
        Single handledRequest = deleteRequest.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(responseHandler);
        Scheduler resultScheduler = AndroidSchedulers.mainThread();
        DeferredAction finallyAction = new DeferredAction(this, yesButton, yesProgressBar, alertDialog, 0);
        GeneralModelConsumer successConsumer = new GeneralModelConsumer(0);
        // A second callback instance serves as the error consumer, reporting failures through
        // onDeleteError.
        ParticipantsCallback errorConsumer = new ParticipantsCallback(this, position);
        ConsumerSingleObserver observer = new ConsumerSingleObserver(successConsumer, errorConsumer);
        // failures while subscribing are rethrown as NullPointerException
        try {
            // doFinally runs the DeferredAction after success, error or disposal, so the button
            // and dialog are reset in every outcome.
            Single finallySingle = handledRequest.observeOn(resultScheduler).doFinally(finallyAction);
            try {
                finallySingle.subscribe(observer);
            } catch (NullPointerException e) {
                throw e;
            } catch (Throwable e) {
                // throwIfFatal lets fatal VM errors propagate unwrapped before anything else is
                // wrapped.
                Exceptions.throwIfFatal(e);
                NullPointerException subscribeError = new NullPointerException("subscribeActual failed");
                subscribeError.initCause(e);
                throw subscribeError;
            }
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            Exceptions.throwIfFatal(e);
            NullPointerException subscribeError = new NullPointerException("subscribeActual failed");
            subscribeError.initCause(e);
            throw subscribeError;
        }
        // The observer also serves as the Disposable that resetYesButtonState disposes later.
        ParticipantsRecyclerViewTouchHelper.setDisposable(touchHelper, observer);
    }

    private SingleSource handleDeleteResponse(int position, Response<API_GeneralModel> response) throws ApiException {
        // An HTTP failure becomes an ApiException carrying the HTTP code and message; for example,
        // a 404 response gives statusCode 404.
        if (!response.isSuccessful()) {
            throw new ApiException(response.code(), response.message());
        }

        API_GeneralModel generalModel = response.body();
        // Only a body whose status is 100 counts as success, and the row is removed from the
        // adapter before the model is passed on.
        if (generalModel != null && generalModel.getStatus() == 100) {
            ParticipantsRecyclerViewTouchHelper.getAdapter(helper).deleteParticipant(position);
            return Single.just(generalModel);
        } else {
            // Otherwise the body's own status and message become the error, while a missing body
            // yields status 0 and a fixed message.
            if (generalModel != null) {
                throw new ApiException(generalModel.getStatus(), generalModel.getMessage());
            } else {
                throw new ApiException(0, "خطا در ارتباط با سرور!");
            }
        }
    }

    private void resetYesButtonState(Button button, ProgressBar progressBar, AlertDialog _alertDialog) {
        // The null check allows for the case where no observer has been stored yet.
        if (ParticipantsRecyclerViewTouchHelper.getDisposable(helper) != null && !ParticipantsRecyclerViewTouchHelper.getDisposable(helper).isDisposed())
            ParticipantsRecyclerViewTouchHelper.getDisposable(helper).dispose();
        button.setClickable(true);
        button.setText("بله");
        progressBar.setVisibility(View.GONE);
        // Dismissing runs after both success and failure, so the dialog closes whichever way the
        // request ends.
        _alertDialog.dismiss();
    }

    private static void onDeleteSuccess(API_GeneralModel generalModel) {
        // Handle success, no extra action needed in this case
    }

    private void onDeleteError(int position, @NonNull Throwable throwable) {
        // Refreshing the position redraws the swiped row back in place, since the delete did not
        // complete.
        ParticipantsRecyclerViewTouchHelper.getAdapter(helper).notifyItemChanged(position);
        int statusCode = -1;
        String errorMessage = "";

        // ApiException supplies both code and message; any other Throwable keeps statusCode -1 and
        // uses its own message.
        if (throwable instanceof ApiException) {
            statusCode = ((ApiException) throwable).getStatusCode();
            errorMessage = ((ApiException) throwable).getErrorMessage();
        } else {
            errorMessage = throwable.getMessage();
        }

        // The toast text is the message followed by the code in parentheses; for example, status
        // 404 with message Not Found shows "Not Found (404)".
        Toast.makeText(
                ParticipantsRecyclerViewTouchHelper.getAdapter(helper).getContext(),
                errorMessage + " (" + statusCode + ")",
                Toast.LENGTH_LONG
        ).show();
    }
}
