/*
 * Bottom-sheet dialog that adds a participant or, when it has an arguments bundle, edits one, and
 * keeps a ParticipantsAdapter in step with the server. onViewCreated binds the inputs, fills the
 * grade and category dropdowns, and fills in the fields in edit mode. The save button sends an add
 * or edit request on the io scheduler and parses the response on the main thread, changing the
 * adapter only when the server reports success. The public static forwarders let separate callback
 * classes reach the private handlers, which show a toast on failure or reset the button and
 * dismiss the sheet. The adapter can only come from newInstance; without it the sheet closes
 * itself.
 */
package ir.dorbenor.tikcheck;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;

import ir.dorbenor.tikcheck.adapter.ParticipantsAdapter;
import ir.dorbenor.tikcheck.adapter.ParticipantsCategoryArrayAdapter;
import ir.dorbenor.tikcheck.model.API_AddParticipantModel;
import ir.dorbenor.tikcheck.model.API_GeneralModel;
import ir.dorbenor.tikcheck.model.CategoryModel;
import ir.dorbenor.tikcheck.utils.ApiException;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Response;

public class AddNewParticipant extends BottomSheetDialogFragment {

    public static final String TAG = "AddNewParticipant";

    private Activity activity;

    private EditText participantCodeInput;
    private EditText participantNameInput;
    private EditText participantNationalCodeInput;
    private AutoCompleteTextView participantGradeInput;
    private AutoCompleteTextView participantCategoryInput;
    private Button saveButton;
    private ProgressBar saveProgressBar;
    /**
     * Stays null until the user picks a dropdown item or edit mode finds a category with a
     * matching id; while null, saving sends category id 0.
     */
    private CategoryModel selectedCategory = null;

    /**
     * Holds the observer of the latest request so the completion handlers can dispose it.
     */
    private Disposable disposable;

    private ApiService apiService;

    /**
     * -1 means add mode, and onCancel checks for it; in edit mode it is the adapter row index
     * taken from the arguments.
     */
    private int position = -1;

    private ParticipantsAdapter adapter;

    /**
     * The adapter lives only in this field, not in the arguments bundle, so a dialog re-created by
     * the fragment manager has none.
     */
    private AddNewParticipant(ParticipantsAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * For the fragment manager, which re-creates a shown dialog after the activity is re-created.
     * The re-created dialog has lost its adapter and closes itself.
     */
    public AddNewParticipant() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later handlers call adapter methods directly, so a dialog without an adapter is
        // dismissed before it can be used.
        if (adapter == null) dismiss();
    }

    // Static entry points used by the listener and callback classes.
    public static void onEditFailure(AddNewParticipant participant, Throwable error) {
        participant.onEditFailure(error);
    }

    public static void onAddFailure(AddNewParticipant participant, Throwable error) {
        participant.onAddFailure(error);
    }

    public static SingleSource parseAddResponse(AddNewParticipant participant, Response response) {
        return participant.parseAddResponse(response);
    }

    public static void dispatchAddResult(API_AddParticipantModel result) {
        onAddResult(result);
    }

    public static void onGradeFocusChange(AddNewParticipant participant, View view, View view1, boolean hasFocus) {
        participant.onGradeFocusChange(view, view1, hasFocus);
    }

    public static void dispatchEditResult(API_GeneralModel result) {
        onEditResult(result);
    }

    public static SingleSource parseEditResponse(AddNewParticipant participant, HashMap whatToModify, Response response) {
        return participant.parseEditResponse(whatToModify, response);
    }

    public static void onEditComplete(AddNewParticipant participant) {
        participant.onEditComplete();
    }

    public static void onAddComplete(AddNewParticipant participant) {
        participant.onAddComplete();
    }

    public static void onCategoryFocusChange(AddNewParticipant participant, View view, View view1, boolean hasFocus) {
        participant.onCategoryFocusChange(view, view1, hasFocus);
    }

    public static AddNewParticipant newInstance(ParticipantsAdapter adapter) {
        return new AddNewParticipant(adapter);
    }

