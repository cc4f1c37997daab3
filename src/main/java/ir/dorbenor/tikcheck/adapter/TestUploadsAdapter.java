/*
 * Lists test uploads in a RecyclerView, reusing the participants row layout to show each upload's
 * participant name and code, and opens an edit dialog when a row is tapped. The list given to
 * setTestUploads is kept and changed in place. addTestUpload replaces the first upload with the
 * same participant code and puts the new one at the top. Tapping a row packs the participant's
 * details and answers into a Bundle for EditTestUpload, which gets this adapter; editTestUpload
 * then changes one answer and rebinds that row.
 */
package ir.dorbenor.tikcheck.adapter;

import io.reactivex.rxjava3.disposables.Disposable;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.dorbenor.tikcheck.EditTestUpload;
import ir.dorbenor.tikcheck.R;
import ir.dorbenor.tikcheck.TestUploadActivity;
import ir.dorbenor.tikcheck.model.ParticipantModel;
import ir.dorbenor.tikcheck.model.TestUploadModel;

import java.util.List;
import java.util.stream.IntStream;

public class TestUploadsAdapter extends RecyclerView.Adapter<TestUploadsAdapter.TestUploadsViewHolder> {

    private TestUploadActivity activity;

    /**
     * Null until setTestUploads runs; getItemCount and every list method throw
     * NullPointerException before that call.
     */
    private List<TestUploadModel> testUploadsList;

    private Disposable disposable;

    public TestUploadsAdapter(TestUploadActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public TestUploadsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Rows reuse participants_layout, so the holder looks up the same name and code views as
        // participant rows.
        View view = layoutInflater.inflate(R.layout.participants_layout, parent, false);

        return new TestUploadsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TestUploadsViewHolder holder, int position) {
        TestUploadModel testUpload = this.testUploadsList.get(position);

        // A null participant throws NullPointerException here.
        ParticipantModel participant = testUpload.getParticipant();

        holder.getNameView().setText(participant.getFullName());
        holder.getCodeView().setText(participant.getCode());

        // Each bind sets a new listener, replacing the one from the row's earlier binding; it
        // reads the position at click time, as the bound position may be stale after inserts or
        // removals.
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row that is being removed has no position any more.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                openEditTestUploadsDialog(holder.getAdapterPosition());
            }
        });
    }

    public Context getContext() {
        // Returns the application context, not the activity.
        return this.activity.getApplicationContext();
    }

    public TestUploadActivity getActivity() {
        return this.activity;
    }

    @Override
    public int getItemCount() {
        return this.testUploadsList.size();
    }

    public void setTestUploads(List<TestUploadModel> testUpload) {
        this.testUploadsList = testUpload;

        // A new list gives no finer change to report, so every row is redrawn.
        notifyDataSetChanged();
    }

    public TestUploadModel getTestUpload(int position) {
        return this.testUploadsList.get(position);
    }

    public void deleteTestUpload(int position) {
        TestUploadModel participant = this.testUploadsList.get(position);
        this.testUploadsList.remove(position);
        this.notifyItemRemoved(position);
    }

    public void addTestUpload(TestUploadModel testUpload) {

        // Finds the first upload whose participant code equals the new one's; an existing upload
        // with a null code throws NullPointerException in equals.
        int position = IntStream.range(0, this.testUploadsList.size())
            .filter(i -> this.testUploadsList.get(i).getParticipant().getCode().equals(testUpload.getParticipant().getCode()))
            .findFirst()
            .orElse(-1);

        // Example: codes [A, B, C] and a new upload for B removes index 1 and then inserts at 0,
        // giving [B', A, C]; a new code D gives [D, A, B, C].
        if (position > -1) {
            this.testUploadsList.remove(position);

            // The removal is reported before the insert so RecyclerView's positions match the list
            // at each step.
            this.notifyItemRemoved(position);
        }

        this.testUploadsList.add(0, testUpload);

        notifyItemInserted(0);
    }

    public void editTestUpload(int position, Integer questionIndex, Integer answerIndex) {
        TestUploadModel testUpload = this.testUploadsList.get(position);

        // Changes the answer on the model in place, so the list needs no replacement.
        testUpload.changeAnswer(questionIndex, answerIndex);

        this.notifyItemChanged(position);
    }

    public void openEditTestUploadsDialog(int position) {
        TestUploadModel testUpload = this.testUploadsList.get(position);
        ParticipantModel participant = testUpload.getParticipant();

        Bundle bundle = new Bundle();
        // The row position is stored with the participant fields, matching the position argument
        // of editTestUpload.
        bundle.putInt("position", position);
        bundle.putString("code", participant.getCode());
        bundle.putString("full_name", participant.getFullName());
        bundle.putString("grade", participant.getGrade());
        bundle.putSerializable("answers", testUpload.getAnswers());

        EditTestUpload editTestUpload = EditTestUpload.newInstance(this);
        editTestUpload.setArguments(bundle);
        editTestUpload.show(activity.getSupportFragmentManager(), editTestUpload.getTag());
        editTestUpload.onCancel(new DialogInterface() {
            @Override
            public void cancel() {
            }

            @Override
            public void dismiss() {
            }
        });
    }

    public static class TestUploadsViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTextView, codeTextView;
        /**
         * Holds the row's root view, the same view the ViewHolder stores as itemView, so the
         * adapter can set the click listener on it.
         */
        private View itemViewd;

        public TestUploadsViewHolder(View view) {
            super(view);

            this.nameTextView = view.findViewById(R.id.participantName);
            this.codeTextView = view.findViewById(R.id.participantCode);
            this.itemViewd = view;
        }

        public TextView getNameView() {
            return this.nameTextView;
        }

        public TextView getCodeView() {
            return this.codeTextView;
        }

        public View getItemView() {
            return this.itemViewd;
        }
    }
}
