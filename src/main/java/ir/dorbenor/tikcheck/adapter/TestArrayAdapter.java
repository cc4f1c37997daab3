/*
 * Feeds TestModel items to an ArrayAdapter's list and drop-down, each shown by name in the shared
 * option layout, and finds an item's position from its id. Both views come from getView, which
 * inflates its own layout, so the superclass gets 0 as its layout id.
 */
package ir.dorbenor.tikcheck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.dorbenor.tikcheck.R;
import ir.dorbenor.tikcheck.model.TestModel;

import java.util.List;

public class TestArrayAdapter extends ArrayAdapter<TestModel> {

    public TestArrayAdapter(Context context, List<TestModel> data) {
        super(context, 0, data);
    }

    public TestModel getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Scans items in order and returns the index of the first test whose id equals the given id,
     * or -1 when none matches or the adapter is empty; for ids [4, 9, 9], looking up 9 gives 1. A
     * null item throws NullPointerException when getId is called on it.
     */
    public int getPositionById(int id) {
        int position = -1;

        for (int i = 0; i < this.getCount(); i++) {
            TestModel test = this.getItem(i);

            if (test.getId() == id) {
                position = i;
                break;
            }
        }

        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; a new layout is inflated only when there is none.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocompleteview_option_layout, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.t_text);

        TestModel test = getItem(position);

        // A null item leaves the text view unchanged.
        if (test != null) {
            textView.setText(test.getName());
        }

        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
