/*
 * Shows recent images in a RecyclerView as grid or list cells, chosen by one flag for all rows.
 * Each row shows a formatted import date, an optional file name, selection marks and a
 * center-cropped Glide thumbnail. The more button and the whole row forward clicks to listeners
 * set from outside, after tagging the clicked view with the image's original URI string. Selection
 * state is read from each Image at bind time, so a row only reflects a change when it is rebound.
 */
package velvovan.multiplephotoresizer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.multiplephotoresizer.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velvovan.android.photocrop.models.Image;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RecentFilesAdapter extends RecyclerView.Adapter<RecentFilesAdapter.ViewHolder> {
    private ArrayList<Image> listOfImages;

    private View.OnClickListener mOnMoreClickListener;
    private View.OnClickListener onFileClickListener;
    /**
     * Created once per adapter with the default locale; the pattern gives the day without padding,
     * the short month name, a four-digit year and 24-hour time.
     */
    private SimpleDateFormat simpleDateFormat;

    private boolean isGridType;
    /**
     * View-type codes; every position gets the same one, so all rows change layout together.
     */
    private int GRID_TYPE = 0;
    private int LIST_TYPE = 1;

    @Override
    public int getItemViewType(int position) {
        if (isGridType) {
            return GRID_TYPE;
        } else {
            return LIST_TYPE;
        }
    }

    public RecentFilesAdapter(ArrayList<Image> listOfImages, boolean isGridType) {
        this.listOfImages = listOfImages;
        this.isGridType = isGridType;
        this.simpleDateFormat = new SimpleDateFormat(
                "d MMM, yyyy HH:mm", Locale.getDefault());
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == GRID_TYPE) {
            View convertView =
                    LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.recent_images_grid_layout, parent, false);
            return new ViewHolder(convertView);

        } else {
            View convertView =
                    LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.recent_file_selected_image, parent, false);
            return new ViewHolder(convertView);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();

        // The size check skips binding for a position past the end of the list.
        if ((viewType == GRID_TYPE || viewType == LIST_TYPE) && position < listOfImages.size()) {
            final Image image = listOfImages.get(position);

            String createdAt;

            // An image without a creation time shows the current time at bind, so that text
            // changes each time the row is rebound.
            if (image.getCreatedAt() != null) {
                createdAt = simpleDateFormat.format(image.getCreatedAt());
            } else {
                Date date = new Date();
                createdAt = simpleDateFormat.format(date);
            }

            holder.importDate.setText(createdAt);

            // Tags the clicked view with this row's URI string before forwarding; with no listener
            // set the click does nothing.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnMoreClickListener != null) {
                        view.setTag(image.getOriginalUri().toString());
                        mOnMoreClickListener.onClick(view);
                    }
                }
            });

            // In grid type we don't show this
            if (viewType == LIST_TYPE) {
                // The grid layout may lack this view, in which case findViewById left it null.
                if (holder.fileName != null) {
                    holder.fileName.setText(image.getFileName());
                }
            }

            // Clicks anywhere on the row, not only on the card, go to onFileClickListener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onFileClickListener != null) {
                        view.setTag(image.getOriginalUri().toString());
                        onFileClickListener.onClick(view);
                    }
                }
            });

            // GONE takes both selection overlays out of the layout when the image is not selected.
            holder.checkCircle.setVisibility(image.isSelected() ? View.VISIBLE : View.GONE);
            holder.imageBackground.setVisibility(image.isSelected() ? View.VISIBLE : View.GONE);

            // The placeholder shows while loading, the error drawable replaces it when the URI
            // fails, and centerCrop fills the cell.
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.image_crop_broke)
                    .placeholder(R.drawable.default_image)
                    .centerCrop();

            Context context = holder.itemView.getContext();
            Glide
                    .with(context)
                    .load(image.getOriginalUri())
                    .apply(options)
                    .into(holder.mPhoto);
        }
    }

    public void setOnMoreClickListener(View.OnClickListener onMoreClickListener) {
        mOnMoreClickListener = onMoreClickListener;
    }

    public void setOnFileClickListener(View.OnClickListener onFileClickListener) {
        this.onFileClickListener = onFileClickListener;
    }

    /**
     * Only changes the type reported from now on; it calls no notify method.
     */
    public void setGridType(boolean gridType) {
        isGridType = gridType;
    }

    @Override
    public int getItemCount() {
        return listOfImages != null ? listOfImages.size() : 0;
    }

    /**
     * A null list yields a new empty list that is not stored.
     */
    public ArrayList<Image> getListOfImages() {
        return listOfImages == null ? new ArrayList<Image>() : listOfImages;
    }

    /**
     * Holds the child views of one cell, looked up once by id; an id absent from the inflated
     * layout leaves its field null.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mPhoto;
        ImageView addImage;
        ImageButton moreButton;
        TextView imageLabel;
        View container;
        TextView fileName;
        TextView importDate;
        View imageBackground;
        ImageView checkCircle;

        ViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.image_selected);
            addImage = itemView.findViewById(R.id.add_image);
            moreButton = itemView.findViewById(R.id.moreButton);
            imageLabel = itemView.findViewById(R.id.image_label);
            container = itemView.findViewById(R.id.card_view);
            fileName = itemView.findViewById(R.id.file_name);
            importDate = itemView.findViewById(R.id.import_date);
            imageBackground = itemView.findViewById(R.id.image_background);
            checkCircle = itemView.findViewById(R.id.check_circle);
        }
    }
}
