/*
 * A bottom sheet that either adds a new participant category or renames an existing one through
 * the API, and then updates the list adapter it was given. The arguments bundle picks the mode:
 * with arguments it edits the row at "position" with server "id", and without them it adds. A save
 * click starts an RxJava Single that makes the request on the io scheduler and checks the response
 * on the main thread. A handle*Response method changes the adapter on status 100 and throws
 * ApiException otherwise, which ends in a toast. In both cases doFinally disposes the
 * subscription, resets the button and dismisses the sheet.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.exceptions.Exceptions;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.reactivex.rxjava3.disposables.Disposable;

import ir.dorbenor.tikcheck.adapter.ParticipantsCategoryAdapter;
import ir.dorbenor.tikcheck.model.API_AddCategoryModel;
import ir.dorbenor.tikcheck.model.API_GeneralModel;
import ir.dorbenor.tikcheck.utils.ApiException;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import java.util.HashMap;

import retrofit2.Response;

public class AddNewParticipantCategory extends BottomSheetDialogFragment
{

    /**
     * Tag under which callers can show this sheet through the fragment manager.
     */
    public static final String TAG = "AddNewParticipantCategory";
    /**
     * Supplied only through newInstance; it is null when the fragment manager re-creates the
     * sheet.
     */
    private ParticipantsCategoryAdapter adapter;
    /**
     * Captured in onCreateView and used later for the button colour and the toast context.
     */
    private  Activity activity;

    private AddNewParticipantCategory(ParticipantsCategoryAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * For the fragment manager, which re-creates a shown dialog after the activity is re-created.
     * The re-created dialog has lost its adapter and closes itself.
     */
    public AddNewParticipantCategory()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (adapter == null)
        {
            // Leaving the sheet open would give the save and cancel paths no adapter to update.
            dismiss();
        }
    }

    /**
     * Only way to create a sheet with an adapter; callers add an arguments bundle themselves to
     * get edit mode.
     */
    public static AddNewParticipantCategory newInstance(ParticipantsCategoryAdapter adapter)
    {
        return new AddNewParticipantCategory(adapter);
    }

    // Static entry points for AddCategoryCallback, ApiCallbacks and ResponseMapper.
    static void showAddCategoryError(AddNewParticipantCategory owner, Throwable throwable)
    {
        owner.showAddCategoryError(throwable);
    }

    static void showErrorToast(AddNewParticipantCategory owner, Throwable throwable)
    {
        owner.showErrorToast(throwable);
    }

    static SingleSource handleAddResponse(AddNewParticipantCategory owner, Response response) throws ApiException
    {
        return owner.handleAddResponse(response);
    }

    static SingleSource handleEditResponse(AddNewParticipantCategory owner, HashMap map, Response response) throws ApiException
    {
        return owner.handleEditResponse(map, response);
    }

    static void finishSavingEdit(AddNewParticipantCategory owner)
    {
        owner.finishSavingEdit();
    }

    static void finishSavingCategory(AddNewParticipantCategory owner)
    {
        owner.finishSavingCategory();
    }
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Position stays -1 in add mode, so only an edited row is rebound when the sheet is
        // cancelled.
        if(position != -1)
        {
            adapter.notifyItemChanged(position);
        }
    }

    private ApiService apiService;
    private EditText editText;
    private Button saveButton;
    private ProgressBar saveProgressBar;
    /**
     * Holds the observer of the request in flight, so that finishSaving* can dispose it.
     */
    private Disposable disposable;
    /**
     * Row index of the category being edited, or -1 when adding.
     */
    private int position = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = getActivity();
        return inflater.inflate(ResourceIds.layout.add_new_participants_category_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        editText = view.findViewById(ResourceIds.id.categoryNameInput);
        saveButton = view.findViewById(ResourceIds.id.addCategoryButton);
        saveProgressBar = view.findViewById(ResourceIds.id.addCategoryProgressBar);

        apiService = ApiHelper.getApiService();

        boolean isUpdate = false;

        Bundle bundle = getArguments();

        // Any arguments bundle switches to edit mode, and it is expected to carry "name",
        // "position" and "id".
        if(bundle != null)
        {
            isUpdate = true;
            saveButton.setText("ذخیره");
            String categoryName = bundle.getString("name");
            // Bundle.getInt returns 0 when the key is missing.
            position = bundle.getInt("position");
            editText.setText(categoryName);
            // A blank name starts with a disabled button, the same as add mode, until the watcher
            // sees text.
            if(categoryName.length() == 0)
            {
                saveButton.setEnabled(false);
            }
        }
        else
        {
            saveButton.setEnabled(false);
        }


        // Effectively final copies, so the anonymous listeners below can read them.
        boolean finalIsUpdate = isUpdate;
        Bundle finalBundle = bundle;

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Only a completely empty field disables the button; a single space is enough to
                // enable it and turn it blue.
                if(charSequence.toString().equals(""))
                {
                    saveButton.setEnabled(false);
                    saveButton.setBackgroundColor(Color.GRAY);
                }
                else
                {
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(activity.getResources().getColor(ResourceIds.color.eb_blue, null));
                }

            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });


        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Making the button unclickable keeps a second tap from sending a duplicate
                // request. The label and spinner stay this way until finishSaving* restores them.
                saveButton.setClickable(false);
                saveButton.setText("");
                saveProgressBar.setVisibility(View.VISIBLE);

                String categoryName = editText.getText().toString();

                // Edit sends the typed name together with the "id" argument; add sends only the
                // name.
                if(finalIsUpdate)
                {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("name", categoryName);
                    saveEditRequest(map, finalBundle.getInt("id"));
                }
                else
                {
                    saveNewCategory(categoryName);
                }
            }
        });

    }

    private void saveNewCategory(String categoryName)
    {
        // The request carries the shared auth token from Utility.
        Single<Response<API_AddCategoryModel>> request = apiService.addCategory(Utility.authToken, categoryName);
        // subscribeOn moves the network call onto the io scheduler. The flatMap runs after
        // observeOn, so handleAddResponse changes the adapter on the main thread.
        Single mapped = request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(response -> handleAddResponse(response));
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        // The success consumer does nothing, because the adapter was already updated inside
        // flatMap; failures go to a toast.
        ConsumerSingleObserver observer = new ConsumerSingleObserver(model -> acceptAddCategoryModel((API_AddCategoryModel) model),
                throwable -> showErrorToast((Throwable) throwable));
        // subscribe with a final action that resets the button and closes the dialog
        try
        {
            // doFinally runs once after success, error or disposal, so the sheet closes whichever
            // way the request ends.
            Single finallySingle = mapped.observeOn(mainScheduler).doFinally(this::finishSavingCategory);
            try
            {
                // A NullPointerException escapes unchanged. Any other throwable goes to Exceptions.throwIfFatal
                // and is rethrown wrapped in a NullPointerException with the original as its
                // cause.
                finallySingle.subscribe(observer);
            }
            catch (NullPointerException e)
            {
                throw e;
            }
            catch (Throwable e)
            {
                Exceptions.throwIfFatal(e);
                NullPointerException npe = new NullPointerException("subscribeActual failed");
                npe.initCause(e);
                throw npe;
            }
        }
        catch (NullPointerException e)
        {
            // Errors raised while building the chain are wrapped the same way as errors raised
            // while subscribing.
            throw e;
        }
        catch (Throwable e)
        {
            Exceptions.throwIfFatal(e);
            NullPointerException npe = new NullPointerException("subscribeActual failed");
            npe.initCause(e);
            throw npe;
        }
        // The click handler runs on the main thread and the result is posted back to it, so this
        // assignment happens before finishSavingCategory can read the field.
        setDisposable(observer);
    }

    private void saveEditRequest(HashMap<String, String> map, int id)
    {
        // The name goes to the server as a separate argument; the map is kept for
        // adapter.editCategory once the edit succeeds.
        Single<Response<API_GeneralModel>> request = apiService.editCategory(Utility.authToken, id, map.get("name").toString());
        Single mapped = request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(response ->
                this.handleEditResponse(map, response));
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        // Edit failures go to showAddCategoryError, which also rebinds the edited row.
        ConsumerSingleObserver observer = new ConsumerSingleObserver(model -> acceptEditResponse((API_GeneralModel) model),
                throwable -> showAddCategoryError((Throwable) throwable));
        // subscribe with a final action that resets the button and closes the dialog
        try
        {
            Single finallySingle = mapped.observeOn(mainScheduler).doFinally(this::finishSavingEdit);
            try
            {
                finallySingle.subscribe(observer);
            }
            catch (NullPointerException e)
            {
                throw e;
            }
            catch (Throwable e)
            {
                Exceptions.throwIfFatal(e);
                NullPointerException npe = new NullPointerException("subscribeActual failed");
                npe.initCause(e);
                throw npe;
            }
        }
        catch (NullPointerException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            Exceptions.throwIfFatal(e);
            NullPointerException npe = new NullPointerException("subscribeActual failed");
            npe.initCause(e);
            throw npe;
        }
        setDisposable(observer);
    }

    /**
     * There are three failure cases. An HTTP code outside 2xx gives ApiException(code, message),
     * and a missing body gives status 0 with a fixed message. Any other status gives the server's
     * status and message. For example, HTTP 200 with status 100 adds the category to the adapter
     * and passes the model on, while HTTP 500 gives ApiException(500, ...).
     */
    private SingleSource handleAddResponse(Response<API_AddCategoryModel> response) throws ApiException
    {
        if(response.isSuccessful())
        {
            API_AddCategoryModel apiAddCategoryModel = response.body();
            if(apiAddCategoryModel != null && apiAddCategoryModel.getStatus() == 100)
            {
                adapter.addCategory(apiAddCategoryModel.getCategory());
                return Single.just(apiAddCategoryModel);
            }
            else
            {
                if(apiAddCategoryModel != null)
                {
                    throw new ApiException(apiAddCategoryModel.getStatus(), apiAddCategoryModel.getMessage());
                }
                else
                {
                    throw new ApiException(0, "خطا در ارتباط با سرور!");
                }
            }
        }
        else
        {
            throw new ApiException(response.code(), response.message());
        }
    }

    /**
     * Same checks as handleAddResponse. On status 100 it renames the row at position using the
     * map's "name".
     */
    private SingleSource handleEditResponse(HashMap map, Response<API_GeneralModel> response) throws ApiException
    {
        if(response.isSuccessful())
        {
            API_GeneralModel apiGeneralModel = response.body();
            if(apiGeneralModel != null && apiGeneralModel.getStatus() == 100)
            {
                adapter.editCategory(position, map);
                Single result = Single.just(apiGeneralModel);
                return result;
            }
            else
            {
                if(apiGeneralModel != null)
                {
                    throw new ApiException(apiGeneralModel.getStatus(), apiGeneralModel.getMessage());
                }
                else
                {
                    throw new ApiException(0, "خطا در ارتباط با سرور!");
                }
            }
        }
        else
        {
            throw new ApiException(response.code(), response.message());
        }
    }


    /**
     * Nothing to do on success, since the flatMap step has already changed the adapter.
     */
    static void acceptEditResponse(API_GeneralModel generalModel)
    {

    }
    static void acceptAddCategoryModel(API_AddCategoryModel addCategoryModel){

    }

    private void showErrorToast(Throwable throwable)
    {
        // -1 marks errors that carry no API status. A plain exception with message m shows as "m
        // (-1)", and ApiException(0, ...) shows "(0)".
        int statusCode = -1;
        String errorMessage;
        if (throwable instanceof ApiException) {
            statusCode = ((ApiException) throwable).getStatusCode();
            errorMessage = ((ApiException) throwable).getErrorMessage();
        } else {
            errorMessage = throwable.getMessage();
        }

        // The application context is used for the toast because the sheet is dismissed right
        // after.
        Toast.makeText(activity.getApplicationContext(), errorMessage + " (" + statusCode + ")", Toast.LENGTH_LONG).show();
    }

    private void showAddCategoryError(Throwable throwable)
    {
        // The row is rebound before the toast so the list goes on showing the row's current data
        // after a failed edit.
        adapter.notifyItemChanged(position);

        int statusCode = -1;
        String errorMessage;
        if (throwable instanceof ApiException) {
            statusCode = ((ApiException) throwable).getStatusCode();
            errorMessage = ((ApiException) throwable).getErrorMessage();
        } else {
            errorMessage = throwable.getMessage();
        }

        Toast.makeText(activity.getApplicationContext(), errorMessage + " (" + statusCode + ")", Toast.LENGTH_LONG).show();
    }

    private void setDisposable(Disposable dis)
    {
        disposable = dis;
    }

    /**
     * Runs from doFinally on the main thread. Disposing here covers the case where it fires before
     * the observer has disposed itself.
     */
    private void finishSavingEdit(){
        if(disposable != null && !disposable.isDisposed())
        {
            disposable.dispose();
        }
        saveButton.setClickable(true);
        saveButton.setText("افزودن");
        saveProgressBar.setVisibility(View.GONE);
        // Each save, whether it succeeds or fails, ends by closing the sheet.
        dismiss();
    }

    /**
     * Counterpart of finishSavingEdit for the add path, with the same steps in the same order.
     */
    private void finishSavingCategory()
    {
        if(disposable != null && !disposable.isDisposed())
        {
            disposable.dispose();
        }
        saveButton.setClickable(true);
        saveButton.setText("افزودن");
        saveProgressBar.setVisibility(View.GONE);
        dismiss();
    }
}
