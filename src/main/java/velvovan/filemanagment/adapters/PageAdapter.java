/*
 * Shows PDF pages as thumbnails over a list shared with its owner through getListOfPages; the
 * owner changes that list and calls the notify methods itself. Each bind draws the selection
 * background from mIsSelected, a 1-based page label, and either the rendered image through Glide
 * or a default image. Taps go to one listener, with the adapter position as the view tag.
 */
package velvovan.filemanagment.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.velvovan.android.photocrop.model.Page;

import java.util.ArrayList;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {
    private ArrayList<Page> listOfPages;
    private View.OnClickListener onClickImageListener;
    private int PHOTO_TYPE = 0;


    public PageAdapter(ArrayList<Page> listOfPages) {
        this.listOfPages = listOfPages;
    }

    @Override
    public int getItemViewType(int position) {
        return this.PHOTO_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_page, parent, false);
        return new ViewHolder(v);
    }

    /**
     * The list has been scrolled, recycler view reuses the view holder, after creating enough
     * view holder object to fill screen.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The bounds check skips binding if the list has shrunk before the adapter was notified.
        if ((holder.getItemViewType() == PHOTO_TYPE) && position < listOfPages.size()) {
            final Page page = listOfPages.get(position);
            if (page.mIsSelected) {
                holder.mImageSelectedBackground.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the layout does not shift when the selection
                // moves.
                holder.mImageSelectedBackground.setVisibility(View.INVISIBLE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickImageListener != null) {
                        // The position is read at click time rather than bind time, so it reflects
                        // moves since binding; it can be -1, which the listener must reject.
                        v.setTag(holder.getAdapterPosition());
                        onClickImageListener.onClick(v);
                    }
                }
            });

            // The page index is zero-based, so index 0 is labelled "1".
            holder.pageLabel.setText(String.valueOf(page.getPageIndex() + 1));
            if (page.pageImageUri != null) {
                holder.defaultImage.setVisibility(View.GONE);
                RequestOptions requestOptions = new RequestOptions()
                        .error(R.drawable.ic_pdf_no_render)
                        .placeholder(R.drawable.ic_pdf_no_render)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                // The error and placeholder drawables stand in while the rendered file loads or if
                // it cannot be read.
                Glide.with(holder.itemView.getContext()).load(page.pageImageUri).apply(requestOptions).into(holder.mPhoto);
            } else {
                holder.defaultImage.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setOnClickImageListener(View.OnClickListener onClickImageListener) {
        this.onClickImageListener = onClickImageListener;
    }

    @Override
    public int getItemCount() {
        return listOfPages.size();
    }

    public ArrayList<Page> getListOfPages() {
        return listOfPages;
    }

    /**
     * Provide a reference to the views for each page item.
     *
     * @see RecyclerView.ViewHolder
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mPhoto;
        ImageView defaultImage;
        View mImageSelectedBackground;
        TextView pageLabel;

        ViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.image_selected);
            defaultImage = itemView.findViewById(R.id.default_image);
            mImageSelectedBackground = itemView.findViewById(R.id.image_selected_background);
            pageLabel = itemView.findViewById(R.id.page_label);
        }
    }

}
