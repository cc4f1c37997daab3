package ir.dorbenor.tikcheck.utils;

import L2.B_2;
import L2.y_2;
import L2.z_2;

import Z2.b_2;
import Z2.c_2;
import Z2.d_2;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import f.h;

import ir.dorbenor.tikcheck.Utility;
import ir.dorbenor.tikcheck.model.API_GeneralModel;
import ir.dorbenor.tikcheck.model.ParticipantModel;

import retrofit2.Response;

/**
 * Handles Yes in the participant delete dialog. It sends the delete request, removes the row only
 * when the server reports status 100, and shows a toast for any failure.
 */
class ParticipantDeleteClickListener implements View.OnClickListener {
    final Button yesButton;
    final ProgressBar yesProgressBar;
    final ParticipantModel participantToDelete;
    final int position;
    final h alertDialog;
    final ParticipantsRecyclerViewTouchHelper helper;

    public ParticipantDeleteClickListener(ParticipantsRecyclerViewTouchHelper helper, Button button, ProgressBar progressBar, ParticipantModel participantToDelete, int position, h alertDialog) {
        this.helper = helper;
        this.yesButton = button;
        this.yesProgressBar = progressBar;
        this.participantToDelete = participantToDelete;
        this.position = position;
        this.alertDialog = alertDialog;
    }

    /**
     * Static bridges so ParticipantsCallback, DeferredAction and GeneralModelConsumer can reach
     * the private handlers.
     */
    public static B_2 processDeleteResponse(ParticipantDeleteClickListener listener, int position, Response<API_GeneralModel> response) throws ApiException {
        return listener.handleDeleteResponse(position, response);
    }

    public static void dispatchDeleteSuccess(API_GeneralModel generalModel) {
        onDeleteSuccess(generalModel);
    }

    public static void resetYesButton(ParticipantDeleteClickListener listener, Button button, ProgressBar progressBar, h _alertDialog) {
        listener.resetYesButtonState(button, progressBar, _alertDialog);
    }

    public static void dispatchDeleteError(ParticipantDeleteClickListener listener, int position, Throwable throwable) {
        listener.onDeleteError(position, throwable);
    }

    @Override
    public void onClick(View view) {
        // The button is disabled and the spinner shown so further taps cannot send a second
        // request while one is pending.
        yesButton.setClickable(false);
        yesButton.setText("");
        yesProgressBar.setVisibility(View.VISIBLE);

        ParticipantsRecyclerViewTouchHelper touchHelper = helper;
        z_2<Response<API_GeneralModel>> deleteRequest = ParticipantsRecyclerViewTouchHelper.getApiService(touchHelper)
                .deleteParticipant(
                        Utility.authToken,
                        participantToDelete.getId()
                );
        ParticipantsCallback responseHandler = new ParticipantsCallback(this, position);
        // responseHandler.apply turns the HTTP response into a result, or throws an ApiException
        // from handleDeleteResponse.
        z_2 handledRequest = new b_2(deleteRequest, responseHandler, 0).d(i3.e_2.b);
        y_2 resultScheduler = K2.b_2.a();
        // Runs after the request ends, whether it succeeds or fails. It re-enables Yes and closes
        // the dialog, and kind 0 selects the participant branch.
        DeferredAction finallyAction = new DeferredAction(this, yesButton, yesProgressBar, alertDialog, 0);
        GeneralModelConsumer successConsumer = new GeneralModelConsumer(0);
        ParticipantsCallback errorConsumer = new ParticipantsCallback(this, position);
        // The success consumer does nothing. The error consumer routes to onDeleteError with the
        // same position.
        T2.f_2 observer = new T2.f_2(successConsumer, 0, errorConsumer);
        // failures while subscribing are rethrown as NullPointerException
        try {
            Z2.a_2 finallyObserver = new Z2.a_2(observer, finallyAction);
            try {
                handledRequest.b(new d_2(finallyObserver, resultScheduler));
            } catch (NullPointerException e) {
                throw e;
            } catch (Throwable e) {
                S1.d_2.Z(e);
                NullPointerException subscribeError = new NullPointerException("subscribeActual failed");
                subscribeError.initCause(e);
                throw subscribeError;
            }
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            S1.d_2.Z(e);
            NullPointerException subscribeError = new NullPointerException("subscribeActual failed");
            subscribeError.initCause(e);
            throw subscribeError;
        }
        // The observer is stored only after subscribing, so resetYesButtonState can dispose it.
        ParticipantsRecyclerViewTouchHelper.setDisposable(touchHelper, observer);
    }

    /**
     * A response that is not 2xx throws with the HTTP code. A body status of 100 deletes the row
     * at position. Any other status throws with that status, and a missing body throws with code
     * 0.
     */
    private B_2 handleDeleteResponse(int position, Response<API_GeneralModel> response) throws ApiException {
        if (!response.isSuccessful()) {
            throw new ApiException(response.code(), response.message());
        }

        API_GeneralModel generalModel = response.body();
        if (generalModel != null && generalModel.getStatus() == 100) {
            // The row is removed here, before the result reaches the success consumer.
            ParticipantsRecyclerViewTouchHelper.getAdapter(helper).deleteParticipant(position);
            return new c_2(1, generalModel);
        } else {
            if (generalModel != null) {
                throw new ApiException(generalModel.getStatus(), generalModel.getMessage());
            } else {
                throw new ApiException(0, "خطا در ارتباط با سرور!");
            }
        }
    }

    private void resetYesButtonState(Button button, ProgressBar progressBar, h _alertDialog) {
        // Disposes only when an observer exists and is still active.
        if (ParticipantsRecyclerViewTouchHelper.getDisposable(helper) != null && !ParticipantsRecyclerViewTouchHelper.getDisposable(helper).isDisposed())
            ParticipantsRecyclerViewTouchHelper.getDisposable(helper).dispose();
        button.setClickable(true);
        button.setText("بله");
        progressBar.setVisibility(View.GONE);
        _alertDialog.dismiss();
    }

    private static void onDeleteSuccess(API_GeneralModel generalModel) {
        // Handle success, no extra action needed in this case
    }

    private void onDeleteError(int position, @NonNull Throwable throwable) {
        // The row is rebound first so it returns to place whatever the error is.
        ParticipantsRecyclerViewTouchHelper.getAdapter(helper).notifyItemChanged(position);
        // statusCode stays -1 for errors that are not ApiException. For example, ApiException(404,
        // "Not Found") shows "Not Found (404)", while a null message shows "null (-1)".
        int statusCode = -1;
        String errorMessage = "";

        if (throwable instanceof ApiException) {
            statusCode = ((ApiException) throwable).getStatusCode();
            errorMessage = ((ApiException) throwable).getErrorMessage();
        } else {
            errorMessage = throwable.getMessage();
        }

        Toast.makeText(
                ParticipantsRecyclerViewTouchHelper.getAdapter(helper).getContext(),
                errorMessage + " (" + statusCode + ")",
                Toast.LENGTH_LONG
        ).show();
    }
}
