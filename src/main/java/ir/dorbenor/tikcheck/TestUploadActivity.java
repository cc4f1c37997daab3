package ir.dorbenor.tikcheck;

import androidx.core.graphics.Insets;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowInsetsCompat;

import org.opencv.core.Scalar;
import org.opencv.core.Size;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.reflect.TypeToken;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import androidx.appcompat.app.AlertDialog;

import androidx.core.view.ViewCompat;

import ir.dorbenor.tikcheck.adapter.TestUploadsAdapter;
import ir.dorbenor.tikcheck.model.API_GeneralModel;
import ir.dorbenor.tikcheck.model.ParticipantModel;
import ir.dorbenor.tikcheck.model.SortedContoursResult;
import ir.dorbenor.tikcheck.model.TestModel;
import ir.dorbenor.tikcheck.model.TestUploadModel;
import ir.dorbenor.tikcheck.utils.ApiException;
import ir.dorbenor.tikcheck.utils.ApiHelper;
import ir.dorbenor.tikcheck.utils.TestUploadsRecyclerViewTouchHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.TickMeter;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.ArucoDetector;
import org.opencv.objdetect.DetectorParameters;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;

import retrofit2.Response;

import com.google.gson.JsonSyntaxException;

/*
 * Main flow of this activity:
 * 1) we need to have a test to start the flow! so first check the selected test existing and show the title to user
 * 2) setup adapter to show uploaded tests (stored or scanned)
 * 3) check camera permission and set listener of each action buttons (Camera/Upload)
 * 4) first and main task of this app is to detect the four markers of the page and find correct code/answers after all
 */
public class TestUploadActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener {
    /*
     * declarations:
     */

    // these are for handle thread and files managements:
    SharedPreferences sharedPref;
    private ApiService apiService;
    private Disposable disposable;
    private HandlerThread handlerThread;
    private Handler mainHandler;
    private Handler imageProcessingHandler;

    // these are for handle test data (onCreate):
    private TestModel selectedTest;
    private List<TestUploadModel> sheetsOfAnswer = new ArrayList<>();

    // these are for handle views, adapters, and UI elements (onCreate):
    private ImageView returnIcon;
    private ImageView saveIcon;
    private RecyclerView testUploadsRecyclerView;
    private TestUploadsAdapter adapter;
    private FloatingActionButton scanButton;
    private FloatingActionButton sendAnswerSheetsButton;
    private JavaCameraView mOpenCvCameraView;
    private ConstraintLayout answerPanelLayout;
    private ConstraintLayout scanFrameLayout;
    private FrameLayout sheetFrameLayout;
    private ImageView sheetPreviewImageView;
    private TextView participantCodeInput;
    private MaterialButton saveSheetButton;
    private MaterialButton scanAgainButton;
    private ConstraintLayout processingOverlay;
    private CircularProgressIndicator processingProgressBar;
    private TextView processingText;

    // global objects for handle opencv's frame by frame image processing:
    private Mat detectedSheet;
    private ArucoDetector arucoDetector;
    private TestUploadModel testUpload;

    // flags and states:
    private boolean isPreviewActive = false;
    private volatile boolean isProcessing = false;

    /*
     * implementation of onCreate method & methods:
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_test_upload);

        // apply the system bar insets as padding of the main view:
        View mainView = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            return applyWindowInsets(v, insets);
        });

        // initialize api service:
        apiService = ApiHelper.getApiService();

        // initialize views and RecyclerView objects of the page:
        returnIcon = findViewById(R.id.returnIcon);
        saveIcon = findViewById(R.id.saveIcon);
        testUploadsRecyclerView = findViewById(R.id.testUploadsRecyclerView);
        scanButton = findViewById(R.id.newScanFabButton);
        sendAnswerSheetsButton = findViewById(R.id.sendAnswerSheetsButton);
        mOpenCvCameraView = findViewById(R.id.sheetDetectorCamera);
        answerPanelLayout = findViewById(R.id.awdCwdaOp);
        scanFrameLayout = findViewById(R.id.scanFrameLayout);
        sheetFrameLayout = findViewById(R.id.sheetFrameLayout);
        sheetPreviewImageView = findViewById(R.id.sheetPreviewImageView);
        participantCodeInput = findViewById(R.id.participantCodeInput);
        saveSheetButton = findViewById(R.id.saveSheetButton);
        scanAgainButton = findViewById(R.id.scanAgainButton);
        processingOverlay = findViewById(R.id.processingOverlay);
        processingProgressBar = findViewById(R.id.processingProgressBar);
        processingText = findViewById(R.id.processingText);

        // disable FPS meter on the opencv camera view:
        mOpenCvCameraView.disableFpsMeter();

        // use static field to get selected test:
        selectedTest = Utility.selectedTest;

        // set main looper (ui thread handler) to send UI change tasks:
        mainHandler = new Handler(Looper.getMainLooper());

        // use app preferences to get existing uploads:
        sharedPref = getSharedPreferences("ir.dorbenor.tikcheck_preferences", Context.MODE_PRIVATE);
        loadSheetsFromFile();

        // set adapter to view the uploaded answer sheets:
        adapter = new TestUploadsAdapter(this);
        adapter.setTestUploads(sheetsOfAnswer);
        testUploadsRecyclerView.setAdapter(adapter);
        testUploadsRecyclerView.setHasFixedSize(true);
        testUploadsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        new ItemTouchHelper(new TestUploadsRecyclerViewTouchHelper(adapter, getResources()))
                .attachToRecyclerView(testUploadsRecyclerView);

        // TextView that need set the test name to show:
        TextView pageTitle = findViewById(R.id.pageTitle);

        // implement actions after click on app's header save button:
        saveIcon.setOnClickListener(view -> showSaveCsvDialog(view));

        // implement actions after click on return icon:
        returnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheets are saved before leaving. finishAffinity closes this activity and
                // those below it in the task, so back from TestsActivity does not return here.
                saveSheetsInFile();
                Intent intent = new Intent();
                intent.setClass(TestUploadActivity.this, TestsActivity.class);
                startActivity(intent);
                finishAffinity();
            }
        });


        /*
         * main flow of this activity:
         */

        // check test to start the flow:
        if (selectedTest != null) {
            // change page title text to test name:
            pageTitle.setText("\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc " + selectedTest.getName());

            // check camera permission to start app:
            if (!Utility.isPermissionGranted(this, Manifest.permission.CAMERA)) {
                // Both branches request the camera with code 1, the value
                // onRequestPermissionsResult checks. Only the first shows a toast.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(this,
                            "\u0644\u0637\u0641\u0627\u064b \u062f\u0633\u062a\u0631\u0633\u06cc \u062f\u0648\u0631\u0628\u06cc\u0646 \u0631\u0627 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u062f\u0647\u06cc\u062f.",
                            Toast.LENGTH_SHORT).show();
                    // Request the permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    // No explanation needed, request the permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                }
            }

            // implement actions after click on the new-scan button:
            scanButton.setOnClickListener(view -> startCameraScan(TestUploadActivity.this, view));

            // implement actions after click on the send answer sheets button:
            sendAnswerSheetsButton.setOnClickListener(view -> showSendConfirmation(view));

            // implement actions after click on the save sheet button:
            saveSheetButton.setOnClickListener(view -> onAssignParticipantClicked(view));

