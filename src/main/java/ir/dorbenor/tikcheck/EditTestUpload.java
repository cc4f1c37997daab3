/*
 * Bottom sheet for changing one recorded answer on one participant's scanned sheet. It reads the
 * participant's name, grade and code from its arguments, along with an answers map keyed by
 * zero-based question index and the row position. The caller has to set these arguments after
 * newInstance and before showing the sheet. Choosing a question in the first dropdown shows that
 * question's stored answer in the second. Choosing an answer there writes it straight to the
 * TestUploadsAdapter through editTestUpload, and cancelling the sheet redraws that adapter row.
 */
package ir.dorbenor.tikcheck;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import io.reactivex.rxjava3.disposables.Disposable;

import ir.dorbenor.tikcheck.adapter.ParticipantsCategoryArrayAdapter;
import ir.dorbenor.tikcheck.adapter.TestUploadsAdapter;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class EditTestUpload extends BottomSheetDialogFragment {
    public static final String TAG = "EditTestUpload";
    private Activity activity;
    private ApiService apiService;
    private Disposable disposable;
    private TextView participantNameTextView, participantGradeTextView, participantCodeTextView;
    private AutoCompleteTextView questionNumberInput, answerNumberInput;
    /**
     * selectedQuestion starts at 0 to match the question 1 preset in onViewCreated. itemPosition
     * stays -1 when no arguments arrive, which makes onCancel skip the redraw.
     */
    private int selectedQuestion = 0, itemPosition = -1;
    private TestUploadsAdapter adapter;
    /**
     * Private, so newInstance is the way to supply the adapter that the answer listener writes to.
     */
    private EditTestUpload(TestUploadsAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * For the fragment manager, which re-creates a shown dialog after the activity is re-created.
     * The re-created dialog has lost its adapter and closes itself.
     */
    public EditTestUpload() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adapter == null) dismiss();
    }
    public static EditTestUpload newInstance(TestUploadsAdapter adapter) {
        return new EditTestUpload(adapter);
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel runs when the user backs out or taps outside the sheet, not on a programmatic
        // dismiss, so the row is redrawn only when the sheet is left that way.
        if(itemPosition != -1)
            adapter.notifyItemChanged(itemPosition);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.edit_test_upload_layout, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        participantNameTextView = view.findViewById(R.id.participantName);
        participantGradeTextView = view.findViewById(R.id.participantGrade);
        participantCodeTextView = view.findViewById(R.id.participantCode);
        questionNumberInput = view.findViewById(R.id.questionNumber);
        answerNumberInput = view.findViewById(R.id.answerNumber);
        new ParticipantsCategoryArrayAdapter(requireContext(), Utility.categories);
        apiService = ApiHelper.getApiService();
        Bundle bundle = this.getArguments();
        // Without arguments the text fields stay empty and neither dropdown gets items or
        // listeners.
        if(bundle != null) {
            participantNameTextView.setText(bundle.getString("full_name"));
            participantGradeTextView.setText(bundle.getString("grade"));
            participantCodeTextView.setText(bundle.getString("code"));
            // The loop below reads keys 0 to size-1, so the map must hold every question index
            // from zero with a non-null value.
            HashMap<Integer, Integer> answers = (HashMap<Integer, Integer>) bundle.getSerializable("answers");
            itemPosition = bundle.getInt("position");
            List<String> suggestions = new ArrayList<>(answers.size());
            // Example: answers {0=2, 1=0, 2=4} gives the items "1 (2)", "2 (0)" and "3 (4)".
            for (int i = 0; i < answers.size(); i += 1) {
                suggestions.add((i + 1) + " (" + (answers.get(i) != 0 ? (answers.get(i)).toString() : "0") + ")");
            }
            ArrayAdapter<String> questionNumberInputAdapter = new ArrayAdapter<>(requireContext(),
                    R.layout.autocompleteview_option_layout, suggestions);
            questionNumberInput.setAdapter(questionNumberInputAdapter);
            // Passing false to setText fills the field without filtering or opening the dropdown;
            // question 1 is preset to match selectedQuestion 0.
            questionNumberInput.setText("1 (" + (answers.get(0) != 0 ? (answers.get(0)).toString() : "0") + ")", false);

            List<String> suggestions2 = new ArrayList<>(answers.size());
            // The first item is the label used for an answer of 0, so list position 0 stands for 0
            // and positions 1 to 4 for those answer numbers.
            suggestions2.add("نزده");
            suggestions2.add("1");
            suggestions2.add("2");
            suggestions2.add("3");
            suggestions2.add("4");
            ArrayAdapter<String> answerNumberInputAdapter = new ArrayAdapter<>(requireContext(),
                    R.layout.autocompleteview_option_layout, suggestions2);
            answerNumberInput.setAdapter(answerNumberInputAdapter);
            // Shows question 1's stored answer, or the label when that answer is 0.
            answerNumberInput.setText(answers.get(0) != 0 ? (answers.get(0)).toString() : "نزده", false);

            questionNumberInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // For the item "12 (3)", dropping the last four characters leaves "12", so
                    // selectedQuestion becomes 11, the matching map key.
                    String value = questionNumberInputAdapter.getItem(position);
                    // Items read "<question> (<answer>)"; strip the four-character answer suffix
                    selectedQuestion = Integer.parseInt(Objects.requireNonNull(value).substring(0, value.length()-4)) - 1;
                    // A stored 0 is shown as the label so the answer field matches an item in its
                    // own list.
                    Object c = answers.get(selectedQuestion) != 0 ? answers.get(selectedQuestion) : "نزده";
                    answerNumberInput.setText(String.valueOf(c), false);
                }
            });
            answerNumberInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    String value = answerNumberInputAdapter.getItem(position);
                    // The label maps back to "0" so that Integer.valueOf can parse every choice in
                    // the list.
                    if(Objects.equals(value, "نزده"))
                        value = "0";
                    // Each pick is applied at once, with no confirm step: itemPosition selects the
                    // adapter row and selectedQuestion the question within it.
                    adapter.editTestUpload(itemPosition, selectedQuestion, Integer.valueOf(value));
                }
            });
        }
    }
}
