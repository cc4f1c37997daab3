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
import androidx.fragment.app.a0_2;

import b.c_2;

import com.google.android.material.button.MaterialButton;

import f.d_2;

import i3.e_2;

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

/**
 * Dialog that copies a bundled CSV template to Downloads and imports a picked CSV, adding each
 * participant the server creates to the adapter passed in.
 */
public class ParticipantsFileDialogFragment extends DialogFragment {
    private ImageView closeIcon;
    private MaterialButton getTemplateFileButton, importParticipantsFileButton;
    private ProgressBar importProgressBar;
    private ParticipantsAdapter adapter;
    private ApiService apiService;
    private Context context;
    private c_2 filePicker;
    private M2.a_2 compositeDisposable = new M2.a_2();

    public ParticipantsFileDialogFragment(ParticipantsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        L3.i_2 builder = new L3.i_2(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_participants_file, null);
        apiService = ApiHelper.getApiService();
        context = requireContext();

        closeIcon = view.findViewById(R.id.closeIcon);
        getTemplateFileButton = view.findViewById(R.id.getTemplateFile);
        importParticipantsFileButton = view.findViewById(R.id.importParticipantsFile);
        importProgressBar = view.findViewById(R.id.progressBar);

        filePicker = registerForActivityResult(new a0_2(1), result -> onPickFile((Uri) result));

        closeIcon.setOnClickListener(v -> getDialog().cancel());
        getTemplateFileButton.setOnClickListener(this::saveTemplateFile);
        importParticipantsFileButton.setOnClickListener(v -> launchFilePicker(this, v));

        ((d_2) builder.b).j = view;

        return builder.c();
    }

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, before it can be started. Only a refusal gets a toast; a grant does nothing
     * further.
     */
    private final c_2 requestPermission = registerForActivityResult(new a0_2(3), granted -> {
        if (!(Boolean) granted) {
            Toast.makeText(requireContext(), "برنامه برای ایجاد فایل خروجی نیاز به \"دسترسی نوشتن\" دارد!", Toast.LENGTH_LONG).show();
        }
    });

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!compositeDisposable.b) {
            compositeDisposable.dispose();
        }
    }

    private static void launchFilePicker(ParticipantsFileDialogFragment instance, View v) {
        instance.filePicker.a("text/comma-separated-values");
    }

    // Copies the bundled CSV template into the Downloads folder
    private void saveTemplateFile(View view) {
        // MediaStore.Downloads and the relative_path column exist only from Android 10 (API 29),
        // so this method needs that API level.
        AssetManager assets = context.getAssets();
        try {
            InputStream input = assets.open("students_template.csv");
            ContentResolver resolver = requireContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", "students.csv");
            values.put("mime_type", "text/csv");
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            OutputStream output = resolver.openOutputStream(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values));
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                // read returns -1 at end of stream and cannot return 0 for a non-empty buffer, so
                // the loop stops only at end of stream.
                if (read <= 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
            Toast.makeText(requireContext(), "فایل students.csv با موفقیت در پوشه Downloads ذخیره شد.", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("CheckResult")
    public void onPickFile(Uri uri) {
        // A null uri means nothing was picked, and the method does nothing.
        if (uri != null) {
            try (InputStream inputStream = requireActivity().getContentResolver().openInputStream(uri)) {
                F2.d_2 reader = new F2.d_2(new InputStreamReader(inputStream));

                String[] line;
                LinkedList<String[]> data = new LinkedList<>();
                while (reader.d) {
                    line = reader.a();
                    if (line != null) data.add(line);
                }

                // An empty file leaves the button and progress bar as they were, so there is no
                // import state to restore.
                if (!data.isEmpty()) {
                    // The button is disabled and its label cleared while the progress bar shows.
                    // The completion and error callbacks below both restore them and must be kept
                    // in step.
                    importParticipantsFileButton.setClickable(false);
                    importParticipantsFileButton.setText("");
                    importProgressBar.setVisibility(View.VISIBLE);

                    compositeDisposable.a(L2.o_2.fromIterable(data)
                            // Keep only rows whose grade lies between 5 and 18
                            .filter(row -> {
                                // Rows with fewer than two columns are dropped. Column 1 is the
                                // grade, so "x,12" is kept while "x,4" and "x,19" are dropped.
                                if (row.length < 2) return false;
                                // A non-numeric grade, such as a header row's "grade", makes
                                // parseInt throw NumberFormatException instead of dropping the
                                // row.
                                int grade = Integer.parseInt(row[1]);
                                return grade >= 5 && grade <= 18;
                            })
                            .concatMap(row -> {
                                String name = row[0];
                                // The filter has already limited the grade to 5..18, so
                                // getGradeString only sees that range.
                                String gradeString = Utility.getGradeString(Integer.parseInt(row[1]));
                                // Columns 2 and 3 are optional and default to "" and 0. When
                                // column 3 is present it must be an integer.
                                String extra = row.length > 2 ? row[2] : "";
                                int extraNumber = row.length > 3 ? Integer.parseInt(row[3]) : 0;
                                L2.z_2<Response<API_AddParticipantModel>> request = apiService.addParticipant(Utility.authToken, name, gradeString, extra, extraNumber);
                                return new Z2.b_2(request, response -> {
                                    Response result = (Response) response;
                                    // A non-2xx HTTP response becomes an ApiException carrying the
                                    // HTTP code and message.
                                    if (!result.isSuccessful()) {
                                        throw new ApiException(result.code(), result.message());
                                    }
                                    API_AddParticipantModel model = (API_AddParticipantModel) result.body();
                                    // Body status 100 is the only outcome that adds the
                                    // participant and updates newParticipantCode. Any other status
                                    // is thrown with the server's message, and a null body is
                                    // thrown with status 0.
                                    if (model != null && model.getStatus() == 100) {
                                        adapter.addParticipant(model.getParticipant());
                                        Utility.newParticipantCode = model.getNewParticipantCode();
                                        return new Z2.c_2(1, model);
                                    }
                                    if (model != null) {
                                        throw new ApiException(model.getStatus(), model.getMessage());
                                    }
                                    throw new ApiException(0, "خطا در ارتباط با سرور!");
                                }, 0).e();
                            })
                            .subscribeOn(e_2.b)
                            .observeOn(K2.b_2.a())
                            .doOnComplete(() -> {
                                Toast.makeText(requireContext(), "داوطلبین با موفقیت ایجاد شدند.", Toast.LENGTH_LONG).show();
                                importParticipantsFileButton.setClickable(true);
                                importParticipantsFileButton.setText("بارگذاری فایل");
                                importProgressBar.setVisibility(View.GONE);
                            })
                            .subscribe(model -> {
                                // Participants are added to the list as each response arrives
                            }, throwable -> {
                                importParticipantsFileButton.setClickable(true);
                                importParticipantsFileButton.setText("بارگذاری فایل");
                                importProgressBar.setVisibility(View.GONE);
                                boolean isApiException = throwable instanceof ApiException;
                                // Errors that are not ApiException, such as a
                                // NumberFormatException from a grade, are shown with status -1.
                                // The toast reads "message (code)", for example "... (404)".
                                int statusCode = isApiException ? ((ApiException) throwable).getStatusCode() : -1;
                                String message = isApiException ? ((ApiException) throwable).getErrorMessage() : throwable.getMessage();
                                Toast.makeText(requireContext(), message + " (" + statusCode + ")", Toast.LENGTH_LONG).show();
                            })
                    );
                }

            } catch (IOException e) {
                Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
