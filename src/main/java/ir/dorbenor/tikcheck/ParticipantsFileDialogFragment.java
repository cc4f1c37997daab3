/*
 * Shows a dialog with two jobs: saving a bundled CSV template into the device's Downloads
 * collection, and importing participants from a CSV file the user picks. A picked file is read
 * fully into memory first. Each row that passes the grade check is then sent to the server one
 * after another, and each accepted participant is added to the adapter the caller passed in. While
 * an import runs, the import button is disabled and a progress bar replaces its label; completion
 * or the first error puts them back. Every subscription goes into one CompositeDisposable, which
 * is disposed when the fragment is destroyed.
 */
package ir.dorbenor.tikcheck;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.button.MaterialButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.rxjava3.schedulers.Schedulers;
import com.opencsv.CSVReader;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import ir.dorbenor.tikcheck.adapter.ParticipantsAdapter;
import ir.dorbenor.tikcheck.model.API_AddParticipantModel;
import ir.dorbenor.tikcheck.utils.ApiException;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;

import retrofit2.Response;

public class ParticipantsFileDialogFragment extends DialogFragment {
    private ImageView closeIcon;
    private MaterialButton getTemplateFileButton, importParticipantsFileButton;
    private ProgressBar importProgressBar;
    /**
     * The caller's adapter: handleResponse adds each accepted participant to it, so the caller's
     * list grows while the import runs. It is null only in a dialog re-created by the fragment
     * manager.
     */
    private ParticipantsAdapter adapter;
    private ApiService apiService;
    /**
     * Set in onCreateDialog; saveTemplateFile reads assets through it, so that method needs the
     * dialog to have been created.
     */
    private Context context;
    /**
     * Registered in onCreateDialog with the GetContent contract; its result, a content Uri or
     * null, is handed to onPickFile.
     */
    private ActivityResultLauncher<String> filePicker;
    /**
     * One composite for the fragment's whole life; once onDestroy disposes it, anything added
     * later is disposed at once instead of running.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public ParticipantsFileDialogFragment(ParticipantsAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * For the fragment manager, which re-creates a shown dialog after the activity is re-created.
     * The re-created dialog has lost its adapter and closes itself.
     */
    public ParticipantsFileDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adapter == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // A null parent is allowed because the dialog builder, not a view group, takes this view,
        // which is why the lint warning is suppressed.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_participants_file, null);
        apiService = ApiHelper.getApiService();
        context = requireContext();

        closeIcon = view.findViewById(R.id.closeIcon);
        getTemplateFileButton = view.findViewById(R.id.getTemplateFile);
        importParticipantsFileButton = view.findViewById(R.id.importParticipantsFile);
        importProgressBar = view.findViewById(R.id.progressBar);

        filePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> onPickFile(result));

        closeIcon.setOnClickListener(new ParticipantsFileClickListener(this, 0));
        getTemplateFileButton.setOnClickListener(this::saveTemplateFile);
        importParticipantsFileButton.setOnClickListener(v -> launchFilePicker(this, v));

        builder.setView(view);

        return builder.create();
    }

    /**
     * Registered as a field initializer so that it exists before the fragment is created, as the
     * Activity Result API requires; a denied write permission only produces a long toast.
     */
    private final ActivityResultLauncher<String> requestPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        if (!(Boolean) granted) {
            Toast.makeText(requireContext(), "برنامه برای ایجاد فایل خروجی نیاز به \"دسترسی نوشتن\" دارد!", Toast.LENGTH_LONG).show();
        }
    });

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops an import that is still running, so no later callback touches this
        // fragment's views.
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    private static void launchFilePicker(ParticipantsFileDialogFragment instance, View v) {
        // GetContent offers only content matching this MIME type, and the chosen Uri arrives in
        // onPickFile.
        instance.filePicker.launch("text/comma-separated-values");
    }

    // Copies the bundled CSV template into the Downloads folder
    private void saveTemplateFile(View view) {
        AssetManager assets = context.getAssets();
        try {
            InputStream input = assets.open("students_template.csv");
            ContentResolver resolver = requireContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", "students.csv");
            values.put("mime_type", "text/csv");
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            // Inserting into MediaStore.Downloads with the Downloads directory as relative path
            // creates a new entry named students.csv, and the returned stream writes into it; this
            // collection exists from API 29 on.
            OutputStream output = resolver.openOutputStream(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values));
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read signals end of stream with -1; a 2500-byte
            // asset is copied as 1024, 1024 and 452 bytes before the loop stops.
            while (true) {
                int read = input.read(buffer);
                if (read <= 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
            Toast.makeText(requireContext(), "فایل students.csv با موفقیت در پوشه Downloads ذخیره شد.", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // If the asset cannot be opened or the file cannot be written, the exception message
            // is shown in a short toast instead of the success toast.
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("CheckResult")
    public void onPickFile(Uri uri) {
        // GetContent gives a null Uri when the user backs out, and then nothing happens.
        if (uri != null) {
            // The whole file is read into the list inside this block, so the stream is closed
            // before any request is sent.
            try (InputStream inputStream = requireActivity().getContentResolver().openInputStream(uri)) {
                CSVReader reader = new CSVReader(new InputStreamReader(inputStream));

                String[] line;
                LinkedList<String[]> data = new LinkedList<>();
                // readNextSilently returns null at end of input, which ends the loop; every row, a
                // header included, is kept for the filter to judge.
                while ((line = reader.readNextSilently()) != null) {
                    if (line != null) data.add(line);
                }

                // A file with no rows starts nothing and leaves the button as it was.
                if (!data.isEmpty()) {
                    // The button stays disabled, with its label replaced by the progress bar,
                    // until onRequestComplete or onRequestError restores them.
                    importParticipantsFileButton.setClickable(false);
                    importParticipantsFileButton.setText("");
                    importProgressBar.setVisibility(View.VISIBLE);

                    // concatMap sends one request at a time in file order and starts a row's
                    // request only after the previous one finishes. subscribeOn moves the work to
                    // the io scheduler, and observeOn brings completion and errors back to the
                    // main thread, where the views are changed. An error from any row ends the
                    // stream: rows already accepted stay in the list and later rows are not sent.
                    compositeDisposable.add(Observable.fromIterable(data)
                            // Keep only rows whose grade lies between 5 and 18
                            .filter(new ApiCallbacks(10))
                            .concatMap(new ParticipantsFileCallback(this, 0))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete(new ParticipantsFileCallback(this, 0))
                            .subscribe(new ApiCallbacks(11), new ParticipantsFileCallback(this, 0))
                    );
                }

            } catch (IOException e) {
                Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Static entry points used by ParticipantsFileClickListener, ParticipantsFileCallback and ApiCallbacks.
    static void onFirstButtonClick(ParticipantsFileDialogFragment instance, View v) {
        instance.getDialog().cancel();
    }

    static void onSecondButtonClick(ParticipantsFileDialogFragment instance, View v) {
        instance.saveTemplateFile(v);
    }

    static void onThirdButtonClick(ParticipantsFileDialogFragment instance, View v) {
        launchFilePicker(instance, v);
    }

    /**
     * Lets the callback objects outside this class reach the private parseRow.
     */
    static ObservableSource parseRow(ParticipantsFileDialogFragment instance, String[] row) {
        return instance.parseRow(row);
    }

    static SingleSource handleResponse(ParticipantsFileDialogFragment instance, Response response) throws ApiException {
        return instance.handleResponse(response);
    }

    static void onRequestComplete(ParticipantsFileDialogFragment instance) {
        instance.onRequestComplete();
    }

    static void onRequestError(ParticipantsFileDialogFragment instance, Throwable throwable) {
        instance.onRequestError(throwable);
    }

    static boolean isGradeValid(String[] row) {
        // A row with fewer than two columns has no grade and is dropped.
        if (row.length < 2) return false;
        // Spaces around the grade are dropped, for parseRow too.
        row[1] = row[1].trim();
        // Only one to nine digits pass, so signs, decimals and blanks fail, and the largest
        // accepted value, 999999999, still fits in an int.
        if (!row[1].matches("[0-9]{1,9}")) return false;
        // A non-numeric grade, such as a header row's "grade", makes
        // parseInt throw NumberFormatException, so the line above drops the
        // row.
        int grade = Integer.parseInt(row[1]);
        // Both ends count: " 07 " trims to "07" and passes as 7, while "4" and "19" fail.
        return grade >= 5 && grade <= 18;
    }

    /**
     * Runs once for each kept row inside concatMap. Column 0 is the name and column 1 the grade,
     * already trimmed and checked by isGradeValid. A missing column 2 becomes an empty string and
     * a missing column 3 becomes 0. Column 3 is not checked by the filter, so a non-numeric value
     * there throws NumberFormatException, which ends the import through onRequestError with status
     * -1.
     */
    private ObservableSource parseRow(String[] row) {
        String name = row[0];
        String gradeString = Utility.getGradeString(Integer.parseInt(row[1]));
        String extra = row.length > 2 ? row[2] : "";
        int extraNumber = row.length > 3 ? Integer.parseInt(row[3]) : 0;
        // Utility.authToken is read at the moment each row's request is built.
        Single<Response<API_AddParticipantModel>> request = apiService.addParticipant(Utility.authToken, name, gradeString, extra, extraNumber);
        return request.flatMap(new ParticipantsFileCallback(this, 1)).toObservable();
    }

    /**
     * Turns one HTTP response into a result or an ApiException. A non-2xx response reports its
     * HTTP code and message, a body status of 100 counts as success, any other body status is
     * reported with the server's message, and a missing body gives status 0.
     */
    private SingleSource handleResponse(Response response) throws ApiException {
        Response result = (Response) response;
        if (!result.isSuccessful()) {
            throw new ApiException(result.code(), result.message());
        }
        API_AddParticipantModel model = (API_AddParticipantModel) result.body();
        if (model != null && model.getStatus() == 100) {
            // The adapter change is posted to the UI thread because this method runs inside the
            // chain that subscribeOn placed on the io scheduler.
            requireActivity().runOnUiThread(() -> adapter.addParticipant(model.getParticipant()));
            // The shared code is overwritten on each success, so after an import it holds the
            // value from the last accepted row.
            Utility.newParticipantCode = model.getNewParticipantCode();
            return Single.just(model);
        }
        if (model != null) {
            throw new ApiException(model.getStatus(), model.getMessage());
        }
        throw new ApiException(0, "خطا در ارتباط با سرور!");
    }

    /**
     * Reached on the main thread through observeOn, only after every kept row has been sent and
     * accepted.
     */
    private void onRequestComplete() {
        Toast.makeText(requireContext(), "داوطلبین با موفقیت ایجاد شدند.", Toast.LENGTH_LONG).show();
        importParticipantsFileButton.setClickable(true);
        importParticipantsFileButton.setText("بارگذاری فایل");
        importProgressBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing with the model, because handleResponse has already added the participant and
     * stored the new code.
     */
    static void consumeModel(API_AddParticipantModel model) {
        // Participants are added to the list as each response arrives
    }

    /**
     * Restores the button and progress bar, then shows the message followed by the status in
     * parentheses: an HTTP 500 failure ends in "(500)", a missing body in "(0)", and an exception
     * that is not an ApiException in "(-1)".
     */
    private void onRequestError(Throwable throwable) {
        importParticipantsFileButton.setClickable(true);
        importParticipantsFileButton.setText("بارگذاری فایل");
        importProgressBar.setVisibility(View.GONE);
        boolean isApiException = throwable instanceof ApiException;
        int statusCode = isApiException ? ((ApiException) throwable).getStatusCode() : -1;
        String message = isApiException ? ((ApiException) throwable).getErrorMessage() : throwable.getMessage();
        Toast.makeText(requireContext(), message + " (" + statusCode + ")", Toast.LENGTH_LONG).show();
    }
}
