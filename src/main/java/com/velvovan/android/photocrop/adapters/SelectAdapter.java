/*
 * Binds a list of Select entries to spinner rows, each showing the entry's drawable next to its
 * name. The closed view and the drop-down rows both inflate the navigation row layout and read the
 * entry at the given position from mOptions.
 */
package com.velvovan.android.photocrop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovan.android.photocrop.R;
import com.velvovan.android.photocrop.models.Select;

import java.util.List;

public class SelectAdapter extends ArrayAdapter<Select> {
    private final Context context;
    /**
     * This is the same list reference that is passed to the superclass constructor.
     */
    private List<Select> mOptions;

    /**
     * Views of one row.
     */
    private static class ViewHolder {
        private ImageView imageView;
        private TextView textView;
    }

    public SelectAdapter(Context context, List<Select> options) {
        super(context, R.layout.list_row_select, options);
        this.context = context;
        this.mOptions = options;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_row_navigation, parent, false);
        TextView textView = rowView.findViewById(R.id.navigation_title);
        ImageView imageView = rowView.findViewById(R.id.navigation);
        imageView.setImageResource(mOptions.get(position).mDrawable);
        textView.setText(mOptions.get(position).mName);
        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_row_navigation, parent, false);
            viewHolder.imageView = convertView.findViewById(R.id.navigation);
            viewHolder.textView = convertView.findViewById(R.id.navigation_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both views are always rebound because a recycled row still shows the data of its
        // previous position.
        viewHolder.imageView.setImageResource(mOptions.get(position).mDrawable);
        viewHolder.textView.setText(mOptions.get(position).mName);
        return convertView;
    }
}
