/*
 * Shows the participant list, filled from Utility.participants, in a RecyclerView with an
 * ItemTouchHelper attached, plus two buttons. One button opens the add-participant dialog and the
 * other opens the participants-file dialog, and both dialogs work on this fragment's adapter. The
 * fragment also has its own CSV import path: it reads a picked file, checks each row's grade,
 * sends the kept rows one by one to the server and adds each accepted participant to the list. The
 * isProcessing flag is raised for that import and blocks the add dialog until the import completes
 * or fails.
 */
package ir.dorbenor.tikcheck;

import com.opencsv.CSVReader;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.schedulers.Schedulers;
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
import ir.dorbenor.tikcheck.utils.ParticipantsRecyclerViewTouchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import retrofit2.Response;

public class ParticipantsFragment extends Fragment {
    private ParticipantsAdapter adapter;
    private FloatingActionButton addParticipantFabButton, openParticipantsFileFabButton;
    private RecyclerView participantsRecyclerView;
    private Animation fromBottomFabAnim, toBottomFabAnim, rotateClockWiseFabAnim, rotateAntiClockWiseFabAnim;
    private ActivityResultLauncher<String> filePicker;
    private ApiService apiService;
    /**
     * True only while this fragment's own CSV import runs; imports done through
     * ParticipantsFileDialogFragment never set it.
     */
    private boolean isProcessing = false;
    /**
     * Disposed in onDestroy; anything added after that is disposed at once instead of running.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_participants, container, false);

        participantsRecyclerView = view.findViewById(R.id.participantsRecyclerView);
        addParticipantFabButton = view.findViewById(R.id.addParticipantFabButton);
        openParticipantsFileFabButton = view.findViewById(R.id.openParticipantsFileFabButton);

        fromBottomFabAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.from_bottom_fab);
        toBottomFabAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.to_bottom_fab);
        rotateClockWiseFabAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_clock_wise);
        rotateAntiClockWiseFabAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_anti_clock_wise);

        // The picked Uri, or null when the user backs out, goes to onPickFile.
        filePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> onPickFile(result));

        apiService = ApiHelper.getApiService();

        adapter = new ParticipantsAdapter(this);
        // The adapter is filled from Utility.participants, so the list shown comes from that
        // shared static field each time the view is created.
        adapter.setParticipants(Utility.participants);
        // Marks each existing position as changed; a list of three notifies positions 0, 1 and 2.
        for (int i = 0; i < Utility.participants.size(); i++) {
            adapter.notifyItemChanged(i);
        }
        participantsRecyclerView.setAdapter(adapter);
        // Tells the RecyclerView that adapter changes do not change its own size, so inserts do
        // not make it re-measure itself.
        participantsRecyclerView.setHasFixedSize(true);
        participantsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // The touch helper is given the same adapter, so whatever it does changes the list shown
        // here.
        ParticipantsRecyclerViewTouchHelper callback = new ParticipantsRecyclerViewTouchHelper(adapter, getResources());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(participantsRecyclerView);

        addParticipantFabButton.setOnClickListener(v -> onAddParticipantClick(this, v));
        openParticipantsFileFabButton.setOnClickListener(v -> onOpenFileClick(this, v));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    private static void onAddParticipantClick(ParticipantsFragment instance, View v) {
        // The add dialog opens only when no import is running; otherwise a long toast asks the
        // user to wait.
        if (!instance.isProcessing) {
            AddNewParticipant.newInstance(instance.adapter).show(instance.getActivity().getSupportFragmentManager(), "AddNewParticipant");
        } else {
            Toast.makeText(instance.requireContext(), "لطفاً منتظر پایان عملیات باشید.", Toast.LENGTH_LONG).show();
        }
    }

    private static void onOpenFileClick(ParticipantsFragment instance, View v) {
        // Handing over this fragment's adapter lets the dialog put imported participants straight
        // into this list; this button has no isProcessing check.
        ParticipantsFileDialogFragment dialogCallback = new ParticipantsFileDialogFragment(instance.adapter);
        dialogCallback.show(instance.getParentFragmentManager(), "PARTICIPANTS_FILE_DIALOG");
    }

    @SuppressLint("CheckResult")
    public void onPickFile(Uri uri) {
        // A null Uri from a cancelled picker does nothing.
        if (uri != null) {
            try (InputStream inputStream = requireActivity().getContentResolver().openInputStream(uri)) {
                // The wait toast appears as soon as the file opens, even if it then turns out to
                // have no rows.
                Toast.makeText(requireContext(), "لطفاً منتظر پایان عملیات باشید.", Toast.LENGTH_LONG).show();

                CSVReader reader = new CSVReader(new InputStreamReader(inputStream));

                String[] line;
                LinkedList<String[]> data = new LinkedList<>();
                // Rows are collected until readNextSilently returns null at end of input, with the
                // header kept for the filter to judge.
                while ((line = reader.readNextSilently()) != null) {
                    if (line != null) data.add(line);
                }

                if (!data.isEmpty()) {
                    // Set only after the stream opens, so a failed open leaves the flag clear.
                    // An empty file or a failed read leaves it clear as well.
                    isProcessing = true;
                    // Rows are sent one at a time in file order, each request starting only after
                    // the previous one finishes. The first error ends the stream, leaving earlier
                    // rows added and later rows unsent. Completion and errors arrive on the main
                    // thread.
                    compositeDisposable.add(Observable.fromIterable(data)
                            // Keep only rows whose grade lies between 5 and 18
                            .filter(new ApiCallbacks(12))
                            .concatMap(new ParticipantsFragmentCallback(this, 0))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete(new ParticipantsFragmentCallback(this, 0))
                            .subscribe(new ApiCallbacks(13), new ParticipantsFragmentCallback(this, 0))
                    );
                }

            } catch (IOException e) {
                Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Static entry points used by ParticipantsClickListener, ParticipantsFragmentCallback and ApiCallbacks.
    static void onFirstButtonClick(ParticipantsFragment instance, View v) {
        onAddParticipantClick(instance, v);
    }

    static void onSecondButtonClick(ParticipantsFragment instance, View v) {
        onOpenFileClick(instance, v);
    }

    static ObservableSource parseRow(ParticipantsFragment instance, String[] row) {
        return instance.parseRow(row);
    }

    static SingleSource handleResponse(ParticipantsFragment instance, Response response) throws ApiException {
        return instance.handleResponse(response);
    }

    static void onRequestComplete(ParticipantsFragment instance) {
        instance.onRequestComplete();
    }

    static void onRequestError(ParticipantsFragment instance, Throwable throwable) {
        instance.onRequestError(throwable);
    }

    /**
     * Same rule as in the file dialog: at least two columns, a grade of one to nine digits after
     * trimming, and a value from 5 to 18 inclusive; for example "12" passes and "3" fails.
     */
    static boolean isGradeValid(String[] row) {
        if (row.length < 2) return false;
        // Spaces around the grade are dropped, for parseRow too.
        row[1] = row[1].trim();
        if (!row[1].matches("[0-9]{1,9}")) return false;
        // A non-numeric grade, such as a header row's, makes parseInt
        // throw NumberFormatException, so the line above drops the row.
        int grade = Integer.parseInt(row[1]);
        return grade >= 5 && grade <= 18;
    }

