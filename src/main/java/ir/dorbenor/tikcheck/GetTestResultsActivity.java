/*
 * Shows the tests that already have corrected results as a list of cards. onCreate binds the
 * views, wires the back icon and starts getCorrectedTests on an io thread. The response is mapped
 * through a GetTestResultsCallback, observed on the main thread and handed to further callbacks
 * for success, error and completion; the subscription is kept in disposable. parseResponse turns a
 * successful response with status 100 into a Single of the body and stores its tests, and throws
 * ApiException for anything else. renderError turns any Throwable into a message line in the
 * table, and onDestroy disposes the subscription.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;

import androidx.core.graphics.Insets;

import io.reactivex.rxjava3.core.Single;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;

import ir.dorbenor.tikcheck.model.API_AvailableTestsModel;
import ir.dorbenor.tikcheck.model.TestModel;
import ir.dorbenor.tikcheck.utils.ApiException;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import java.util.List;
import java.util.WeakHashMap;

import retrofit2.Response;

public class GetTestResultsActivity extends androidx.appcompat.app.AppCompatActivity {
    private ApiService apiService;
    private TableLayout testsTable;
    private ScrollView testsScrollView;
    private LinearLayout progressBarLayout;
    private ImageView returnIcon;
    private Typeface typefaceIransans;
    /**
     * Written only by parseResponse, and only when a response carries status 100.
     */
    private List<TestModel> correctedTests;
    private Context context;
    /**
     * Holds the result observer so that both onRequestFinished and onDestroy can cancel it.
     */
    private Disposable disposable;

    /**
     * These static methods take the activity as an explicit argument and forward to its private
     * handlers, so callback objects outside the class can reach them.
     */
    public static void showLoadError(GetTestResultsActivity activity, Throwable e) {
        activity.renderError(e);
    }

    /**
     * Returns a raw SingleSource and lets parseResponse's ApiException propagate to the caller.
     */
    public static SingleSource parseCorrectedTests(GetTestResultsActivity activity, Response<API_AvailableTestsModel> response)
            throws ApiException {
        return activity.parseResponse(response);
    }

    public static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        return applySystemBarsPadding(view, insets);
    }

    public static void populateTests(GetTestResultsActivity activity, API_AvailableTestsModel model) {
        activity.renderTests(model);
    }

    public static void hideProgress(GetTestResultsActivity activity) {
        activity.onRequestFinished();
    }

    /**
     * Pads the view by the combined system bar insets so its content clears the bars that
     * EdgeToEdge lets it draw under. It returns the insets unchanged so child views still receive
     * them.
     */
    private static WindowInsetsCompat applySystemBarsPadding(View v, WindowInsetsCompat insets) {
        // 7: status bars, navigation bars and caption bar
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
        return insets;
    }

    /**
     * Example outcomes: HTTP 200 with status 100 stores the tests and yields Single.just(body).
     * HTTP 200 with status 5 throws ApiException(5, body message). HTTP 200 with no body throws
     * code 0 with a fixed message. HTTP 404 throws ApiException(404, the HTTP reason phrase).
     */
    private SingleSource parseResponse(Response<API_AvailableTestsModel> response) throws ApiException {
        if (response.isSuccessful()) {
            API_AvailableTestsModel body = response.body();
            if (body != null && body.getStatus() == 100) {
                correctedTests = body.getTests();
                return Single.just(body);
            } else if (body != null)
                throw new ApiException(body.getStatus(), body.getMessage());
            else throw new ApiException(0, "خطا در ارتباط با سرور!");
        } else {
            throw new ApiException(response.code(), response.message());
        }
    }

    /**
     * The isDisposed check lets this run after the subscription has already ended. The progress
     * layout is then hidden and the list shown, whether or not any cards were added.
     */
    private void onRequestFinished() {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
        progressBarLayout.setVisibility(View.GONE);
        testsScrollView.setVisibility(View.VISIBLE);
    }

    private void renderTests(API_AvailableTestsModel response) {
        // getTests must be non-null here; an empty list puts one centered message in the table
        // instead of cards.
        if(response.getTests().isEmpty()) {//Empty Tests
            FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            messageParams.gravity = Gravity.CENTER;
            // Centering the table's own layout params keeps the single message in the middle of
            // its container rather than at the top.
            testsTable.setLayoutParams(messageParams);

            TextView message = new TextView(this);
            new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
            message.setTypeface(typefaceIransans);
            message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            message.setTextColor(getApplicationContext().getResources().getColor(R.color.night, null));
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            message.setText("آزمون تصحیح شده\u200cای یافت نشد!");
            testsTable.addView(message);
        } else {//Render Tests
            for (TestModel test : response.getTests()) {
                // Each card's listener captures its own test, so a tap opens the results dialog
                // for exactly that test.
                MaterialCardView testCard = Utility.createTestCard(GetTestResultsActivity.this, getApplicationContext(), test, typefaceIransans, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetTestResultsDialogFragment dialog = new GetTestResultsDialogFragment(test);
                        dialog.show(getSupportFragmentManager(), "GET_TEST_RESULTS_DIALOG");
                    }
                });
                testsTable.addView(testCard);
            }
        }
    }

    /**
     * Example: ApiException(404, "Not Found") shows "Not Found (404)", while an IOException with
     * message "timeout" shows "timeout (-1)", because only ApiException carries a status code.
     */
    private void renderError(Throwable e) {
        int statusCode = -1;
        if (e instanceof ApiException)
            statusCode = ((ApiException) e).getStatusCode();
        String errorMessage;
        if (e instanceof ApiException) {
            errorMessage = ((ApiException) e).getErrorMessage();
        } else {
            errorMessage = e.getMessage();
        }
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER;
        testsTable.setLayoutParams(messageParams);

        //Error Message to user
        TextView message = new TextView(this);
        new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        message.setTypeface(typefaceIransans);
        message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        message.setTextColor(getApplicationContext().getResources().getColor(R.color.night, null));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setText(errorMessage + " (" + statusCode + ")");
        testsTable.addView(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled before setContentView so the first layout pass already draws behind the system
        // bars.
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_get_test_results);
        View mainView = findViewById(R.id.main);
        ApiCallbacks insetsListener = new ApiCallbacks(6);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, insetsListener);
            apiService = ApiHelper.getApiService();
            context = this;
            testsScrollView = findViewById(R.id.get_test_results_testResultsScrollView);
            testsTable = findViewById(R.id.get_test_results_testResultsTable);
            progressBarLayout = findViewById(R.id.get_test_results_progressBarLayout);
            returnIcon = findViewById(R.id.get_test_results_returnIcon);
            typefaceIransans = androidx.core.content.res.ResourcesCompat.getFont(this.getBaseContext(), R.font.iransans);
            returnIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts MainActivity explicitly and finishes this activity, so it does not
                    // stay on the back stack beneath the new screen.
                    Intent intent = new Intent();
                    intent.setClass(GetTestResultsActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            // Request the corrected tests, map the response, and render the result once it arrives
            Single<Response<API_AvailableTestsModel>> request = apiService.getCorrectedTests(Utility.authToken);
            GetTestResultsCallback responseMapper = new GetTestResultsCallback(this, 0);
            // subscribeOn(io) moves the network call and the flatMap mapping off the main thread.
            // The raw Single type means the compiler no longer checks the value types that reach
            // the consumers.
            Single scheduledRequest = request.flatMap(responseMapper).subscribeOn(Schedulers.io());
            // Used by observeOn below so that the success and error consumers run on the thread
            // where views may be touched.
            Scheduler mainThread = AndroidSchedulers.mainThread();
            GetTestResultsCallback finishAction = new GetTestResultsCallback(this, 1);
            GetTestResultsCallback successConsumer = new GetTestResultsCallback(this, 2);
            GetTestResultsCallback errorConsumer = new GetTestResultsCallback(this, 3);
            // ConsumerSingleObserver also implements Disposable, which is why it can be stored as
            // the subscription handle at the end.
            ConsumerSingleObserver resultObserver = new ConsumerSingleObserver(successConsumer, errorConsumer);
            // Any failure while subscribing escapes as a NullPointerException with the original as
            // its cause, after being passed to Exceptions.throwIfFatal. A NullPointerException is rethrown
            // unchanged.
            try {
                // doFinally sits after observeOn, so after success or error the finish action runs
                // on the main thread; on disposal it runs on whichever thread calls dispose.
                Single finallyObserver = scheduledRequest.observeOn(mainThread).doFinally(finishAction);
                try {
                    finallyObserver.subscribe(resultObserver);
                } catch (NullPointerException e) {
                    throw e;
                } catch (Throwable e) {
                    Exceptions.throwIfFatal(e);
                    NullPointerException failure = new NullPointerException("subscribeActual failed");
                    failure.initCause(e);
                    throw failure;
                }
            } catch (NullPointerException e) {
                throw e;
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                NullPointerException failure = new NullPointerException("subscribeActual failed");
                failure.initCause(e);
                throw failure;
            }
            // Stored only after subscribe returns. A result cannot be delivered before then,
            // because it is posted to the main thread, which is still busy in onCreate.
            disposable = resultObserver;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels a pending request and keeps its callbacks from reaching this
        // activity's views after it is destroyed.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }
}
