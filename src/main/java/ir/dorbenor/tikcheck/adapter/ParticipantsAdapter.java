/*
 * Shows a list of ParticipantModel rows in a RecyclerView, each with the participant's full name
 * and code, and keeps that list in step with add, edit and delete changes. setParticipants stores
 * the caller's list itself, and the add, delete and edit methods change it in place, then send the
 * matching fine-grained notify call so only the touched row redraws. openEditParticipantDialog
 * packs one participant's fields into a Bundle and opens AddNewParticipant with this adapter.
 */
package ir.dorbenor.tikcheck.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ir.dorbenor.tikcheck.AddNewParticipant;
import ir.dorbenor.tikcheck.ParticipantsFragment;
import ir.dorbenor.tikcheck.R;
import ir.dorbenor.tikcheck.model.ParticipantModel;

import java.util.List;
import java.util.Map;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantsViewHolder> {
    private ParticipantsFragment fragment;

    /**
     * Null until setParticipants runs, so getItemCount and every list method throw
     * NullPointerException before then; set the list before the RecyclerView asks for a count.
     */
    private List<ParticipantModel> participantsList;

    public ParticipantsAdapter(ParticipantsFragment fragment) {
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ParticipantsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.participants_layout, parent, false);

        return new ParticipantsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantsViewHolder holder, int position) {
        // RecyclerView passes positions from 0 to getItemCount() - 1.
        ParticipantModel participant = participantsList.get(position);

        holder.getNameView().setText(participant.getFullName());
        holder.getCodeView().setText(participant.getCode());
    }

    public Context getContext() {
        return this.fragment.getContext();
    }

    public Fragment getFragment() {
        return this.fragment;
    }

    @Override
    public int getItemCount() {
        return participantsList.size();
    }

    public void setParticipants(List<ParticipantModel> participantsList) {
        this.participantsList = participantsList;

        // A whole new list gives no finer change to report, so every row is redrawn.
        notifyDataSetChanged();
    }

    public ParticipantModel getParticipant(int position) {
        return this.participantsList.get(position);
    }

    public void addParticipant(ParticipantModel participant) {
        this.participantsList.add(participant);

        // The new item is appended, so its index is the new size minus one: with 3 items before,
        // the insert is reported at index 2.
        notifyItemInserted(this.participantsList.size() - 1);
    }

    public void deleteParticipant(int position) {
        ParticipantModel participant = this.participantsList.get(position);
        // The int argument selects List.remove(int), removal by index; after the notify, later
        // rows move up by one.
        this.participantsList.remove(position);
        this.notifyItemRemoved(position);
    }

    public void editParticipant(int position, Map<String, Object> data) {
        ParticipantModel participant = this.participantsList.get(position);

        // Values are cast without checks: a missing category_id gives null and unboxing it throws
        // NullPointerException, and a Long or String there throws ClassCastException.
        String fullName = (String) data.get("full_name");
        String grade = (String) data.get("grade");
        String nationalCode = (String) data.get("national_code");
        int categoryId = (int)  data.get("category_id");

        participant.setFullName(fullName);
        participant.setGrade(grade);
        participant.setNationalCode(nationalCode);
        participant.setCategoryId(categoryId);

        // Only this row rebinds, reading name and code again from the changed model.
        this.notifyItemChanged(position);
    }

    public void openEditParticipantDialog(int position) {
        ParticipantModel participant = this.participantsList.get(position);

        Bundle bundle = new Bundle();
        // The row position is stored with the participant's fields, and the keys full_name, grade,
        // national_code and category_id match those editParticipant reads.
        bundle.putInt("position", (int)position);
        bundle.putInt("id", (int) participant.getId());
        bundle.putString("code", participant.getCode());
        bundle.putString("full_name", participant.getFullName());
        bundle.putString("grade", participant.getGrade());
        bundle.putString("national_code", participant.getNationalCode());
        bundle.putInt("category_id", participant.getCategoryId());

        AddNewParticipant addNewParticipant = AddNewParticipant.newInstance(this);
        addNewParticipant.setArguments(bundle);
        addNewParticipant.show(fragment.getActivity().getSupportFragmentManager(), addNewParticipant.getTag());
        addNewParticipant.onCancel(new DialogInterface() {
            @Override
            public void cancel() {

            }

            @Override
            public void dismiss() {

            }
        });
    }

    /**
     * Finds the name and code TextViews once per inflated row, so binding only sets text.
     */
    public static class ParticipantsViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTextView, codeTextView;

        public ParticipantsViewHolder(View view) {
            super(view);

            nameTextView = view.findViewById(R.id.participantName);
            codeTextView = view.findViewById(R.id.participantCode);
        }

        public TextView getNameView() {
            return nameTextView;
        }

        public TextView getCodeView() {
            return codeTextView;
        }
    }
}
