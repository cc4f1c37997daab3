/*
 * Shows CategoryModel rows in a RecyclerView, each as the category name followed by its id in
 * parentheses, and keeps that list in step with add, edit and delete changes. The list passed to
 * setCategories is kept as is and changed in place, each change followed by the matching notify
 * call so only the touched row redraws. openEditCategoryDialog puts a category's position, id and
 * name into a Bundle and opens AddNewParticipantCategory with this adapter.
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

import ir.dorbenor.tikcheck.AddNewParticipantCategory;
import ir.dorbenor.tikcheck.ApiService;
import ir.dorbenor.tikcheck.ParticipantsCategoryFragment;
import ir.dorbenor.tikcheck.R;
import ir.dorbenor.tikcheck.model.CategoryModel;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import java.util.List;
import java.util.Map;

public class ParticipantsCategoryAdapter extends RecyclerView.Adapter<ParticipantsCategoryAdapter.ParticipantsCategoryViewHolder> {
    private ParticipantsCategoryFragment fragment;
    private ApiService apiService;

    /**
     * Null until setCategories runs; getItemCount and every list method throw NullPointerException
     * before that call.
     */
    private List<CategoryModel> categoriesList;

    public ParticipantsCategoryAdapter(ParticipantsCategoryFragment fragment) {
        this.fragment = fragment;
        // The service is fetched from ApiHelper once, when the adapter is built.
        this.apiService= ApiHelper.getApiService();
    }

    @NonNull
    @Override
    public ParticipantsCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.participants_category_layout, parent, false);

        return new ParticipantsCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantsCategoryViewHolder holder, int position) {
        CategoryModel category = categoriesList.get(position);

        // A category named Math with id 7 shows as "Math (7)".
        holder.getView().setText(category.getName() + " (" + category.getId() + ")");
    }

    public Context getContext() {
        return this.fragment.getContext();
    }

    public Fragment getFragment() {
        return this.fragment;
    }

    @Override
    public int getItemCount() {
        return categoriesList.size();
    }

    public void setCategories(List<CategoryModel> categoriesList) {
        this.categoriesList = categoriesList;

        // A new list gives no finer change to report, so every row is redrawn.
        notifyDataSetChanged();
    }

    public CategoryModel getCategory(int position) {
        return this.categoriesList.get(position);
    }

    public void addCategory(CategoryModel category) {
        this.categoriesList.add(category);

        // Appended at the end: with 5 categories before, the insert is reported at index 4.
        notifyItemInserted(this.categoriesList.size() - 1);
    }

    public void deleteCategory(int position) {
        // Removal is by index; later rows move up one after the notify.
        this.categoriesList.remove(position);
        this.notifyItemRemoved(position);
    }

    public void editCategory(int position, Map<String, Object> data) {
        CategoryModel category = this.categoriesList.get(position);
        // Only the name key is read; a missing key sets the name to null, and other keys in the
        // map are ignored.
        String name = (String) data.get("name");
        category.setName(name);
        // Only this row rebinds, showing the new name with the unchanged id.
        this.notifyItemChanged(position);
    }

    public void openEditCategoryDialog(int position) {
        CategoryModel category = this.categoriesList.get(position);

        Bundle bundle = new Bundle();
        // The name key matches the one editCategory reads, and position names the row it changes.
        bundle.putInt("position", (int)position);
        bundle.putInt("id", (int) category.getId());
        bundle.putString("name", category.getName());

        AddNewParticipantCategory addNewParticipantCategory = AddNewParticipantCategory.newInstance(this);
        addNewParticipantCategory.setArguments(bundle);
        addNewParticipantCategory.show(fragment.getActivity().getSupportFragmentManager(), addNewParticipantCategory.getTag());
        addNewParticipantCategory.onCancel(new DialogInterface() {
            @Override
            public void cancel() {

            }

            @Override
            public void dismiss() {

            }
        });
    }

    public static class ParticipantsCategoryViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        public ParticipantsCategoryViewHolder(View view) {
            super(view);

            // The single text view is looked up once per inflated row.
            textView = view.findViewById(R.id.categoryName);
        }

        public TextView getView() {
            return textView;
        }
    }
}