    @Override
    public void onCancel (DialogInterface dialog){
        super.onCancel(dialog);
        // Cancelling an edit redraws that row so it again shows the adapter's current data; in add
        // mode there is no row to refresh.
        if (this.position != -1)
            adapter.notifyItemChanged(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Cached for the system-service lookups and the toasts in the handlers below.
        activity = getActivity();

        View view = inflater.inflate(ResourceIds.layout.add_new_participant_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        participantCodeInput = view.findViewById(ResourceIds.id.participantCode);
        participantNameInput = view.findViewById(ResourceIds.id.participantNameInput);
        participantNationalCodeInput = view.findViewById(ResourceIds.id.participantNationalCodeInput);
        participantGradeInput = view.findViewById(ResourceIds.id.participantGradeInput);
        participantCategoryInput = view.findViewById(ResourceIds.id.participantCategoryInput);
        saveButton = view.findViewById(ResourceIds.id.addParticipantButton);
        saveProgressBar = view.findViewById(ResourceIds.id.addParticipantProgressBar);

        // Turning off the soft keyboard on focus, together with the focus handler that hides it,
        // leaves the dropdown as the only way to fill this field; the category field is set up the
        // same way.
        participantGradeInput.setShowSoftInputOnFocus(false);
        participantGradeInput.setOnFocusChangeListener((view1, b) -> {
            onGradeFocusChange(view, view1, b);
        });
        // Pressing the keyboard action on grade moves to category; pressing it on category clears
        // focus and hides the keyboard.
        participantGradeInput.setOnEditorActionListener((v, actionId, event) -> {
            participantCategoryInput.requestFocus();
            return true;
        });

        participantCategoryInput.setShowSoftInputOnFocus(false);
        participantCategoryInput.setOnFocusChangeListener((view12, b) -> {
            onCategoryFocusChange(view, view12, b);
        });
        participantCategoryInput.setOnEditorActionListener((v, actionId, event) -> {
            participantCategoryInput.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        });

        // Fourteen fixed grade labels; the text the user picks is sent unchanged as the grade.
        List<String> gradeList = new ArrayList<>(14);
        gradeList.add("پنجم");
        gradeList.add("ششم");
        gradeList.add("هفتم");
        gradeList.add("هشتم");
        gradeList.add("نهم");
        gradeList.add("دهم ریاضی");
        gradeList.add("دهم انسانی");
        gradeList.add("دهم تجربی");
        gradeList.add("یازدهم ریاضی");
        gradeList.add("یازدهم انسانی");
        gradeList.add("یازدهم تجربی");
        gradeList.add("دوازدهم ریاضی");
        gradeList.add("دوازدهم انسانی");
        gradeList.add("دوازدهم تجربی");
        ArrayAdapter<String> gradeArrAdapter = new ArrayAdapter(this.requireContext(), ResourceIds.layout.autocompleteview_option_layout, gradeList);

        // Utility.categories is also the list that edit mode searches by id below, so both use the
        // same category objects.
        ParticipantsCategoryArrayAdapter categoryArrAdapter = new ParticipantsCategoryArrayAdapter(requireContext(), Utility.categories);

        apiService = ApiHelper.getApiService();

        participantCategoryInput.setAdapter(categoryArrAdapter);
        participantGradeInput.setAdapter(gradeArrAdapter);

        Bundle args = this.getArguments();

        boolean editMode = false;

        // Any arguments bundle switches to edit mode. Bundle.getInt returns 0 for a missing key,
        // so a bundle without "position" edits row 0, and one without "id" (read when saving)
        // targets participant 0.
        if (args != null) {
            saveButton.setText("ذخیره");
            String code = args.getString("code");
            String fullName = args.getString("full_name");
            String nationalCode = args.getString("national_code");
            String grade = args.getString("grade");
            int categoryId = args.getInt("category_id");

            position = args.getInt("position");

            participantCodeInput.setText(code);
            // Looks up the category by id; for example, a category_id that matches no entry leaves
            // the field blank and selectedCategory null, so saving would send 0.
            List<CategoryModel> fooList = Utility.categories.stream().filter(x -> x.getId() == categoryId).collect(Collectors.toList());

            participantNameInput.setText(fullName);
            participantNationalCodeInput.setText(nationalCode);
            // Passing false fills the field without filtering or popping up the dropdown.
            participantGradeInput.setText(grade, false);

            if (!fooList.isEmpty()) {
                participantCategoryInput.setText(fooList.get(0).getName(), false);
                selectedCategory = fooList.get(0);
            }

            editMode = true;
        } else {
            // Add mode shows the next code from Utility.newParticipantCode, which parseAddResponse
            // replaces after each successful add.
            participantCodeInput.setText(Utility.newParticipantCode);
        }

        participantCategoryInput.setOnItemClickListener((parent, view1, position, id) -> {
            // The lambda's position is the dropdown index and hides the field of the same name;
            // typing text by hand never changes selectedCategory.
            selectedCategory = categoryArrAdapter.getItem(position);
        });

        // Copied into an effectively final local so the click lambda can read it.
        boolean finalEditMode = editMode;
        saveButton.setOnClickListener(v -> {
            String fullName = participantNameInput.getText().toString();
            String grade = participantGradeInput.getText().toString();
            String nationalCode = participantNationalCodeInput.getText().toString();

            // Missing name or grade returns without any message; national code and category may be
            // left empty.
            if (fullName.isEmpty() || grade.isEmpty()) {
                return;
            }

            // Disabling the button and showing the progress bar blocks a second submit while a
            // request is in flight; only onEditComplete and onAddComplete turn them back.
            saveButton.setClickable(false);
            saveButton.setText("");
            saveProgressBar.setVisibility(View.VISIBLE);
            int categoryId = 0;

            if (selectedCategory != null) {
                categoryId = selectedCategory.getId();
            }

            if (finalEditMode) {

                // Mirrors the values sent to the server and goes to the response mapper, so the
                // adapter row is updated with exactly these values after success.
                HashMap whatToModify = new HashMap<>();
                whatToModify.put("full_name", fullName);
                whatToModify.put("grade", grade);
                whatToModify.put("national_code", nationalCode);
                whatToModify.put("category_id", categoryId);

                // args is not null here, because finalEditMode is true only when the bundle was
                // present.
                int participantID = args.getInt("id");
                Single<Response<API_GeneralModel>> request = apiService.editParticipant(Utility.authToken, participantID, fullName, grade, nationalCode, categoryId);
                ResponseMapper responseMapper = new ResponseMapper(this, 2, whatToModify);
                // The request runs on the io scheduler and its result is moved to the main thread
                // before flatMap, so the adapter changes made while parsing happen on the main
                // thread.
                Single mapped = request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(responseMapper);
                Scheduler mainThread = AndroidSchedulers.mainThread();
                AddParticipantCallback onFinally = new AddParticipantCallback(this, 4);
                ApiCallbacks onSuccess = new ApiCallbacks(5);
                AddParticipantCallback onError = new AddParticipantCallback(this, 0);
                ConsumerSingleObserver observer = new ConsumerSingleObserver(onSuccess, onError);
                // A NullPointerException from subscribing passes through unchanged. Any other
                // throwable goes to Exceptions.throwIfFatal and is then rethrown as a NullPointerException with
                // it as cause.
                try {
                    // doFinally runs onFinally once the chain ends, whether it succeeds, fails or
                    // is disposed.
                    Single finallySingle = mapped.observeOn(mainThread).doFinally(onFinally);
                    try {
                        finallySingle.subscribe(observer);
                    } catch (NullPointerException e) {
                        throw e;
                    } catch (Throwable e) {
                        Exceptions.throwIfFatal(e);
                        NullPointerException npe = new NullPointerException("subscribeActual failed");
                        npe.initCause(e);
                        throw npe;
                    }
                } catch (NullPointerException e) {
                    throw e;
                } catch (Throwable e) {
                    Exceptions.throwIfFatal(e);
                    NullPointerException npe = new NullPointerException("subscribeActual failed");
                    npe.initCause(e);
                    throw npe;
                }
                // Stored so the completion handler can dispose the subscription.
                disposable = observer;

            } else {
                // Same chain as the edit branch, with the add request and the add-side callbacks.
                Single<Response<API_AddParticipantModel>> request = apiService.addParticipant(Utility.authToken, fullName, grade, nationalCode, categoryId);
                AddParticipantCallback responseMapper = new AddParticipantCallback(this, 1);
                Single mapped = request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(responseMapper);
                Scheduler mainThread = AndroidSchedulers.mainThread();
                AddParticipantCallback onFinally = new AddParticipantCallback(this, 2);
                ApiCallbacks onSuccess = new ApiCallbacks(4);
                AddParticipantCallback onError = new AddParticipantCallback(this, 3);
                ConsumerSingleObserver observer = new ConsumerSingleObserver(onSuccess, onError);
                try {
                    Single finallySingle = mapped.observeOn(mainThread).doFinally(onFinally);
                    try {
                        finallySingle.subscribe(observer);
                    } catch (NullPointerException e) {
                        throw e;
                    } catch (Throwable e) {
                        Exceptions.throwIfFatal(e);
                        NullPointerException npe = new NullPointerException("subscribeActual failed");
                        npe.initCause(e);
                        throw npe;
                    }
                } catch (NullPointerException e) {
                    throw e;
                } catch (Throwable e) {
                    Exceptions.throwIfFatal(e);
                    NullPointerException npe = new NullPointerException("subscribeActual failed");
                    npe.initCause(e);
                    throw npe;
                }
                disposable = observer;
            }
        });
    }

    /**
     * Hides the keyboard whenever the grade field gains focus, using the root view's window token;
     * losing focus does nothing.
     */
    private void onGradeFocusChange(View view, View view1, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void onCategoryFocusChange(View view, View view1, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Turns a Retrofit response into a one-item Single or an ApiException. Examples: HTTP 500
     * "Server Error" throws ApiException(500, "Server Error"); a successful response with a null
     * body throws code 0; a body with status 7 throws status 7 and the body's message; only status
     * 100 counts as success.
     */
    private SingleSource parseEditResponse(Map whatToModify, Response response) {
        try {
            if (response.isSuccessful()) {
                API_GeneralModel result = (API_GeneralModel) response.body();
                if (result != null && result.getStatus() == 100){
                    // The adapter row is changed only on success, and before the result is
                    // emitted.
                    adapter.editParticipant(position, whatToModify);

                    return Single.just(result);
                } else {
                    if (result != null) {
                        throw new ApiException(result.getStatus(), result.getMessage());
                    } else {
                        throw new ApiException(0, "خطا در ارتباط با سرور!");
                    }
                }
            } else {
                throw new ApiException(response.code(), response.message());
            }
        } catch (Throwable th) {
            // The exception leaves this method unchanged, and because the method runs inside
            // flatMap, RxJava turns it into an error signal for the chain rather than a crash.
            throw sneakyThrow(th);
        }
    }

    /**
     * Disposes the stored observer, turns the save button back on with its add label, hides the
     * progress bar and closes the sheet.
     */
    private void onEditComplete() {
        if (disposable != null &&
                !disposable.isDisposed()) {
            disposable.dispose();
        }

        saveButton.setClickable(true);
        saveButton.setText("افزودن");
        saveProgressBar.setVisibility(View.GONE);

        this.dismiss();
    }

    private void onEditFailure(Throwable error) {
        // Redraws the edited row, since the failed request changed nothing on the server or in the
        // adapter.
        adapter.notifyItemChanged(this.position);

        // Non-API errors show their own message with code -1; for example, an ApiException(404,
        // "Not Found") shows "Not Found (404)".
        int errorCode = -1;
        String errorMessage = error.getMessage();

        if (error instanceof ApiException) {
            ApiException apiException = (ApiException) error;
            errorCode = apiException.getStatusCode();
            errorMessage = apiException.getErrorMessage();
        }

        Toast.makeText(activity.getApplicationContext(), errorMessage + " (" + errorCode + ")",
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Receives the success value; it has no body, so success shows no message.
     */
    static void onEditResult(API_GeneralModel result) {

    }

    /**
     * Follows the same three outcomes as parseEditResponse, but on success appends the returned
     * participant to the adapter instead of editing a row.
     */
    private SingleSource parseAddResponse(Response response) {
        try {
            if (response.isSuccessful()) {
                API_AddParticipantModel result = (API_AddParticipantModel) response.body();
                if (result != null && result.getStatus() == 100){
                    adapter.addParticipant(((API_AddParticipantModel) result).getParticipant());
                    // Stores the server's next participant code, which add mode shows the next
                    // time the sheet opens.
                    Utility.newParticipantCode = ((API_AddParticipantModel) result).getNewParticipantCode();

                    return Single.just(result);
                } else {
                    if (result != null) {
                        throw new ApiException(result.getStatus(), result.getMessage());
                    } else {
                        throw new ApiException(0, "خطا در ارتباط با سرور!");
                    }
                }
            } else {
                throw new ApiException(response.code(), response.message());
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Mirrors onEditComplete: disposes the observer, restores the button and progress bar, and
     * dismisses.
     */
    private void onAddComplete() {
        if (disposable != null &&
                !disposable.isDisposed()) {
            disposable.dispose();
        }

        saveButton.setClickable(true);
        saveButton.setText("افزودن");
        saveProgressBar.setVisibility(View.GONE);

        this.dismiss();
    }

    /**
     * Receives the add result; it has no body, so success shows no message.
     */
    static void onAddResult(API_AddParticipantModel result) {

    }

    /**
     * Unlike onEditFailure, no row is refreshed, because a failed add leaves the adapter
     * unchanged.
     */
    private void onAddFailure(Throwable error) {
        int errorCode = -1;
        String errorMessage = error.getMessage();

        if (error instanceof ApiException) {
            ApiException apiException = (ApiException) error;
            errorCode = apiException.getStatusCode();
            errorMessage = apiException.getErrorMessage();
        }

        Toast.makeText(activity.getApplicationContext(), errorMessage + " (" + errorCode + ")",
                Toast.LENGTH_LONG)
                .show();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any throwable, checked or not, is thrown without a
        // throws clause; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(th)".
        throw (T) thrown;
    }

}
