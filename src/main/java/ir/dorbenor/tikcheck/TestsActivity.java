/*
 * Shows the tests available to the user and opens the upload screen for a chosen test. onCreate
 * asks for camera permission, then fetches the test list through Retrofit and RxJava: the request
 * and the response check run on the io scheduler, and the result comes back on the main thread.
 * The response check stores the list in Utility.tests. The UI callbacks then either build one card
 * per test or show a centred message, and the progress view is always hidden afterwards. The
 * floating button and the cards read the shared Utility state: the button opens the answer-sheet
 * dialog, and a card sets Utility.selectedTest before starting TestUploadActivity.
 */
package ir.dorbenor.tikcheck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import ir.dorbenor.tikcheck.model.API_AvailableTestsModel;
import ir.dorbenor.tikcheck.model.TestModel;
import ir.dorbenor.tikcheck.utils.ApiException;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.opencv.android.JavaCameraView;

import retrofit2.Response;

public class TestsActivity extends AppCompatActivity {

    /**
     * Retrofit service from ApiHelper, set in onCreate before the single getTests call.
     */
    private ApiService apiService;
    private JavaCameraView mOpenCvCameraView;
    /**
     * Refers to this activity itself; the anonymous card click listeners use it for the permission
     * check.
     */
    private Context context;
    /**
     * One font instance shared by every card and message view this activity creates.
     */
    private Typeface typefaceIransans;
    /**
     * Holds the subscription to the test-list request; both hideProgress and onDestroy dispose it.
     */
    private Disposable disposable;
    private ScrollView testsScrollView;
    private TableLayout testsTable;
    private LinearLayout progressBarLayout;
    private ImageView returnIcon;
    FloatingActionButton answerSheetFabButton;

    /**
     * Static forwarder that calls the given activity's instance method with the same view.
     */
    static void returnToMain(TestsActivity activity, View view) {
        activity.returnToMain(view);
    }

    static void onAnswerSheetClick(TestsActivity activity, View view) {
        activity.onAnswerSheetClick(view);
    }

    static void populateTests(TestsActivity activity, API_AvailableTestsModel result) {
        activity.populateTests(result);
    }

    static void showLoadError(TestsActivity activity, Throwable error) {
        activity.showLoadError(error);
    }

    static void onLoadFinished(TestsActivity activity) {
        activity.hideProgress();
    }

