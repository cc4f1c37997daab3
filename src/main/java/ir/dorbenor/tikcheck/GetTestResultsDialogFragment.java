/*
 * Shows a dialog where the user picks a grade and a file type for one test, then runs a three-step
 * server chain and saves the downloaded file into the device's Downloads collection. Pressing the
 * export button calls exportResults, then downloadResults with the file name the server returns,
 * then deleteResultsFile with a server-side name. The export and file responses travel through the
 * chain together as a Pair. Requests run on the io scheduler, while saving, error toasts and the
 * button reset run on the main thread. The subscription is kept in disposable so that resetButton
 * and onDestroy can cancel it.
 */
package ir.dorbenor.tikcheck;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.button.MaterialButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ir.dorbenor.tikcheck.model.API_ExportResultsModel;
import ir.dorbenor.tikcheck.model.API_GeneralModel;
import ir.dorbenor.tikcheck.model.TestModel;
import ir.dorbenor.tikcheck.utils.ApiException;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class GetTestResultsDialogFragment extends DialogFragment {
    private ApiService apiService;
    private Context context;
    private ImageView closeIcon;
    private TextView dialogTitle;
    private AutoCompleteTextView gradeInput;
    private AutoCompleteTextView exportTypeInput;
    private MaterialButton exportResultsButton;
    private ProgressBar saveProgressBar;
    private Disposable disposable;
    /**
     * Stays null only when the no-argument constructor was used, which onCreate checks for.
     */
    private TestModel selectedTest = null;

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the fragment is created.
     */
    private final ActivityResultLauncher<String> requestPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // Only a denial is handled here: a grant does not start the export, so the user
                // has to tap the button again.
                if (!(Boolean) isGranted) {
                    Toast.makeText(requireContext(), "برنامه برای ایجاد فایل خروجی نیاز به \"دسترسی نوشتن\" دارد!", Toast.LENGTH_LONG).show();
                }
            }
    );

    public GetTestResultsDialogFragment(TestModel testModel) {
        this.selectedTest = testModel;
    }

    /**
     * For the fragment manager, which re-creates a shown dialog after the activity is re-created.
     * The re-created dialog has lost its test and closes itself.
     */
    public GetTestResultsDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes a dialog that has no test, because onCreateDialog reads the test's name and
        // grades.
        if (selectedTest == null) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());
        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_get_test_results, null);

        apiService = ApiHelper.getApiService();
        context = requireContext();
        closeIcon = rootView.findViewById(R.id.closeIcon);
        dialogTitle = rootView.findViewById(R.id.dialogTitle);
        gradeInput = rootView.findViewById(R.id.gradeInput);
        exportTypeInput = rootView.findViewById(R.id.exportTypeInput);
        exportResultsButton = rootView.findViewById(R.id.exportResultsButton);
        saveProgressBar = rootView.findViewById(R.id.progressBar);

        dialogTitle.setText("دریافت نتایج " + selectedTest.getName());

        //create an ArrayList containing all grades in their readable form
        List<String> gradeList = new ArrayList<>(selectedTest.getGrades().size());
        for (int grade : selectedTest.getGrades()) {
            gradeList.add(Utility.getGradeString(grade));
        }

        //set drawn list of grades as input data
        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<>(requireContext(), R.layout.autocompleteview_option_layout, gradeList);
        gradeInput.setAdapter(gradeAdapter);
        // Preselects the first grade without filtering the dropdown. An empty grade list makes
        // get(0) throw IndexOutOfBoundsException, so the test needs at least one grade.
        gradeInput.setText(gradeList.get(0), false);

        //create and set a list of export types as file types
        List<String> exportTypeList = new ArrayList<>(2);
        exportTypeList.add("PDF");
        exportTypeList.add("Excel");

        ArrayAdapter<String> exportTypeAdapter = new ArrayAdapter<>(requireContext(), R.layout.autocompleteview_option_layout, exportTypeList);
        exportTypeInput.setAdapter(exportTypeAdapter);
        // Passing false keeps the dropdown from filtering or opening when the default type is set.
        exportTypeInput.setText("PDF", false);

        closeIcon.setOnClickListener(v -> getDialog().cancel());

        exportResultsButton.setOnClickListener(v -> {
            // Only Android 9 and below need the write permission for Downloads; from 10 on it is never granted.
            if (!Utility.isPermissionGranted(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // The export does not run on this tap; it waits for the user to grant the
                // permission and tap again.
                requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                // Clearing the label and turning off clicks stops a second export from starting
                // while one is running. resetButton restores both.
                exportResultsButton.setText("");
                exportResultsButton.setClickable(false);
                saveProgressBar.setVisibility(View.VISIBLE);

                int gradeInt = Utility.getGradeInt(gradeInput.getText().toString());
                // Only the exact text "Excel" selects .xlsx; any other value falls back to .pdf,
                // and the MIME type on the next line follows the same test.
                String fileExt = exportTypeInput.getText().toString().equals("Excel") ? ".xlsx" : ".pdf";
                String mimeType = exportTypeInput.getText().toString().equals("Excel") ?
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "application/pdf";

                // The displayed type text, "PDF" or "Excel", is sent as-is as the export type.
                Single<Response<API_ExportResultsModel>> exportRequest = apiService.exportResults(Utility.authToken, selectedTest.getId(), gradeInt, exportTypeInput.getText().toString());

                //once the server has created the file, download it and keep both responses
                Function downloadResults = new TestResultsDialogCallback(this);

                //after a successful download, delete the exported file from the server
                Function deleteServerFile = result -> {
                    // The Pair holds the export response first and the file response second, the
                    // order set in toResponsePair.
                    Pair responsePair = (Pair) result;
                    Response<API_ExportResultsModel> exportResponse = (Response<API_ExportResultsModel>) responsePair.first;
                    Response<ResponseBody> fileResponse = (Response<ResponseBody>) responsePair.second;

                    if (fileResponse.isSuccessful()) {
                        // The server-side name is school id, test name, numeric grade and
                        // extension joined by underscores. For example, school 12, test "Math",
                        // grade 9 and PDF give "12_Math_9.pdf".
                        String fileName = Utility.schoolInfo.getId() + "_" + selectedTest.getName() + "_" + gradeInt + fileExt;
                        Single<Response<API_GeneralModel>> deleteRequest = apiService.deleteResultsFile(Utility.authToken, fileName);
                        // The delete response is wrapped only so that the chain still emits the
                        // export and file pair expected by saveFile.
                        Function keepPair = deleteResponse -> toResponsePairFromThree(exportResponse, fileResponse, (Response) deleteResponse);
                        return deleteRequest.map(keepPair);
                    } else {
                        // Throwing here turns a failed download into an error, so the chain skips
                        // saveFile and calls the error consumer with the HTTP code and message.
                        throw new ApiException(fileResponse.code(), fileResponse.message());
                    }
                };

                // Each flatMap starts the next request only after the previous Single succeeds,
                // giving the order export, then download, then delete.
                Single exportThenDownload = exportRequest.flatMap(downloadResults);
                //run the requests on the io scheduler and deliver the result on the main thread
                Single requests = exportThenDownload.flatMap(deleteServerFile).subscribeOn(Schedulers.io());
                Scheduler mainThread = AndroidSchedulers.mainThread();

                //reset the button after success or failure
                Action resetButton = new TestResultsDialogCallback(this);

                Consumer saveFile = result -> {
                    Pair responsePair = (Pair) result;
                    Response<API_ExportResultsModel> exportResponse = (Response<API_ExportResultsModel>) responsePair.first;
                    Response<ResponseBody> fileResponse = (Response<ResponseBody>) responsePair.second;

                    try {
                        //store the downloaded file in the downloads folder
                        ContentResolver resolver = context.getContentResolver();

                        // The local name is the test name, a space, the grade text shown in the
                        // input, and the extension. It differs from the server-side name built
                        // above.
                        String fileName = selectedTest.getName() + " " + gradeInput.getText().toString() + fileExt;
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                        // RELATIVE_PATH puts the new entry under the shared Downloads directory.
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                        OutputStream outputStream = resolver.openOutputStream(uri);
                        // bytes() reads the whole response body into memory before it is written
                        // to the stream.
                        outputStream.write(fileResponse.body().bytes());
                        outputStream.flush();
                        outputStream.close();

                        Toast.makeText(context, "نتایج با موفقیت در پوشه Downloads ذخیره شدند.", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        // Only IOException is caught here; this shows a toast and leaves the
                        // button to be reset by doFinally.
                        Toast.makeText(context, "خطا در نوشتن فایل!", Toast.LENGTH_SHORT).show();
                    }
                };

                Consumer showError = new TestResultsDialogCallback(this);

                // The observer sends a success to saveFile and an error to showError. It is also a
                // Disposable, so it is stored for cancelling later.
                ConsumerSingleObserver observer = new ConsumerSingleObserver(saveFile, showError);
                //subscribe, turning unexpected subscription failures into a NullPointerException
                try {
                    // observeOn comes before doFinally, so resetButton runs on the main thread
                    // after saveFile or the error consumer finishes, and also after a dispose.
                    Single finishingObserver = requests.observeOn(mainThread).doFinally(resetButton);
                    try {
                        finishingObserver.subscribe(observer);
                    } catch (NullPointerException e) {
                        // A NullPointerException is rethrown as is. Any other throwable is first
                        // passed to Exceptions.throwIfFatal, then wrapped as the cause of a new
                        // NullPointerException.
                        throw e;
                    } catch (Throwable e) {
                        Exceptions.throwIfFatal(e);
                        NullPointerException failure = new NullPointerException("subscribeActual failed");
                        failure.initCause(e);
                        throw failure;
                    }
                } catch (NullPointerException e) {
                    // The outer handlers apply the same mapping as the inner ones to anything
                    // thrown while observeOn and doFinally build the chain.
                    throw e;
                } catch (Throwable e) {
                    Exceptions.throwIfFatal(e);
                    NullPointerException failure = new NullPointerException("subscribeActual failed");
                    failure.initCause(e);
                    throw failure;
                }
                // Stored so that resetButton and onDestroy can cancel a chain that is still
                // running.
                disposable = observer;
            }
        });

        //set the inflated layout as the dialog's view
        dialog.setView(rootView);

        return dialog.create();
    }

    /**
     * These static methods forward to private instance methods, so code outside this class can
     * reach them through an owner reference.
     */
    static void handleExportError(GetTestResultsDialogFragment owner, Throwable throwable) {
        owner.showError(throwable);
    }

    static Object fetchExportedFile(GetTestResultsDialogFragment owner, Response resultResponse) throws ApiException {
        return owner.downloadResults(resultResponse);
    }

    static void resetExportState(GetTestResultsDialogFragment owner) {
        owner.resetButton();
    }

    /**
     * The pair's order is a contract: first is the export response and second is the file
     * response, and both consumers read them by position.
     */
    static Pair toResponsePair(Response exportResponse, Response fileResponse) {
        return new Pair<>(exportResponse, fileResponse);
    }

    /**
     * The delete response is ignored: the pair of the export and file responses passes on.
     */
    static Pair toResponsePairFromThree(Response exportResponse, Response fileResponse, Response deleteResponse) {
        return toResponsePair(exportResponse, fileResponse);
    }

    /**
     * Returns a Single, typed as Object so it fits flatMap, that downloads the named file and
     * pairs the export response with the download response. Only status 100 in the body leads to
     * the download; any other status becomes an ApiException with that status and message.
     */
    private Object downloadResults(Object result) throws ApiException {
        Response<API_ExportResultsModel> response = (Response<API_ExportResultsModel>) result;
        if (response.isSuccessful()) {
            API_ExportResultsModel apiResponse = response.body();
            if (apiResponse != null) {
                if (apiResponse.getStatus() == 100) {
                    Single<Response<ResponseBody>> fileRequest = apiService.downloadResults(apiResponse.getFileName());
                    Function pairWithFile = fileResponse -> toResponsePair(response, (Response) fileResponse);
                    return fileRequest.map(pairWithFile);
                } else {
                    throw new ApiException(apiResponse.getStatus(), apiResponse.getMessage());
                }
            }
            else {
                // A successful HTTP response with no body is reported with code 0.
                throw new ApiException(0, "خطا در ارتباط با سرور!");
            }
        } else {
            throw new ApiException(response.code(), response.message());
        }
    }

    private void resetButton() {
        // Disposing an observer that has already finished has no effect; the check only skips the
        // call when there is nothing left to dispose.
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
        exportResultsButton.setText("دریافت نتایج");
        exportResultsButton.setClickable(true);
        saveProgressBar.setVisibility(View.GONE);
    }

    private void showError(Object result) {
        Throwable throwable = (Throwable) result;
        // Errors that are not ApiException report code -1 and their own message. For example,
        // ApiException(404, "Not Found") shows "Not Found (404)", and a plain timeout exception
        // shows its message followed by "(-1)".
        int responseCode = (throwable instanceof ApiException) ? ((ApiException) throwable).getStatusCode() : -1;
        String errorMessage = (throwable instanceof ApiException) ? ((ApiException) throwable).getErrorMessage() : throwable.getMessage();
        Toast.makeText(requireContext(), errorMessage + " (" + responseCode + ")", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running chain so that none of its callbacks touch this dialog's views after it
        // is destroyed.
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }
}
