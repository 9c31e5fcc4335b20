/*
 * Supplies rows for a list of Select options, each showing the option's drawable resource and its
 * name in the list_row_navigation layout. getView reuses a recycled row and gets its ViewHolder
 * back from the view tag. getDropDownView inflates a new row on every call. Both overrides index
 * into the same options list given to the ArrayAdapter superclass, and neither inflates the layout
 * id passed to super.
 */
package velvovan.multiplephotoresizer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velvovan.multiplephotoresizer.R;
import com.velvovan.android.photocrop.models.Select;

import java.util.List;

public class SelectAdapter extends ArrayAdapter<Select> {
    private final Context context;
    private List<Select> mOptions;

    public SelectAdapter(Context context, List<Select> options) {
        super(context, R.layout.list_row_select, options);
        this.context = context;
        mOptions = options;
    }

    /**
     * convertView is not reused here, so each drop-down row is built fresh.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context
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

        // A new row stores its looked-up children in a ViewHolder set as its tag, and a recycled
        // row fetches them back from that tag. This relies on every convertView having been
        // created by this method.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_row_navigation, parent, false);
            viewHolder.imageView = view.findViewById(R.id.navigation);
            viewHolder.textView = view.findViewById(R.id.navigation_title);
            view.setTag(viewHolder);
            convertView = view;
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // mDrawable is a drawable resource id and mName the shown text, both read from the option
        // at this position.
        viewHolder.imageView.setImageResource(mOptions.get(position).mDrawable);
        viewHolder.textView.setText(mOptions.get(position).mName);

        return convertView;
    }

    private static class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}