    /**
     * Column 0 is the name and column 1 the grade checked by isGradeValid. Columns 2 and 3 become
     * an empty string and 0 when missing. A non-numeric column 3 throws NumberFormatException,
     * which ends the import through onRequestError with status -1.
     */
    private ObservableSource parseRow(String[] row) {
        String name = row[0];
        String gradeString = Utility.getGradeString(Integer.parseInt(row[1]));
        String extra = row.length > 2 ? row[2] : "";
        int extraNumber = row.length > 3 ? Integer.parseInt(row[3]) : 0;
        Single<Response<API_AddParticipantModel>> request = apiService.addParticipant(Utility.authToken, name, gradeString, extra, extraNumber);
        return request.flatMap(new ParticipantsFragmentCallback(this, 1)).toObservable();
    }

    /**
     * A non-2xx response reports its HTTP code, a body status of 100 is success, any other body
     * status is reported with the server's message, and a missing body gives status 0.
     */
    private SingleSource handleResponse(Response response) throws ApiException {
        Response result = (Response) response;
        if (!result.isSuccessful()) {
            throw new ApiException(result.code(), result.message());
        }
        API_AddParticipantModel model = (API_AddParticipantModel) result.body();
        if (model != null && model.getStatus() == 100) {
            // The adapter change is posted to the UI thread because this runs inside the
            // io-scheduled chain.
            requireActivity().runOnUiThread(() -> adapter.addParticipant(model.getParticipant()));
            // Overwritten on each success, so after the import it holds the last accepted row's
            // value.
            Utility.newParticipantCode = model.getNewParticipantCode();
            return Single.just(model);
        }
        if (model != null) {
            throw new ApiException(model.getStatus(), model.getMessage());
        }
        throw new ApiException(0, "خطا در ارتباط با سرور!");
    }

    /**
     * Clears the flag so the add dialog can open again; runs on the main thread through observeOn.
     */
    private void onRequestComplete() {
        isProcessing = false;
        Toast.makeText(requireContext(), "داوطلبین با موفقیت ایجاد شدند.", Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing with the model, because handleResponse has already added the participant.
     */
    static void consumeModel(API_AddParticipantModel model) {
        // Participants are added to the list as each response arrives
    }

    /**
     * The flag is cleared here too, so a failed import does not keep the add dialog blocked; the
     * toast shows the message and then the status in parentheses, -1 when the error is not an
     * ApiException.
     */
    private void onRequestError(Throwable throwable) {
        isProcessing = false;
        boolean isApiException = throwable instanceof ApiException;
        int statusCode = isApiException ? ((ApiException) throwable).getStatusCode() : -1;
        String message = isApiException ? ((ApiException) throwable).getErrorMessage() : throwable.getMessage();
        Toast.makeText(requireContext(), message + " (" + statusCode + ")", Toast.LENGTH_LONG).show();
    }
}
