/*
 * Shows category names in a spinner, using one layout for both the closed view and the drop-down.
 * Each row displays the remapped name while its tag keeps the raw category string.
 */
package com.privatro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privatro.android.R;
import com.privatro.android.model.NavCategory;

import java.util.List;

public class NavCategoryAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;

    public NavCategoryAdapter(Context context, int resourceId, List<String> data) {
        super(context, resourceId, data);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reuses convertView when given; the raw value is kept as the TextView tag so that a selection
     * can be mapped back after remapCategory changes the shown text.
     */
    private View buildView(int position, View convertView, ViewGroup parent) {
        View view = (convertView == null) ? inflater.inflate(R.layout.spinner_dropdown_item, parent, false) : convertView;

        String text = getItem(position);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(NavCategory.remapCategory(text));
        textView.setTag(text);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }
}
