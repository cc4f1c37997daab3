/*
 * Builds the category list screen. It inflates the layout and binds an adapter, filled from the
 * shared category list, to a RecyclerView. Swipe handling is attached through a touch helper built
 * on that same adapter. The add button is routed through ClickDispatcher to the static
 * handleClick.
 */
package ir.dorbenor.tikcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.dorbenor.tikcheck.adapter.ParticipantsCategoryAdapter;
import ir.dorbenor.tikcheck.utils.CategoriesRecyclerViewTouchHelper;

/**
 * Lists the participant categories. The button adds one, a left swipe renames a row and a right
 * swipe deletes it.
 */
public class ParticipantsCategoryFragment extends Fragment {
    /**
     * Set in onCreateView and later used by handleClick, so handleClick relies on the view having
     * been created first.
     */
    private ParticipantsCategoryAdapter adapter;
    private RecyclerView categoriesRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_participants_category, container, false);

        categoriesRecyclerView = view.findViewById(R.id.participants_category_categoriesRecyclerView);

        // The same adapter instance is shared with the swipe helper and the add dialog, so changes
        // from any of them reach one list.
        adapter = new ParticipantsCategoryAdapter(this);
        // Rows are taken from Utility.categories.
        adapter.setCategories(Utility.categories);
        categoriesRecyclerView.setAdapter(adapter);
        // Tells the RecyclerView that adapter changes do not alter its own size, so changes in
        // item count do not trigger a full relayout.
        categoriesRecyclerView.setHasFixedSize(true);
        categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // Swipes on rows are handled by this helper, which gets the adapter and the fragment's
        // resources.
        new ItemTouchHelper(new CategoriesRecyclerViewTouchHelper(adapter, getResources())).attachToRecyclerView(categoriesRecyclerView);

        // ClickDispatcher index 0 sends the click to handleClick below, together with this
        // fragment.
        view.findViewById(R.id.participants_category_addCategoryButton).setOnClickListener(new ClickDispatcher(0, this));

        return view;
    }

    // Used by ClickDispatcher (index 0): opens the dialog in add mode.
    static void handleClick(ParticipantsCategoryFragment fragment, View v) {
        // Shown through the host activity's fragment manager, with the adapter passed in.
        AddNewParticipantCategory.newInstance(fragment.adapter).show(fragment.getActivity().getSupportFragmentManager(), AddNewParticipantCategory.TAG);
    }
}
