/*
 * Feeds CategoryModel items to an ArrayAdapter's list and drop-down, each shown by name only in
 * the shared option layout. The superclass gets 0 as its layout id because getView inflates its
 * own layout, and getDropDownView reuses getView, so both views look the same.
 */
package ir.dorbenor.tikcheck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.dorbenor.tikcheck.R;
import ir.dorbenor.tikcheck.model.CategoryModel;

import java.util.List;

public class ParticipantsCategoryArrayAdapter extends ArrayAdapter<CategoryModel> {

    public ParticipantsCategoryArrayAdapter(Context context, List<CategoryModel> data) {
        super(context, 0, data);
    }

    public CategoryModel getItem(int position) {
        return super.getItem(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; a new layout is inflated only when there is none.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocompleteview_option_layout, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.t_text);

        CategoryModel category = getItem(position);

        // A null item leaves the text view unchanged.
        if (category != null) {
            textView.setText(category.getName());
        }

        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
