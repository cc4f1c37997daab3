/*
 * Runs the sign-in sequence when the sign-in button is clicked: a login request, then five
 * dependent requests for categories, participants, a new participant code, messages and contacts,
 * each sent only after the previous reply has been checked. Every parse method accepts a reply
 * only when the HTTP call succeeded, the body is present and its status is 100. It then stores the
 * data in Utility's static fields and returns the next request; otherwise it throws ApiException,
 * which skips the remaining steps. The requests run on an io thread, and the outcome is delivered
 * on the main thread to showContacts or showLoginError.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import io.reactivex.rxjava3.schedulers.Schedulers;

import ir.dorbenor.tikcheck.model.API_GetCategoriesModel;
import ir.dorbenor.tikcheck.model.API_GetContactsModel;
import ir.dorbenor.tikcheck.model.API_GetMessagesModel;
import ir.dorbenor.tikcheck.model.API_GetNewParticipantCodeModel;
import ir.dorbenor.tikcheck.model.API_GetParticipantsModel;
import ir.dorbenor.tikcheck.model.API_LoginModel;
import ir.dorbenor.tikcheck.utils.ApiException;

import retrofit2.Response;

class LoginActivityHandler implements View.OnClickListener {
    /**
     * The login screen whose views, preferences and activity methods every step uses; set once in
     * the constructor.
     */
    final LoginActivity owner;
    public LoginActivityHandler(LoginActivity activity) {
        owner = activity;
    }
    @Override
    public void onClick(View v) {
        // The button stays unclickable until showContacts or showLoginError restores it, so a
        // second click cannot start a second chain while one is running.
        owner.signInButton.setClickable(false);
        owner.signInButton.setText("");
        owner.signInProgressBar.setVisibility(View.VISIBLE);
        // The status line is updated here and by the first three parse steps as the chain
        // advances.
        owner.currentStatusTextView.setText("\u062f\u0631 \u062d\u0627\u0644 \u0627\u062d\u0631\u0627\u0632 \u0647\u0648\u06cc\u062a ...");

        // This only builds the request; nothing is sent until the chain is subscribed at the end
        // of this method.
        Single<Response<API_LoginModel>> loginObservable = LoginActivity.getApiService(owner).login("YOUR_APP_SECRET", owner.passwordInput.getText().toString());

        // Each flatMap waits for the previous reply and lets its parse method turn it into the
        // next request; a thrown ApiException ends the chain with an error instead. The Singles
        // are raw, so each step casts the reply to the response type of the request the previous
        // step returned.
        Single onNextLoginObservable = loginObservable.flatMap(response -> parseLoginResponse(response));
        Single onNextCategoriesObservable = onNextLoginObservable.flatMap(response -> parseCategoriesResponse((Response<API_GetCategoriesModel>) response));
        Single onNextParticipantsObservable = onNextCategoriesObservable.flatMap(response -> parseParticipantsResponse((Response<API_GetParticipantsModel>) response));
        Single onNextNewParticipantCodeObservable = onNextParticipantsObservable.flatMap(response -> parseNewParticipantCodeResponse((Response<API_GetNewParticipantCodeModel>) response));
        Single onNextMessagesObservable = onNextNewParticipantCodeObservable.flatMap(response -> parseMessagesResponse((Response<API_GetMessagesModel>) response));
        // subscribeOn applies to the whole chain above, so the requests and every parse method run
        // on an io thread; this is why the parse steps post status text changes through
        // runOnUiThread.
        Single onNextContactsObservable = onNextMessagesObservable.flatMap(response -> parseContactsResponse((Response<API_GetContactsModel>) response)).subscribeOn(Schedulers.io());
        io.reactivex.rxjava3.core.Scheduler scheduler = io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread();
        // The first callback receives the contacts model that the last step emits. The second
        // receives an error from any step, including the ApiExceptions thrown by the parse
        // methods.
        ConsumerSingleObserver disposable = new ConsumerSingleObserver(
                body -> showContacts((API_GetContactsModel) body),
                e -> showLoginError((Throwable) e)
        );
        // results are delivered through an observer bound to the scheduler above
        try {
            // observeOn moves both callbacks to the main thread, where views may be changed. A
            // NullPointerException from subscribing passes through unchanged. throwIfFatal
            // rethrows fatal errors, and any other throwable is wrapped in a NullPointerException
            // with the original as its cause.
            onNextContactsObservable.observeOn(scheduler).subscribe(disposable);
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(e);
            NullPointerException npe = new NullPointerException("subscribeActual failed");
            npe.initCause(e);
            throw npe;
        }
        // Reached only if subscribing returned normally; the observer is also the chain's
        // Disposable, and it is stored on the activity.
        LoginActivity.setDisposable(owner, disposable);
    }
    /**
     * Failures map to ApiException in three ways: an HTTP error keeps the HTTP code and message, a
     * missing body gets code 0 and a fixed message, and a status other than 100 keeps the server's
     * status and message. For example, an HTTP 401 reply throws ApiException(401, message), and
     * the toast ends with "(401)".
     */
    private SingleSource parseLoginResponse(Response<API_LoginModel> response) throws ApiException {
        if(response.isSuccessful()) {
            API_LoginModel body = (API_LoginModel) response.body();
            if(body != null) {
                if(body.getStatus() == 100) {
                    // The token must be stored before the next request is built, because every
                    // later step reads it from Utility.authToken.
                    Utility.authToken = body.getToken();
                    Utility.schoolInfo = body.getSchool();
                    // When remember me is checked, the password field's text is saved under the
                    // key that logout in MainActivity removes.
                    if(owner.rememberMeCheckBox.isChecked()) {
                        SharedPreferences.Editor editor = owner.sharedPref.edit();
                        editor.putString("secret_pass", owner.passwordInput.getText().toString());
                        editor.apply();
                    }
                    // The chain runs on the io thread; the status text changes on the main thread.
                    owner.runOnUiThread(() -> {
                        owner.currentStatusTextView.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u062f\u0633\u062a\u0647\u200c\u0628\u0646\u062f\u06cc\u200c\u0647\u0627 ...");
                    });
                    // The returned Single becomes the next flatMap's source, and its reply reaches
                    // parseCategoriesResponse.
                    return LoginActivity.getApiService(owner).getCategories(Utility.authToken);
                }
                else {
                    throw new ApiException(body.getStatus(), body.getMessage());
                }
            }
            else {
                throw new ApiException(0, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631!");
            }
        }
        else {
            throw new ApiException(response.code(), response.message());
        }
    }
    /**
     * Uses the same checks and error mapping as parseLoginResponse. On success, the categories
     * replace Utility.categories, which ParticipantsCategoryFragment lists.
     */
    private SingleSource parseCategoriesResponse(Response<API_GetCategoriesModel> response) throws ApiException {
        if(response.isSuccessful()) {
            API_GetCategoriesModel body = (API_GetCategoriesModel) response.body();
            if(body != null) {
                if(body.getStatus() == 100) {
                    Utility.categories = body.getCategories();
                    owner.runOnUiThread(() -> {
                        owner.currentStatusTextView.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u062f\u0627\u0648\u0637\u0644\u0628\u06cc\u0646 ...");
                    });
                    return LoginActivity.getApiService(owner).getParticipants(Utility.authToken);
                }
                else {
                    throw new ApiException(body.getStatus(), body.getMessage());
                }
            }
            else {
                throw new ApiException(0, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631!");
            }
        }
        else {
            throw new ApiException(response.code(), response.message());
        }
    }
    private SingleSource parseParticipantsResponse(Response<API_GetParticipantsModel> response) throws ApiException {
        if(response.isSuccessful()) {
            API_GetParticipantsModel body = (API_GetParticipantsModel) response.body();
            if(body != null) {
                if(body.getStatus() == 100) {
                    Utility.participants = body.getParticipants();
                    owner.runOnUiThread(() -> {
                        owner.currentStatusTextView.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u067e\u06cc\u0627\u0645\u200c\u0647\u0627 ...");
                    });
                    // The reply to this request is checked by parseNewParticipantCodeResponse.
                    return LoginActivity.getApiService(owner).getNewParticipantCode(Utility.authToken);
                }
                else {
                    throw new ApiException(body.getStatus(), body.getMessage());
                }
            }
            else {
                throw new ApiException(0, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631!");
            }
        }
        else {
            throw new ApiException(response.code(), response.message());
        }
    }
    /**
     * Unlike the first three steps, this step and parseMessagesResponse leave the status text
     * unchanged.
     */
    private SingleSource parseNewParticipantCodeResponse(Response<API_GetNewParticipantCodeModel> response) throws ApiException {
        if(response.isSuccessful()) {
            API_GetNewParticipantCodeModel body = (API_GetNewParticipantCodeModel) response.body();
            if(body != null) {
                if(body.getStatus() == 100) {
                    Utility.newParticipantCode = body.getNewCode();
                    return LoginActivity.getApiService(owner).getMessages(Utility.authToken);
                }
                else {
                    throw new ApiException(body.getStatus(), body.getMessage());
                }
            }
            else {
                throw new ApiException(0, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631!");
            }
        }
        else {
            throw new ApiException(response.code(), response.message());
        }
    }
    private SingleSource parseMessagesResponse(Response<API_GetMessagesModel> response) throws ApiException {
        if(response.isSuccessful()) {
            API_GetMessagesModel body = (API_GetMessagesModel) response.body();
            if(body != null) {
                if(body.getStatus() == 100) {
                    // MainActivity filters these stored messages for new ones and uses them to
                    // mark its inbox.
                    Utility.messages = body.getMessages();
                    return LoginActivity.getApiService(owner).getContacts(Utility.authToken);
                }
                else {
                    throw new ApiException(body.getStatus(), body.getMessage());
                }
            }
            else {
                throw new ApiException(0, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631!");
            }
        }
        else {
            throw new ApiException(response.code(), response.message());
        }
    }
    /**
     * Static because it uses no activity state. Returning Single.just(body) ends the chain with
     * the contacts model, which the observer passes to showContacts.
     */
    private static SingleSource parseContactsResponse(Response<API_GetContactsModel> response) throws ApiException {
        if(response.isSuccessful()) {
            API_GetContactsModel body = (API_GetContactsModel) response.body();
            if(body != null) {
                if(body.getStatus() == 100) {
                    Utility.contacts = body.getContacts();
                    return Single.just(body);
                }
                else {
                    throw new ApiException(body.getStatus(), body.getMessage());
                }
            }
            else {
                throw new ApiException(0, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631!");
            }
        }
        else {
            throw new ApiException(response.code(), response.message());
        }
    }
    /**
     * Runs on the main thread through observeOn; it resets the sign-in controls, then replaces the
     * login screen with MainActivity.
     */
    private void showContacts(API_GetContactsModel body) {
        owner.signInButton.setClickable(true);
        owner.signInButton.setText("\u0648\u0631\u0648\u062f");
        owner.signInProgressBar.setVisibility(View.GONE);
        owner.currentStatusTextView.setText("");
        Intent intent = new Intent();
        intent.setClass(owner, MainActivity.class);
        // MainActivity reads this extra to show new messages at once when it is first created.
        intent.putExtra("is_from_login", true);
        owner.startActivity(intent);
        owner.finish();
    }
    /**
     * Every error ends here. An ApiException supplies its status code and message. Any other
     * throwable leaves statusCode at -1 and uses getMessage(), so a failure with a null message
     * shows "null (-1)". For example, a reply with status 105 and message m shows "m (105)".
     */
    private void showLoginError(Throwable e) {
        owner.signInButton.setClickable(true);
        owner.signInButton.setText("\u0648\u0631\u0648\u062f");
        owner.signInProgressBar.setVisibility(View.GONE);
        owner.currentStatusTextView.setText("");
        int statusCode = -1;
        String errorMessage = null;
        if(e instanceof ApiException) {
            statusCode = ((ApiException) e).getStatusCode();
            errorMessage = ((ApiException) e).getErrorMessage();
        }
        else {
            errorMessage = e.getMessage();
        }
        Toast toast = Toast.makeText(owner.getApplicationContext(), errorMessage + " (" + statusCode + ")", Toast.LENGTH_LONG);
        toast.show();
    }

    // Static entry points for LoginCallbackDispatcher and ApiCallbacks, one per step of the chain.
    static SingleSource handleFirstResponse(LoginActivityHandler handler, Response response) throws ApiException {
        // Each wrapper forwards to the matching parse method, so it runs the same checks and
        // stores the same Utility fields.
        return handler.parseLoginResponse(response);
    }
    static SingleSource handleSecondResponse(LoginActivityHandler handler, Response response) throws ApiException {
        return handler.parseCategoriesResponse(response);
    }
    static SingleSource handleThirdResponse(LoginActivityHandler handler, Response response) throws ApiException {
        return handler.parseParticipantsResponse(response);
    }
    static SingleSource handleFourthResponse(LoginActivityHandler handler, Response response) throws ApiException {
        return handler.parseNewParticipantCodeResponse(response);
    }
    static SingleSource handleFifthResponse(LoginActivityHandler handler, Response response) throws ApiException {
        return handler.parseMessagesResponse(response);
    }
    static SingleSource onContactsResponse(Response response) throws ApiException {
        return parseContactsResponse(response);
    }
    static void onContactsLoaded(LoginActivityHandler handler, API_GetContactsModel body) {
        // Both targets change views, so they need the main thread, which observeOn provides in
        // onClick.
        handler.showContacts(body);
    }
    static void onRequestError(LoginActivityHandler handler, Throwable e) {
        handler.showLoginError(e);
    }
}