    /**
     * Pads the root view by the system bar insets so content is not drawn under the status and
     * navigation bars once edge-to-edge is enabled. It returns the insets unchanged rather than
     * consumed.
     */
    static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // فعال سازی پشتیبانی از edge to edge
        EdgeToEdge.enable(this);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_tests);

        // کد زیر کمک می کنه padding ایجاد شده نسبت به محیط سیستم رو به viewمورد نظر منتقل کنیم
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                TestsActivity::applyWindowInsets
        );

        // نگه داری apiService و context مورد استفاده در کلاس برای دسترسی به این attribute ها در کلاس
        apiService = ApiHelper.getApiService();
        context = this;

        // بررسی و اخذ دسترسی دوربین (در صورتي كه قبلاً اخذ نشده باشد)
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                Toast.makeText(context, "لطفاً دسترسی دوربین را به برنامه بدهید.", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
            } else {
                ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.CAMERA}, 1);
            }
        }

        // ایجاد ارتباط بین java و XML برای تگ هایی که مایل به استفاده از آنها در کد هستیم
        testsScrollView = findViewById(R.id.test_upload_testsScrollView);
        testsTable = findViewById(R.id.test_upload_testsTable);
        progressBarLayout = findViewById(R.id.test_upload_progressBarLayout);
        returnIcon = findViewById(R.id.test_upload_returnIcon);
        mOpenCvCameraView = findViewById(R.id.test_upload_paperDetectorCamera);
        typefaceIransans = ResourcesCompat.getFont(getBaseContext(), R.font.iransans);
        answerSheetFabButton = findViewById(R.id.answerSheetFabButton);

        // اتصال متد TestsActivity.returnToMain() به انتخاب عملیات کلیک کردن روی آیکون بازگشت
        returnIcon.setOnClickListener(this::returnToMain);
        // اتصال متد TestsActivity.onAnswerSheetClick() به انتخاب عملیات کلیک کردن روی آیکون ایجاد پاسخبرگ
        answerSheetFabButton.setOnClickListener(this::onAnswerSheetClick);

        // The auth token is read once, when the activity is created.
        Single<Response<API_AvailableTestsModel>> apiCall = apiService.getTests(Utility.authToken);
        // flatMap lets parseTestsResponse turn HTTP or application failures into errors.
        // subscribeOn moves both the network call and that check onto an io thread.
        Single<API_AvailableTestsModel> parsedObservable = apiCall
                .flatMap(TestsActivity::parseTestsResponse)
                .subscribeOn(Schedulers.io());

        Scheduler scheduler = AndroidSchedulers.mainThread();
        // observeOn must come before doFinally and subscribe so hideProgress, populateTests and
        // showLoadError all touch views on the main thread. doFinally runs after either outcome,
        // so the spinner is removed on success and on failure.
        disposable = parsedObservable
                .observeOn(scheduler)
                .doFinally(this::hideProgress)
                .subscribe(this::populateTests, this::showLoadError);
    }
    /**
     * finishAffinity closes this activity and the ones below it in the task, so pressing back from
     * the new MainActivity does not return here.
     */
    private void returnToMain(View view) {
        Intent intent = new Intent();
        intent.setClass(TestsActivity.this, MainActivity.class);
        startActivity(intent);
        finishAffinity();
    }
    /**
     * Utility.tests is set only after a successful load, so null means the list has not arrived
     * yet or the load failed. The two checks cannot both be true, and the dialog opens only when
     * the list is present and non-empty.
     */
    private void onAnswerSheetClick(View view) {
        boolean isThereErrors = false;
        //check if the tests are not received yet
        if (Utility.tests == null) {
            Toast.makeText(
                            getApplicationContext(),
                            "لطفاً منتظر دریافت آزمون\u200cها باشید، سپس کلیک کنید.",
                            Toast.LENGTH_SHORT
                    )
                    .show();
            isThereErrors = true;
        }
        //check if the test list is empty
        if (Utility.tests != null && Utility.tests.isEmpty()) {
            Toast.makeText(
                            getApplicationContext(),
                            "آزمون فعالی جهت ایجاد پاسخ\u200cبرگ یافت نشد!",
                            Toast.LENGTH_SHORT
                    )
                    .show();
            isThereErrors = true;
        }
        if (!isThereErrors) {
            (new AnswerSheetDialogFragment())
                    .show(getSupportFragmentManager(), "ANSWER_SHEET_DIALOG");
        }
    }
    // بررسی پاسخ سرور و ذخیره لیست آزمون‌ها
    static SingleSource<API_AvailableTestsModel> parseTestsResponse(Response<API_AvailableTestsModel> response) throws ApiException {
        if (!response.isSuccessful()) {
            throw new ApiException(response.code(), response.message());
        }
        API_AvailableTestsModel result = response.body();
        if (result != null && result.getStatus() == 100) {
            Utility.tests = result.getTests();
            return Single.just(result);
        } else {
            if (result != null) {
                throw new ApiException(result.getStatus(), result.getMessage());
            } else {
                throw new ApiException(0, "خطا در ارتباط با سرور!");
            }
        }
    }
    /**
     * Runs from doFinally once the request has finished, so disposing here only releases the
     * finished subscription. It then swaps the progress layout for the list.
     */
    private void hideProgress() {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();// جلوگیری از حافظه‌ی غیرضروری
        progressBarLayout.setVisibility(View.GONE);
        testsScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Called on the main thread with a body already known to have status 100.
     */
    private void populateTests(API_AvailableTestsModel result) {
        // اگر آزمون فعالی یافت نشد
        if (result.getTests().isEmpty()) {
            // تنظیم محل قرارگیری tableLayout (در وسط صفحه: horizontal و vertical)
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // In the empty case the table is centred in its FrameLayout parent so the single
            // message sits in the middle of the screen.
            p.gravity = Gravity.CENTER;
            testsTable.setLayoutParams(p);

            TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
            );

            // تنظیم textView جهت نمایش پیغام عدم وجود آزمون
            TextView textView = new TextView(TestsActivity.this);
            textView.setTypeface(typefaceIransans);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setTextColor(
                    getApplicationContext()
                            .getResources()
                            .getColor(R.color.night, null)
            );
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setText("آزمون فعالی یافت نشد!");
            // اضافه کردن textView به table
            testsTable.addView(textView);
        } else {
            // ایجاد Card برای هر آزمون
            for (TestModel test : result.getTests()) {
                // Each card's listener captures its own loop variable test, so a tap always
                // selects the test that card shows.
                MaterialCardView card = Utility.createTestCard(
                        TestsActivity.this,
                        getApplicationContext(),
                        test,
                        typefaceIransans,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The permission is checked again at tap time, because the user
                                // may have denied or revoked it after onCreate. Without it the tap
                                // does nothing.
                                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    // نگهداری تست انتخاب شده در یک متغیر سراسری
                                    Utility.selectedTest = test;
                                    startActivity(
                                            new Intent(getApplicationContext(), TestUploadActivity.class)
                                    );
                                }
                            }
                        }
                );
                testsTable.addView(card);
            }
        }
    }
    /**
     * Non-ApiException errors, such as network failures, have no status and are shown with -1. For
     * example, an HTTP 404 reply with message "Not Found" is displayed as "Not Found (404)".
     */
    private void showLoadError(Throwable error) {
        // پیدا کردن مقدار های وضعیت و پیام خطا
        int statusCode = error instanceof ApiException ? ((ApiException) error).getStatusCode() : -1;
        String errorMessage = error instanceof ApiException ? ((ApiException) error).getErrorMessage() : error.getMessage();
        // تنظیم محل قرارگیری tableLayout (در وسط صفحه: horizontal و vertical)
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        // Uses the same centring as the empty-list message in populateTests.
        testsTable.setLayoutParams(p);
        // تنظیم textView جهت نمایش پیام خطای دریافتی
        TextView textView = new TextView(TestsActivity.this);
        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT
        );
        textView.setLayoutParams(tableLayoutParams);
        textView.setTypeface(typefaceIransans);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextColor(
                getApplicationContext()
                        .getResources()
                        .getColor(R.color.night, null)
        );
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(errorMessage + " (" + statusCode + ")");
        // اضافه کردن textView به table
        testsTable.addView(textView);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // لغو کردن مشترک شدن از observable که API call را انجام می دهد
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();// جلوگیری از حافظه‌ی غیرضروری
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the camera request made in onCreate, is handled; other codes fall
        // through without action.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Tells the OpenCV camera view that it may now open the camera.
                    mOpenCvCameraView.setCameraPermissionGranted();
                } else {
                    Toast.makeText(getApplicationContext(), "لطفاً دسترسی دوربین را به برنامه بدهید!", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }
}