            // implement actions after click on the scan again button:
            scanAgainButton.setOnClickListener(view -> hideAnswerPanel(TestUploadActivity.this, view));
        }

        // implement actions after click on the device back button on page frame:
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // if camera preview isn't active, then save edits and back to ViewTests:
                if (!isPreviewActive && sheetFrameLayout.getVisibility() != View.VISIBLE) {
                    // Leaving the page needs both the camera preview and the sheet preview to be
                    // closed. Otherwise a back press only closes whatever is open.
                    saveSheetsInFile();
                    finish();
                }
                // if camera preview is active, then turn off preview only:
                if (isPreviewActive) {
                    // stopCamera posts its work, so sheetFrameLayout has not yet been shown when
                    // the check below runs.
                    stopCamera(false);
                    answerPanelLayout.setVisibility(View.GONE);
                }
                // if sheet image is active, then turn off sheet preview:
                if (sheetFrameLayout.getVisibility() == View.VISIBLE) {
                    sheetFrameLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    // click event of the scan again button:
    static void hideAnswerPanel(TestUploadActivity self, View view) {
        self.sheetFrameLayout.setVisibility(View.GONE);
        self.answerPanelLayout.setVisibility(View.GONE);
    }

    static void showSaveCsvDialog(TestUploadActivity self, View view) {
        self.showSaveCsvDialog(view);
    }

    static void showSendConfirmation(TestUploadActivity self, View view) {
        self.showSendConfirmation(view);
    }

    static void onAssignParticipantClicked(TestUploadActivity self, View view) {
        self.onAssignParticipantClicked(view);
    }

    /**
     * Writes one UTF-8 CSV row per stored sheet into Downloads, in a file named after the test.
     */
    private void showSaveCsvDialog(View view) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.error_alert_dialog_layout, null);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        TextView titleTextView = dialogView.findViewById(R.id.alertDialog_titleTextView);
        Button yesButton = dialogView.findViewById(R.id.alertDialog_yesButton);
        Button noButton = dialogView.findViewById(R.id.alertDialog_noButton);
        ProgressBar yesProgressBar = dialogView.findViewById(R.id.alertDialog_yesProgressBar);

        // set custom text to the title dialog:
        titleTextView.setText("\u062e\u0631\u0648\u062c\u06cc CSV \u067e\u0627\u0633\u062e\u200c\u0628\u0631\u06af\u200c\u0647\u0627 \u0627\u06cc\u062c\u0627\u062f \u0634\u0648\u062f\u061f");

        // implement actions after click on dialog's yes button:
        yesButton.setOnClickListener(v -> {
            // With no sheets nothing is written and the dialog stays open.
            if (!sheetsOfAnswer.isEmpty()) {
                yesButton.setClickable(false);
                yesButton.setText("");
                yesProgressBar.setVisibility(View.VISIBLE);

                try {
                    // open output stream to write and save CSV file in download folder:
                    ContentResolver resolver = getApplicationContext().getContentResolver();
                    String fileName = selectedTest.getName() + ".csv";
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    OutputStream output = resolver.openOutputStream(fileUri);

                    // set the questions number for the page column length variable:
                    int pageColumnLength = (selectedTest.getSheetType() == 2) ? 200 : 60;

                    // set file column names at first row:
                    StringBuilder answerSheetsCSV = new StringBuilder();
                    // The header has three info columns followed by columns 1 to pageColumnLength.
                    // That is 200 for sheet type 2 and 60 for any other type.
                    answerSheetsCSV.append("\u06a9\u062f \u062f\u0627\u0648\u0637\u0644\u0628\u06cc").append(",");
                    answerSheetsCSV.append("\u0646\u0627\u0645 \u062f\u0648\u0627\u0637\u0644\u0628").append(",");
                    answerSheetsCSV.append("\u067e\u0627\u06cc\u0647 \u062a\u062d\u0635\u06cc\u0644\u06cc").append(",");
                    for (int i = 1; i <= pageColumnLength; i++) {
                        answerSheetsCSV.append(i).append(",");
                    }

                    // set several data rows:
                    for (TestUploadModel tum : sheetsOfAnswer) {
                        // add new line (start new row)
                        answerSheetsCSV.append("\n");

                        // set participant info to the CSV:
                        ParticipantModel participant = tum.getParticipant();
                        // A sheet without a participant still starts a new row, which is left
                        // empty.
                        if (participant != null) {
                            answerSheetsCSV.append(participant.getCode()).append(",");
                            answerSheetsCSV.append(participant.getFullName()).append(",");
                            answerSheetsCSV.append(participant.getGrade()).append(",");

                            // set the answers to the CSV:
                            HashMap<Integer, Integer> answers = tum.getAnswers();
                            // Answers are read by key from 0 to size - 1, which matches the
                            // contiguous keys the readers store. A key that is absent would be
                            // written as "null".
                            for (int q = 0; q < answers.size(); q++) {
                                answerSheetsCSV.append(answers.get(q)).append(",");
                            }
                        }
                    }

                    // write the output and close the output stream:
                    output.write(answerSheetsCSV.toString().getBytes(StandardCharsets.UTF_8));
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            "\u062e\u0637\u0627 \u062f\u0631 \u0646\u0648\u0634\u062a\u0646 \u0641\u0627\u06cc\u0644!",
                            Toast.LENGTH_SHORT).show();
                    alertDialog.dismiss();
                    return;
                }

                yesButton.setClickable(true);
                yesButton.setText("\u0628\u0644\u0647");
                yesProgressBar.setVisibility(View.GONE);
                alertDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "\u067e\u0627\u0633\u062e\u200c\u0628\u0631\u06af\u200c\u0647\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062f\u0631 \u067e\u0648\u0634\u0647 Downloads \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0646\u062f.",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "\u0647\u06cc\u0686 \u067e\u0627\u0633\u062e\u200c\u0628\u0631\u06af\u06cc \u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f!",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // implement actions after click on dialog's no button:
        noButton.setOnClickListener(v -> dismissDialog(alertDialog, v));

        // show the dialog:
        alertDialog.show();
    }

    private static void dismissDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    static void handleDialogClick(AlertDialog alertDialog, View view) {
        dismissDialog(alertDialog, view);
    }

    /**
     * Sends all sheets to the server in batches of ten and advances the dialog's loading bar by 10
     * for each accepted batch.
     */
    private void showSendConfirmation(View view) {
        // create progress dialog:
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(adapter.getActivity());
        View dialogView = adapter.getActivity().getLayoutInflater().inflate(R.layout.error_alert_dialog_layout, null);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        TextView titleTextView = dialogView.findViewById(R.id.alertDialog_titleTextView);
        Button yesButton = dialogView.findViewById(R.id.alertDialog_yesButton);
        Button noButton = dialogView.findViewById(R.id.alertDialog_noButton);
        ProgressBar yesProgressBar = dialogView.findViewById(R.id.alertDialog_yesProgressBar);
        ProgressBar loadingProgressBar = dialogView.findViewById(R.id.alertDialog_loadingProgressBar);

        titleTextView.setText("\u0622\u06cc\u0627 \u0627\u0632 \u0627\u0631\u0633\u0627\u0644 \u067e\u0627\u0633\u062e\u200c\u0628\u0631\u06af\u200c\u0647\u0627 \u0628\u0647 \u0633\u0631\u0648\u0631 \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f\u061f!");
        loadingProgressBar.setVisibility(View.VISIBLE);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // disable button and display its progress bar:
                int progressCount = (int) Math.ceil((double) sheetsOfAnswer.size() / 10);
                yesButton.setClickable(false);
                yesButton.setText("");
                yesProgressBar.setVisibility(View.VISIBLE);
                loadingProgressBar.setProgress(0);
                loadingProgressBar.setMax(progressCount * 10);

                // create list of 1 to N range form progressCount variable:
                Observable<Integer> upper = Observable.range(1, progressCount);

                // send the pages one after another and show the result:
                disposable = upper
                        .flatMap(index -> buildSendRequest(loadingProgressBar, index), 1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> {
                            if (disposable != null && !disposable.isDisposed()) {
                                disposable.dispose();
                            }
                            yesButton.setClickable(true);
                            yesButton.setText("\u0628\u0644\u0647");
                            yesProgressBar.setVisibility(View.GONE);
                            alertDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "\u067e\u0627\u0633\u062e\u200c\u0628\u0631\u06af\u200c\u0647\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f\u0646\u062f.",
                                    Toast.LENGTH_SHORT).show();
                        })
                        .doOnError(error -> {
                            yesButton.setClickable(true);
                            yesButton.setText("\u0628\u0644\u0647");
                            yesProgressBar.setVisibility(View.GONE);
                        })
                        .subscribe(TestUploadActivity::onUploadResponse, TestUploadActivity.this::showSendError);
            }
        });

        // implement actions after click on dialog's no button:
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // show the dialog:
        alertDialog.show();
    }

    private static void advanceProgress(ProgressBar loadingProgressBar) {
        loadingProgressBar.incrementProgressBy(10);
    }

    private ObservableSource<Response> buildSendRequest(ProgressBar loadingProgressBar, Integer index) {
        // change the items included in the list based on the index we get:
        int start = (index - 1) * 10;
        int end = start + 10;
        if (end > sheetsOfAnswer.size()) end = sheetsOfAnswer.size();
        // subList is a view of sheetsOfAnswer, not a copy, so the list must not change
        // size while the batches are being sent.
        List<TestUploadModel> result = sheetsOfAnswer.subList(start, end);

        return apiService.sendAnswers(Utility.authToken, selectedTest.getId(), result)
                .toObservable()
                .retry(1)
                .map(response -> checkResponse(loadingProgressBar, response));
    }

    private Response checkResponse(ProgressBar loadingProgressBar, Response response) throws Throwable {
        if (!response.isSuccessful()) {
            throw new ApiException(response.code(), response.message());
        }

        API_GeneralModel postResponse = (API_GeneralModel) response.body();

        // Only status 100 in the body counts as success. Any other status becomes an
        // ApiException carrying that status, and a missing body becomes one with code 0.
        if (postResponse == null || postResponse.getStatus() != 100) {
            if (postResponse != null)
                throw new ApiException(postResponse.getStatus(), postResponse.getMessage());
            throw new ApiException(0,
                    "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631!");
        }

        // every interval of the server request:
        runOnUiThread(() -> advanceProgress(loadingProgressBar));
        return response;
    }

    static void onUploadResponse(Response response) {
        // each successful page is already handled in checkResponse
    }

    private void showSendError(Throwable throwable) {
        Throwable thr = throwable;

        int errorCode;
        String errorMessage;
        if (thr instanceof ApiException) {
            ApiException apiException = (ApiException) thr;
            errorCode = apiException.getStatusCode();
            errorMessage = apiException.getErrorMessage();
        } else {
            // Errors that are not ApiException are shown with code -1.
            errorCode = -1;
            errorMessage = thr.getMessage();
        }

        Toast.makeText(
                getApplicationContext(),
                errorMessage + " (" + errorCode + ")",
                Toast.LENGTH_LONG
        ).show();
    }

    static ObservableSource<Response> buildSendRequest(TestUploadActivity self, ProgressBar loadingProgressBar, Integer index) {
        return self.buildSendRequest(loadingProgressBar, index);
    }

    static Response handleUploadResponse(TestUploadActivity self, ProgressBar loadingProgressBar, Response response) throws Throwable {
        return self.checkResponse(loadingProgressBar, response);
    }

    static void onUploadError(TestUploadActivity self, Throwable throwable) {
        self.showSendError(throwable);
    }

    static void updateProgressBar(ProgressBar loadingProgressBar) {
        advanceProgress(loadingProgressBar);
    }

    private void onAssignParticipantClicked(View view) {
        // Does nothing until a scan has set testUpload.
        if (testUpload != null) {
            // The typed code is trimmed and must equal a stored participant's code exactly.
            ParticipantModel participant = Utility.participants.stream().filter(p -> matchesParticipantCode(this, p)).findAny().orElse(null);
            if (participant != null) {
                String participantGrade = participant.getGrade();
                // The participant's grade, converted by Utility.getGradeInt, must be one of the
                // test's grades. Otherwise nothing is added and a toast is shown.
                if (participantGrade != null && selectedTest.getGrades().contains(Utility.getGradeInt(participantGrade))) {
                    testUpload.setParticipant(participant);
                    adapter.addTestUpload(testUpload);
                    // Saved at once so the new sheet survives leaving the page.
                    saveSheetsInFile();
                    sheetFrameLayout.setVisibility(View.GONE);
                    answerPanelLayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "\u067e\u0627\u06cc\u0647 \u062a\u062d\u0635\u06cc\u0644\u06cc \u0627\u06cc\u0646 \u062f\u0627\u0648\u0637\u0644\u0628 \u062f\u0631 \u0622\u0632\u0645\u0648\u0646 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f!",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        "\u062f\u0627\u0648\u0637\u0644\u0628 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    static boolean matchesParticipantCode(TestUploadActivity self, ParticipantModel p) {
        return p.getCode().equals(self.participantCodeInput.getText().toString().trim());
    }

    /*
     * implementation of lifecycle methods:
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null) {
            mOpenCvCameraView.disableView();
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onPause() {
        // quitSafely still delivers a frame task that is already due before join returns, so
        // processing stops before the camera view is disabled. handlerThread must be non-null
        // here; onResume always creates it.
        handlerThread.quitSafely();
        try {
            // close the background thread & remove handler:
            handlerThread.join();
            handlerThread = null;
            imageProcessingHandler = null;
        } catch (InterruptedException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        super.onPause();
        if (mOpenCvCameraView != null) {
            mOpenCvCameraView.disableView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, set the camera permission
                mOpenCvCameraView.setCameraPermissionGranted();
            } else {
                // Permission denied, handle accordingly
                Toast.makeText(getApplicationContext(),
                        "\u0644\u0637\u0641\u0627\u064b \u062f\u0633\u062a\u0631\u0633\u06cc \u062f\u0648\u0631\u0628\u06cc\u0646 \u0631\u0627 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u062f\u0647\u06cc\u062f!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // create and start background HandlerThread:
        handlerThread = new HandlerThread("ImageProcessingThread");
        // A fresh thread is created on every resume because onPause quits and drops the previous
        // one, and a quit HandlerThread cannot be started again.
        handlerThread.start();
        imageProcessingHandler = new Handler(handlerThread.getLooper());

        OpenCVLoader.initLocal();
        if (Utility.isPermissionGranted(getApplicationContext(), Manifest.permission.CAMERA))
            mOpenCvCameraView.setCameraPermissionGranted();
        mOpenCvCameraView.enableView();
    }

    static void startCameraScan(TestUploadActivity self, View view) {
        self.startCameraScanInternal();
    }

    private void startCameraScanInternal() {
        // Without the camera permission a scan tap does nothing. While scanning, the screen is
        // kept on.
        if (Utility.isPermissionGranted(getApplicationContext(), Manifest.permission.CAMERA)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mOpenCvCameraView.enableView();
            mOpenCvCameraView.setVisibility(View.VISIBLE);
            mOpenCvCameraView.setCvCameraViewListener(this);
            answerPanelLayout.setVisibility(View.VISIBLE);

            scanFrameLayout.setVisibility(View.VISIBLE);
            processingOverlay.setVisibility(View.VISIBLE);
        }
    }

    /*
     * implementation of OpenCV image processing and handling related functions:
     */

    @Override
    public Mat onCameraFrame(Mat frame) {
        // process current frame in the background thread:
        Handler handler = imageProcessingHandler;
        // The handler is copied into a local because onPause sets the field to null from the main
        // thread. isProcessing keeps at most one frame queued; frames arriving meanwhile are
        // displayed but not analysed.
        if (handler != null && !isProcessing) {
            isProcessing = true;
            // The worker reads its own copy, since the camera fills the returned Mat again for
            // the next frame.
            Mat frameCopy = frame.clone();
            handler.post(() -> {
                processFrameAsync(this, frameCopy);
            });
        }
        return frame;
    }

    static void processFrameAsync(TestUploadActivity self, Mat frame) {
        self.processFrame(frame);
        frame.release();
        // The flag is cleared on the worker thread only after processFrame returns,
        // whether or not a sheet was found.
        self.isProcessing = false;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // The detector and detectedSheet are created here, so processFrame only works on frames
        // that arrive after the view has started. The listener itself is attached in
        // startCameraScanInternal.
        isPreviewActive = true;
        detectedSheet = new Mat();
        Dictionary arucoDict = Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50);
        DetectorParameters parameters = new DetectorParameters();
        arucoDetector = new ArucoDetector(arucoDict, parameters);
    }

    @Override
    public void onCameraViewStopped() {
        isPreviewActive = false;
        if (detectedSheet != null) detectedSheet.release();
        detectedSheet = null;
    }

    /**
     * Runs on the worker thread. Views are changed only through runOnUiThread.
     */
    private void processFrame(Mat frame) {
        // convert the frame color to detect the markers:
        Mat detectedMarkerFrame = new Mat();
        Imgproc.cvtColor(frame, detectedMarkerFrame, Imgproc.COLOR_BGR2GRAY);

        List<Mat> corners = new ArrayList<>();
        Mat markerIds = new Mat();
        // apply ArucoDetector on the final output image to detect the markers:
        arucoDetector.detectMarkers(detectedMarkerFrame, corners, markerIds);
        runOnUiThread(this::showMarkerDetectionProgress);

        // at first we need to make sure that number of detected markers are equal to 4:
        if (markerIds.total() == 4) {
            // Reached only with exactly four markers. With fewer or more the preview keeps running
            // and the next frame is tried.
            markerIds.reshape((int) markerIds.total());

            Point markerCenter1 = new Point(corners.get(0).get(0, 0));
            Point markerCenter2 = new Point(corners.get(1).get(0, 0));
            Point markerCenter3 = new Point(corners.get(2).get(0, 0));
            Point markerCenter4 = new Point(corners.get(3).get(0, 0));

            Point[] arucoTargets = new Point[]{
                    markerCenter1,
                    markerCenter2,
                    markerCenter3,
                    markerCenter4
            };

            // check that all markers are detected:
            if (Arrays.stream(arucoTargets).allMatch(Objects::nonNull)) {
                // transform the image to detect the sheet of answered questions:
                Mat dSheet = Utility.fourPointTransform(frame, arucoTargets);
                Bitmap bitmap = null;
                if (dSheet != null) {
                    // Only sheet types 1 and 2 are read. Any other type gives no bitmap, and the
                    // camera keeps running.
                    if (selectedTest.getSheetType() == 1) {
                        bitmap = processAnswerSheet60s(dSheet);
                    } else if (selectedTest.getSheetType() == 2) {
                        bitmap = processAnswerSheet200s(dSheet);
                    }
                    dSheet.release();
                }
                // show image of the sheet:
                if (bitmap != null) {
                    final Bitmap finalBitmap = bitmap;
                    runOnUiThread(() -> showPreviewBitmap(finalBitmap));
                }
            }
        }
        detectedMarkerFrame.release();
        markerIds.release();
        for (Mat corner : corners) corner.release();
    }

    /**
     * Progress stages across both readers: 0 for markers, 25 for sheet processing, 50 for the
     * participant, 75 for options, 100 for the preview.
     */
    private void showMarkerDetectionProgress() {
        processingText.setText("\u062a\u0634\u062e\u06cc\u0635 \u0639\u0644\u0627\u0645\u062a\u200c\u0647\u0627...");
        processingProgressBar.setProgress(0, true);
    }

    static void showMarkerDetectionProgress(TestUploadActivity self) {
        self.showMarkerDetectionProgress();
    }

    static void showPreparingPreview60(TestUploadActivity self) {
        self.showPreparingPreview60();
    }

    static void showProcessingProgress60(TestUploadActivity self) {
        self.showProcessingProgress60();
    }

    static void showTestDetectionProgress60(TestUploadActivity self) {
        self.showTestDetectionProgress60();
    }

    static void showPreparingPreview200(TestUploadActivity self) {
        self.showPreparingPreview200();
    }

    static void showProcessingProgress200(TestUploadActivity self) {
        self.showProcessingProgress200();
    }

    static void showTestDetectionProgress200(TestUploadActivity self) {
        self.showTestDetectionProgress200();
    }

    static void showOptionProgress60(TestUploadActivity self, StringBuilder sb) {
        self.showOptionProgress60(sb);
    }

    static void showOptionProgress200(TestUploadActivity self, StringBuilder sb) {
        self.showOptionProgress200(sb);
    }

    static void showPreviewBitmap(TestUploadActivity self, Bitmap bitmap) {
        self.showPreviewBitmap(bitmap);
    }

    private void showPreviewBitmap(Bitmap bitmap) {
        sheetPreviewImageView.setImageBitmap(bitmap);
        stopCamera(true);
    }

    static boolean matchesCode60(StringBuilder sb, ParticipantModel p) {
        return p.getCode().equals(sb.toString());
    }

    static void appendAnswerDigit60(StringBuilder sb, Integer ansQ, int[] maxFill) {
        sb.append(String.valueOf(maxFill[0]));
    }

    private void showPreparingPreview60() {
        processingText.setText("\u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634...");
        processingProgressBar.setProgress(100, true);
    }

    private void showProcessingProgress60() {
        processingText.setText("\u067e\u0631\u062f\u0627\u0632\u0634 \u0628\u0631\u06af\u0647...");
        processingProgressBar.setProgress(25, true);
    }

    private void showOptionProgress60(StringBuilder sb) {
        processingText.setText("\u062a\u0634\u062e\u06cc\u0635 \u06af\u0632\u06cc\u0646\u0647\u200c\u0647\u0627...");
        processingProgressBar.setProgress(75, true);
        participantCodeInput.setText(sb.toString());
    }

    private void showTestDetectionProgress60() {
        processingText.setText("\u062a\u0634\u062e\u06cc\u0635 \u062f\u0627\u0648\u0637\u0644\u0628...");
        processingProgressBar.setProgress(50, true);
    }

    private void showPreparingPreview200() {
        processingText.setText("\u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634...");
        processingProgressBar.setProgress(100, true);
        processingOverlay.setVisibility(View.GONE);
    }

    private void showProcessingProgress200() {
        processingText.setText("\u067e\u0631\u062f\u0627\u0632\u0634 \u0628\u0631\u06af\u0647...");
        processingProgressBar.setProgress(25, true);
    }

    static boolean matchesCode200(StringBuilder sb, ParticipantModel p) {
        return p.getCode().equals(sb.toString());
    }

    static void appendAnswerDigit200(StringBuilder sb, Integer ansQ, int[] cases) {
        sb.append(String.valueOf(cases[0]));
    }

    private void showOptionProgress200(StringBuilder sb) {
        processingText.setText("\u062a\u0634\u062e\u06cc\u0635 \u06af\u0632\u06cc\u0646\u0647\u200c\u0647\u0627...");
        processingProgressBar.setProgress(75, true);
        participantCodeInput.setText(sb.toString());
    }

    private void showTestDetectionProgress200() {
        processingText.setText("\u062a\u0634\u062e\u06cc\u0635 \u062f\u0627\u0648\u0637\u0644\u0628...");
        processingProgressBar.setProgress(50, true);
    }

    private void stopCamera(boolean showImage) {
        // isPreviewActive is checked on the caller's thread and the view changes are posted. The
        // 200-question reader calls this from the worker thread, and views may only be changed on
        // the main thread.
        if (isPreviewActive) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mOpenCvCameraView.disableView();
                mOpenCvCameraView.setVisibility(View.GONE);
                scanFrameLayout.setVisibility(View.GONE);
                isPreviewActive = false;
                if (showImage) sheetFrameLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs on the worker thread. Returns the marked sheet as a bitmap when exactly 340 bubbles are
     * found and the code matches a participant, and null otherwise; both paths release the four
     * working Mats.
     */
    private Bitmap processAnswerSheet60s(Mat sheet) {
        // update progress overlay:
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProcessingProgress60();
            }
        });

        TickMeter tickMeter = new TickMeter();
        tickMeter.start();

        // create a new Mat to resize the scanned image:
        Mat warpPerspectiveSheet,
                sheetCopyImage,
                matBlur,
                thresholdSheetImage;
        warpPerspectiveSheet = new Mat();
        sheetCopyImage = new Mat();
        matBlur = new Mat();
        thresholdSheetImage = new Mat();

        // resize the scanned sheet image and apply image processing algorithms:
        Size warpSheetSize = new Size(1340.0, 2040.0);
        Imgproc.resize(sheet, warpPerspectiveSheet, warpSheetSize);
        Imgproc.cvtColor(warpPerspectiveSheet, sheetCopyImage, Imgproc.COLOR_BGR2GRAY);
        Imgproc.medianBlur(sheetCopyImage, matBlur, 5);
        Imgproc.adaptiveThreshold(matBlur, thresholdSheetImage, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 101, 2);

        // apply noise removal:
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        Imgproc.morphologyEx(thresholdSheetImage, thresholdSheetImage, Imgproc.MORPH_OPEN, kernel);
        kernel.release();

        List<MatOfPoint> contours = new ArrayList<>();
        HashMap<Integer, MatOfPoint> bounds = new HashMap<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(thresholdSheetImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        // keep the large contours that frame the bubble blocks:
        for (int c = 0; c < contours.size(); c++) {
            MatOfPoint boundingRect = contours.get(c);
            Rect bound = Imgproc.boundingRect(boundingRect);
            // A contour is kept as a bubble block when its bound has c from 200 to 700 and d of at
            // least 150. The contour index is the key because the hierarchy loop below matches
            // children by that index.
            if (bound.width <= 700 && bound.width >= 200 && bound.height >= 150) {
                bounds.put(c, boundingRect);
            }
        }

        // keep the child contours of each block that have the size of a bubble:
        List<MatOfPoint> thisBest = new ArrayList<>();
        for (Map.Entry<Integer, MatOfPoint> entry : bounds.entrySet()) {
            for (int rr = 0; rr < hierarchy.size(1); rr++) {
                double[] data = hierarchy.get(0, rr);
                int p = (int) data[3];

                if (p == entry.getKey()) {
                    Rect minimal = Imgproc.boundingRect(contours.get(rr));
                    // A child counts as a bubble only with c from 41 to 79 and d of at least 10.
                    // These ranges fit the fixed warp size above, so changing one means retuning
                    // the other.
                    if (minimal.width > 40 && minimal.width < 80 && minimal.height > 9) {
                        thisBest.add(contours.get(rr));
                    }
                }
            }
        }

        // check if all bubbles are found:
        if (thisBest.size() == 340) {
            runOnUiThread(this::showTestDetectionProgress60);

            // sort contours top to bottom, the first 100 bubbles are the participant code:
            SortedContoursResult sortedCont = Utility.sortContours(thisBest, "top-to-bottom");
            List<MatOfPoint> headerContour = new ArrayList<>(
                    sortedCont.sortedContours.subList(0, 100));
            List<MatOfPoint> sortedContoursTemp = new ArrayList<>(
                    sortedCont.sortedContours.subList(100, 340));
            List<Rect> sortedBoundRectTemp = new ArrayList<>(
                    sortedCont.sortedBoundingBoxes.subList(100, 340));

            // create storage of the detected participant code:
            StringBuilder participantCode = new StringBuilder();

            // for each code column, find the row (digit) with the most filled pixels:
            HashMap<Integer, int[]> allDigits = new HashMap<>();
            // The 100 code bubbles are cut into ten groups of ten in top-to-bottom order. The
            // group index l becomes the digit, and j2, after the left-to-right sort, is the
            // position within the code. A position whose most filled bubble lies in group 3 adds
            // the digit 3.
            for (int l = 0; l < 10; l++) {
                List<MatOfPoint> rowContours = Utility.sortContours(
                        new ArrayList<>(headerContour.subList(l * 10, l * 10 + 10)), "left-to-right").sortedContours;
                for (int j2 = 0; j2 < rowContours.size(); j2++) {
                    MatOfPoint ROI = rowContours.get(j2);

                    // create mask of the bubble to count pixels:
                    Mat mask = new Mat(
                            thresholdSheetImage.rows(),
                            thresholdSheetImage.cols(),
                            thresholdSheetImage.type(),
                            new Scalar(0, 0)
                    );
                    // draw the contour filled on the mask:
                    List<MatOfPoint> countoursToDraw = new ArrayList<>();
                    countoursToDraw.add(ROI);
                    Imgproc.drawContours(mask, countoursToDraw, -1, new Scalar(255), Imgproc.FILLED);

                    // count the foreground pixels inside the mask:
                    Mat dest = new Mat();
                    Core.bitwise_and(
                            thresholdSheetImage,
                            thresholdSheetImage,
                            dest,
                            mask
                    );
                    int count = Core.countNonZero(dest);
                    mask.release();
                    dest.release();

                    // keep the most filled bubble of the column:
                    int[] bubbleFillPercent = allDigits.get(j2);
                    // At l == 0 the map has no entry for j2 yet, so the first group always seeds
                    // it. Later groups replace it only when strictly more filled, so a tie keeps
                    // the smaller digit.
                    if (l == 0) {
                        allDigits.put(j2, new int[]{l, count});
                    } else if (count > bubbleFillPercent[1]) {
                        allDigits.put(j2, new int[]{l, count});
                    }
                }
            }

            // build the participant code from the detected digits:
            allDigits.forEach((column, maxFill) -> appendAnswerDigit60(participantCode, column, maxFill));

            // get all stored participants:
            List<ParticipantModel> participants = Utility.participants;
            // check participant code value with participants code:
            ParticipantModel result = participants.stream().filter(p -> matchesCode60(participantCode, p)).findAny().orElse(null);
            // if the code belongs to a participant then read the answers:
            if (result != null) {
                // Reached only when the read code equals a stored participant's code. Otherwise
                // the method returns null, no preview appears, and participantCodeInput stays
                // unchanged.
                runOnUiThread(() -> showOptionProgress60(participantCode));

                // extract the answers of the questions:
                HashMap<Integer, Integer> answeredQuestions;
                answeredQuestions = new HashMap<>();

                IntStream.range(0, 20).forEach(column -> {
                    scanAnswerBlock60(sortedContoursTemp, sortedBoundRectTemp, thresholdSheetImage,
                            answeredQuestions, warpPerspectiveSheet, column);
                });

                // testUpload is made only for a sheet that was read, so a frame that reads nothing
                // leaves the last read sheet to be saved.
                testUpload = new TestUploadModel();
                // fill answers of test upload object:
                testUpload.setAnswers(answeredQuestions);

                // performance calculation:
                tickMeter.stop();
                String performanceText = "Processing time: " + (int) Math.round(tickMeter.getTimeMilli()) + "ms";
                Imgproc.putText(
                        warpPerspectiveSheet,
                        performanceText,
                        new Point(warpPerspectiveSheet.width() - 500, 50.0), Imgproc.FONT_HERSHEY_SIMPLEX,
                        1.0,
                        new Scalar(0, 0.0, 0.0),
                        2
                );

                // convert OpenCV frame to Bitmap:
                Bitmap bitmap = Bitmap.createBitmap(
                        warpPerspectiveSheet.cols(),
                        warpPerspectiveSheet.rows(),
                        Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(
                        warpPerspectiveSheet,
                        bitmap
                );

                runOnUiThread(this::showPreparingPreview60);
                warpPerspectiveSheet.release();
                sheetCopyImage.release();
                matBlur.release();
                thresholdSheetImage.release();
                hierarchy.release();
                return bitmap;
            }
        }
        warpPerspectiveSheet.release();
        sheetCopyImage.release();
        matBlur.release();
        thresholdSheetImage.release();
        hierarchy.release();
        return null;
    }

    static void scanAnswerBlock60(List<MatOfPoint> sortedContoursTemp, List<Rect> sortedBoundRectTemp, Mat thresholdSheetImage,
                                  HashMap<Integer, Integer> answeredQuestions, Mat warpPerspectiveSheet, int column) {
        // 1. take the bubbles of the current column (three questions of four options):
        int zz = 12 * column;
        // Each group is 12 consecutive bubbles in top-to-bottom order, so group 3
        // takes answer bubbles 36 to 47. The four options of one question only sit
        // next to each other after the group is sorted left-to-right.
        List<MatOfPoint> obs = new ArrayList<>(sortedContoursTemp
                .subList(zz, zz + 12));
        List<Rect> bbs = new ArrayList<>(sortedBoundRectTemp
                .subList(zz, zz + 12));

        // 2. sort the bubbles of the column from left to right:
        SortedContoursResult sortedColumn = Utility.sortContours(obs, "left-to-right");
        obs.clear();
        bbs.clear();
        obs = sortedColumn.sortedContours;
        bbs = sortedColumn.sortedBoundingBoxes;

        // Question keys run down the sheet before across it. Group 5, third question
        // (j2 = 2) gives key 2 * 20 + 5 = 45. Keys cover 0 to 59 and every key gets a
        // value, which the CSV export relies on when it reads answers.get(q) from q =
        // 0.
        for (int j2 = 0; j2 < 3; j2++) {
            // 3. get all answers bound rect from current question:
            int questionKey = j2 * 20 + column;
            List<MatOfPoint> currentQuestion = new ArrayList<>(
                    obs.subList(j2 * 4, j2 * 4 + 4)
            );
            List<Rect> currentQuestionBound = new ArrayList<>(
                    bbs.subList(j2 * 4, j2 * 4 + 4)
            );

            // 4. check each bubble to calculate a score of bubble (filled pixel to all pixels ratio):
            int selection = -1;
            int countFilledQuery = 0;
            for (int g = 0; g < currentQuestion.size(); g++) {
                MatOfPoint ROI = currentQuestion.get(g);

                // 5. create mask of the bubble to count pixels:
                Mat mask = new Mat(
                        thresholdSheetImage.rows(),
                        thresholdSheetImage.cols(),
                        thresholdSheetImage.type(),
                        new Scalar(0, 0));
                // 6. draw the contour filled on the mask:
                List<MatOfPoint> countoursToDraw = new ArrayList<>();
                countoursToDraw.add(ROI);
                Imgproc.drawContours(mask, countoursToDraw, -1, new Scalar(255), Imgproc.FILLED);

                // 7. count the foreground pixels inside the mask:
                Mat dest = new Mat();
                Core.bitwise_and(
                        thresholdSheetImage,
                        thresholdSheetImage,
                        dest,
                        mask
                );
                int count = Core.countNonZero(dest);
                mask.release();
                dest.release();

                // 8. calculate score of fill bubble:
                Rect question = currentQuestionBound.get(g);
                float filledScore = (float) count / (question.width * question.height);
                // detectionSens is read as a percent. With detectionSens 40 and a
                // bound of c = 50, d = 20 (product 1000), count must exceed 400. If
                // several options pass, or none do, countFilledQuery is not 1.
                if (filledScore > Utility.detectionSens / 100.0F) {
                    selection = g;
                    countFilledQuery++;
                }
            }

            // 9. only a single filled bubble counts as an answer:
            if (countFilledQuery == 1) {
                // Stored answers are 1 to 4 for the chosen option. 0 covers both a
                // blank question and one with more than one mark.
                answeredQuestions.put(questionKey, selection + 1);
            } else {
                answeredQuestions.put(questionKey, 0);
            }

            // 10. mark the answer, or draw a line over the question without a single answer:
            if (selection > -1 && countFilledQuery == 1) {
                Imgproc.circle(
                        warpPerspectiveSheet,
                        currentQuestionBound.get(selection).tl(), 10,
                        new Scalar(255.0, 200.0)
                );
            } else {
                // A question without a single answer gets a line from the first
                // option's bound to the fourth's. p1 moves by half the first bound's d
                // and p2 back by half the fourth's; with d = 20 each end moves by 10.
                Point p1 = currentQuestionBound.get(0).tl();
                p1.y += currentQuestionBound.get(0).height / 2d;
                Rect b1 = currentQuestionBound.get(3);
                Point p2 = new Point(
                        b1.x + b1.width,
                        b1.y + b1.height
                );
                p2.y -= currentQuestionBound.get(3).height / 2d;

                Imgproc.line(
                        warpPerspectiveSheet,
                        p1,
                        p2,
                        new Scalar(0.0, 255.0)
                );
            }
        }
    }

    /**
     * Runs on the worker thread. Returns the marked sheet when exactly 900 bubbles are found and
     * the code matches a participant, and null otherwise.
     */
    private Bitmap processAnswerSheet200s(Mat sheet) {
        // update progress overlay:
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProcessingProgress200();
            }
        });

        TickMeter tickMeter = new TickMeter();
        tickMeter.start();

        // create a new Mat to resize the scanned image:
        Mat warpPerspectiveSheet,
                sheetCopyImage,
                matBlur,
                thresholdSheetImage;
        warpPerspectiveSheet = new Mat();
        sheetCopyImage = new Mat();
        matBlur = new Mat();
        thresholdSheetImage = new Mat();

        // resize the scanned sheet image and apply image processing algorithms:
        Size warpSheetSize = new Size(1340.0, 2040.0);
        Imgproc.resize(sheet, warpPerspectiveSheet, warpSheetSize);
        Imgproc.cvtColor(warpPerspectiveSheet, sheetCopyImage, Imgproc.COLOR_BGR2GRAY);
        Imgproc.medianBlur(sheetCopyImage, matBlur, 5);
        Imgproc.adaptiveThreshold(matBlur, thresholdSheetImage, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 101, 2);

        // apply noise removal:
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        Imgproc.morphologyEx(thresholdSheetImage, thresholdSheetImage, Imgproc.MORPH_OPEN, kernel);
        kernel.release();

        List<MatOfPoint> contours = new ArrayList<>();
        HashMap<Integer, MatOfPoint> bounds = new HashMap<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(thresholdSheetImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        // keep the large contours that frame the bubble blocks:
        for (int c = 0; c < contours.size(); c++) {
            MatOfPoint boundingRect = contours.get(c);
            Rect bound = Imgproc.boundingRect(boundingRect);
            // Same block filter with c capped at 600 instead of 700.
            if (bound.width <= 600 && bound.width >= 200 && bound.height >= 150) {
                bounds.put(c, boundingRect);
            }
        }

        List<MatOfPoint> thisBest = new ArrayList<>();

        // keep the child contours of each block that have the size of a bubble:
        for (Map.Entry<Integer, MatOfPoint> entry : bounds.entrySet()) {
            for (int rr = 0; rr < hierarchy.size(1); ++rr) {
                double[] data = hierarchy.get(0, rr);
                int p = (int) data[3];

                if (p == entry.getKey()) {
                    Rect minimal = Imgproc.boundingRect(contours.get(rr));
                    // Bubble filter for this layout: c from 26 to 55 and d of at least 9, tied to
                    // the same fixed warp size.
                    if (minimal.width > 25 && minimal.width < 56 && minimal.height > 8) {
                        thisBest.add(contours.get(rr));
                    }
                }
            }
        }

        // check if all bubbles are found:
        if (thisBest.size() == 900) {
            runOnUiThread(this::showTestDetectionProgress200);

            // sort contours top to bottom, the first 100 bubbles are the participant code:
            SortedContoursResult sortedCont = Utility.sortContours(thisBest, "top-to-bottom");
            List<MatOfPoint> headerContour = new ArrayList<>(
                    sortedCont.sortedContours.subList(0, 100));
            List<MatOfPoint> sortedContoursTemp = new ArrayList<>(
                    sortedCont.sortedContours.subList(100, 900));
            List<Rect> sortedBoundRectTemp = new ArrayList<>(
                    sortedCont.sortedBoundingBoxes.subList(100, 900));

            // create storage of the detected participant code:
            StringBuilder participantCode = new StringBuilder();

            // for each code column, find the row (digit) with the most filled pixels:
            HashMap<Integer, int[]> allDigits = new HashMap<>();

            for (int l = 0; l < 10; l++) {
                List<MatOfPoint> rowContours = Utility.sortContours(
                        new ArrayList<>(headerContour.subList(l * 10, l * 10 + 10)), "left-to-right").sortedContours;
                for (int j2 = 0; j2 < rowContours.size(); j2++) {
                    MatOfPoint ROI = rowContours.get(j2);

                    // create mask of the bubble to count pixels:
                    Mat mask = new Mat(
                            thresholdSheetImage.rows(),
                            thresholdSheetImage.cols(),
                            thresholdSheetImage.type(),
                            new Scalar(0, 0)
                    );
                    // draw the contour filled on the mask:
                    List<MatOfPoint> countoursToDraw = new ArrayList<>();
                    countoursToDraw.add(ROI);
                    Imgproc.drawContours(mask, countoursToDraw, -1, new Scalar(255), Imgproc.FILLED);

                    // count the foreground pixels inside the mask:
                    Mat dest = new Mat();
                    Core.bitwise_and(
                            thresholdSheetImage,
                            thresholdSheetImage,
                            dest,
                            mask
                    );
                    int count = Core.countNonZero(dest);
                    mask.release();
                    dest.release();

                    // keep the most filled bubble of the column:
                    int[] bubbleFillPercent = allDigits.get(j2);
                    if (l == 0) {
                        allDigits.put(j2, new int[]{l, count});
                    } else if (count > bubbleFillPercent[1]) {
                        allDigits.put(j2, new int[]{l, count});
                    }
                }
            }

            // build the participant code from the detected digits:
            allDigits.forEach((column, cases) -> appendAnswerDigit200(participantCode, column, cases));

            // get all stored participants:
            List<ParticipantModel> participants = Utility.participants;
            // check participant code value with participants code:
            ParticipantModel result = participants.stream().filter(p -> matchesCode200(participantCode, p)).findAny().orElse(null);
            // if the code belongs to a participant then read the answers:
            if (result != null) {
                runOnUiThread(() -> showOptionProgress200(participantCode));

                // extract the answers of the questions:
                HashMap<Integer, Integer> answeredQuestions;
                answeredQuestions = new HashMap<>();

                // The camera is stopped as soon as the participant matches, before the answers are
                // read. The later stopCamera from showPreviewBitmap posts nothing if this posted
                // task has already cleared isPreviewActive.
                stopCamera(true);

                IntStream.range(0, 40).forEach(column -> {
                    scanAnswerBlock200(sortedContoursTemp, sortedBoundRectTemp, thresholdSheetImage,
                            answeredQuestions, warpPerspectiveSheet, column);
                });

                runOnUiThread(this::showPreparingPreview200);

                // performance calculation:
                tickMeter.stop();
                String performanceText = "Processing time: " + (int) Math.round(tickMeter.getTimeMilli()) + "ms";
                Imgproc.putText(
                        warpPerspectiveSheet,
                        performanceText,
                        new Point(warpPerspectiveSheet.width() - 370, 50.0), Imgproc.FONT_HERSHEY_SIMPLEX,
                        0.7,
                        new Scalar(0.0, 255.0),
                        1
                );

                // testUpload is made only for a sheet that was read, so a frame that reads nothing
                // leaves the last read sheet to be saved.
                testUpload = new TestUploadModel();
                // fill answers of test upload object:
                testUpload.setAnswers(answeredQuestions);

                // convert OpenCV frame to Bitmap:
                Bitmap bitmap = Bitmap.createBitmap(
                        warpPerspectiveSheet.cols(),
                        warpPerspectiveSheet.rows(),
                        Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(
                        warpPerspectiveSheet,
                        bitmap
                );

                warpPerspectiveSheet.release();
                sheetCopyImage.release();
                matBlur.release();
                thresholdSheetImage.release();
                hierarchy.release();
                return bitmap;
            }
        }
        warpPerspectiveSheet.release();
        sheetCopyImage.release();
        matBlur.release();
        thresholdSheetImage.release();
        hierarchy.release();
        return null;
    }

    static void scanAnswerBlock200(List<MatOfPoint> sortedContoursTemp, List<Rect> sortedBoundRectTemp, Mat thresholdSheetImage,
                                   HashMap<Integer, Integer> answeredQuestions, Mat warpPerspectiveSheet, int column) {
        // 1. take the bubbles of the current column (five questions of four options):
        int zz = 20 * column;
        // Each group is 20 consecutive bubbles in top-to-bottom order, so group 3
        // takes answer bubbles 60 to 79.
        List<MatOfPoint> obs = new ArrayList<>(sortedContoursTemp
                .subList(zz, zz + 20));
        List<Rect> bbs = new ArrayList<>(sortedBoundRectTemp
                .subList(zz, zz + 20));

        // 2. sort the bubbles of the column from left to right:
        SortedContoursResult sortedColumn = Utility.sortContours(obs, "left-to-right");
        obs.clear();
        bbs.clear();
        obs = sortedColumn.sortedContours;
        bbs = sortedColumn.sortedBoundingBoxes;

        // Same key scheme with 40 groups. Group 7, fourth question (j2 = 3) gives key
        // 3 * 40 + 7 = 127, and keys cover 0 to 199.
        for (int j2 = 0; j2 < 5; j2++) {
            // 3. get all answers bound rect from current question:
            int questionKey = j2 * 40 + column;
            List<MatOfPoint> currentQuestion = new ArrayList<>(
                    obs.subList(j2 * 4, j2 * 4 + 4)
            );
            List<Rect> currentQuestionBound = new ArrayList<>(
                    bbs.subList(j2 * 4, j2 * 4 + 4)
            );

            // 4. check each bubble to calculate a score of bubble (filled pixel to all pixels ratio):
            int selection = -1;
            int countFilledQuery = 0;
            for (int g = 0; g < currentQuestion.size(); g++) {
                MatOfPoint ROI = currentQuestion.get(g);

                // 5. create mask of the bubble to count pixels:
                Mat mask = new Mat(
                        thresholdSheetImage.rows(),
                        thresholdSheetImage.cols(),
                        thresholdSheetImage.type(),
                        new Scalar(0, 0));
                // 6. draw the contour filled on the mask:
                List<MatOfPoint> countoursToDraw = new ArrayList<>();
                countoursToDraw.add(ROI);
                Imgproc.drawContours(mask, countoursToDraw, -1, new Scalar(255), Imgproc.FILLED);

                // 7. count the foreground pixels inside the mask:
                Mat dest = new Mat();
                Core.bitwise_and(
                        thresholdSheetImage,
                        thresholdSheetImage,
                        dest,
                        mask
                );
                int count = Core.countNonZero(dest);

                // 8. release the mask object:
                mask.release();
                dest.release();

                // 9. calculate score of fill bubble:
                Rect question = currentQuestionBound.get(g);
                float filledScore = (float) count / (question.width * question.height);
                if (filledScore > Utility.detectionSens / 100.0F) {
                    selection = g;
                    countFilledQuery++;
                }
            }

            // 10. only a single filled bubble counts as an answer:
            if (countFilledQuery == 1) {
                answeredQuestions.put(questionKey, selection + 1);
            } else {
                answeredQuestions.put(questionKey, 0);
            }

            // 11. mark the answer, or draw a line over the question without a single answer:
            if (selection > -1 && countFilledQuery == 1) {
                Imgproc.circle(
                        warpPerspectiveSheet,
                        currentQuestionBound.get(selection).tl(), 10,
                        new Scalar(255.0, 200.0));
            } else {
                Point p1 = currentQuestionBound.get(0).tl();
                p1.y += currentQuestionBound.get(0).height / 2d;
                Rect b1 = currentQuestionBound.get(3);
                Point p2 = new Point(
                        b1.x + b1.width,
                        b1.y + b1.height
                );
                p2.y -= currentQuestionBound.get(3).height / 2d;

                Imgproc.line(
                        warpPerspectiveSheet,
                        p1,
                        p2,
                        new Scalar(0.0, 255.0)
                );
            }
        }
    }

    /*
     * implementation of methods that manages app's data:
     */

    private void loadSheetsFromFile() {
        // Without a selected test (the page re-created after the app was ended) nothing is stored.
        if (selectedTest == null) return;
        // uses shared preference file to read existing data:
        String sa = sharedPref.getString("sheets_of_answer_" + selectedTest.getId(), null);
        // The list is stored per test under "sheets_of_answer_" plus the test id, the same key
        // saveSheetsInFile writes. selectedTest must be non-null here.
        if (sa != null) {
            Type type = new TypeToken<ArrayList<TestUploadModel>>() {}.getType();
            Gson gson = new Gson();
            TypeToken typeToken = TypeToken.get(type);
            JsonReader jsonReader = new JsonReader(new StringReader(sa));
            Object result = null;
            // an empty document gives no list:
            boolean isEmptyDocument = true;
            jsonReader.setLenient(true);
            try {
                jsonReader.peek();
                isEmptyDocument = false;
                // Malformed stored data is not skipped: the error is rethrown and reaches
                // onCreate.
                result = gson.getAdapter(typeToken).read(jsonReader);
            } catch (EOFException e) {
                if (!isEmptyDocument) {
                    throw new JsonSyntaxException(e);
                }
            } catch (IllegalStateException e) {
                throw new JsonSyntaxException(e);
            } catch (IOException e) {
                throw new JsonSyntaxException(e);
            } catch (AssertionError e) {
                throw new AssertionError("AssertionError (GSON 2.10.1): " + e.getMessage(), e);
            } finally {
                jsonReader.setLenient(false);
            }
            // make sure the whole document was read:
            if (result != null) {
                try {
                    if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                        throw new JsonSyntaxException("JSON document was not fully consumed.");
                    }
                } catch (MalformedJsonException e) {
                    throw new JsonSyntaxException(e);
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }
            }
            sheetsOfAnswer = (List<TestUploadModel>) result;
        }
    }

    private void saveSheetsInFile() {
        if (selectedTest == null) return;
        // uses shared preference file to write data on current screen (update the sheetsOfAnswer):
        Gson gson = new Gson();
        List<TestUploadModel> sheets = sheetsOfAnswer;
        StringWriter writer = new StringWriter();
        try {
            if (sheets == null) {
                gson.toJson(JsonNull.INSTANCE, gson.newJsonWriter(writer));
            } else {
                // Written using the list's runtime class and read back in loadSheetsFromFile as
                // ArrayList<TestUploadModel>.
                gson.toJson(sheets, sheets.getClass(), gson.newJsonWriter(writer));
            }
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
        String json = writer.toString();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("sheets_of_answer_" + selectedTest.getId(), json);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
