/*
 * Shows a list of Image objects in a RecyclerView, as a grid or as a list depending on one flag
 * that applies to every row. Binding fills each row with the saved marker, file name, pixel
 * dimensions, file size and a Glide thumbnail. It also wires the more button and the card to
 * listeners set from outside; those listeners receive the clicked view tagged with the image's
 * original URI string. The adapter keeps the caller's list by reference, so onItemDismiss and
 * onItemMove change the same list that getListOfImages returns.
 */
package velvovan.multiplephotoresizer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.helpers.FileUtil;
import velvovan.multiplephotoresizer.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.util.RxFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    private ArrayList<Image> listOfImages;

    private View.OnClickListener mOnMoreClickListener;
    private View.OnClickListener onImageClickListener;

    private boolean isGridType;
    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder.
     */
    private int GRID_TYPE = 0;
    private int LIST_TYPE = 1;

    /**
     * Every position gets the same type, so the whole list changes layout together.
     */
    @Override
    public int getItemViewType(int position) {
        if (isGridType) {
            return GRID_TYPE;
        } else {
            return LIST_TYPE;
        }
    }

    public ImageAdapter(ArrayList<Image> listOfImages, boolean isGridType) {
        this.listOfImages = listOfImages;
        this.isGridType = isGridType;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // GRID_TYPE inflates the grid cell; any other type gets the list row.
        if (viewType == GRID_TYPE) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_image_grid_layout, parent, false);
            return new ViewHolder(convertView);

        } else {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_image, parent, false);
            return new ViewHolder(convertView);
        }

    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();

        // The size check skips binding when the position is past the end of the list, leaving the
        // holder's views as they were.
        if ((viewType == GRID_TYPE || viewType == LIST_TYPE) && position < listOfImages.size()) {
            final Image image = listOfImages.get(position);

            // The listener captures this row's image. The URI string is set as the view tag just
            // before forwarding, so the shared listener can tell which image was tapped. With no
            // listener set, the click does nothing.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnMoreClickListener != null) {
                        view.setTag(image.getOriginalUri().toString());
                        mOnMoreClickListener.onClick(view);
                    }
                }
            });

            if (image.mImageWasSaved) {
                holder.mImageWasSaved.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so rows keep the same
                // layout whether or not the image was saved.
                holder.mImageWasSaved.setVisibility(View.INVISIBLE);
            }

            // In grid type we don't show this
            if (viewType == LIST_TYPE) {
                // The grid layout may not contain this view, in which case findViewById left it
                // null.
                if (holder.fileName != null) {
                    holder.fileName.setText(image.getFileName());
                }
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onImageClickListener != null) {
                        view.setTag(image.getOriginalUri().toString());
                        onImageClickListener.onClick(view);
                    }
                }
            });

            final Context context = holder.itemView.getContext();
            String defaultLabel = context.getString(R.string.width_height_info,
                    "-", "-");

            // Cached dimensions are shown only when both are positive; otherwise the label shows
            // "-" for width and height until the bitmap load below fills them in.
            if (image.getCurrentWidth() > 0 && image.getCurrentHeight() > 0) {
                String label = context.getString(R.string.width_height_info,
                        String.valueOf(image.getCurrentWidth()), String.valueOf(image.getCurrentHeight()));

                holder.imageLabel.setText(label);
            } else {
                holder.imageLabel.setText(defaultLabel);
            }

            Uri originalUri = image.getOriginalUri();
            String size = null;

            // Any failure resolving the file or its size shows "-" as the size.
            try {
                File originalFile = RxFile.fileFromUri(context, originalUri);
                size = FileUtil.getFileSize(context, originalFile);
            } catch (Exception ignored) {
            }

            if (size != null) {
                holder.fileSizeLabel.setText(context.getString(R.string.size_label, size));
            } else {
                holder.fileSizeLabel.setText(context.getString(R.string.size_label, "-"));
            }

            // Loads the thumbnail into the row's image view, showing the broken-image drawable
            // when the URI cannot be loaded.
            Glide.
                    with(context).
                    load(image.getOriginalUri()).
                    apply(new RequestOptions()
                            .error(R.drawable.image_crop_broke)).
                    into(holder.mPhoto);

            // A second full-size decode only to learn the real pixel dimensions; the callback
            // writes them to the label and caches them on the image so later binds skip the
            // placeholder, then releases the bitmap. Returning false lets Glide continue its
            // normal handling.
            Glide.with(context)
                    .asBitmap()
                    .load(originalUri)
                    .listener(
                            new RequestListener<Bitmap>() {
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    String label =
                                            context.getString(R.string.width_height_info,
                                                    String.valueOf(resource.getWidth()),
                                                    String.valueOf(resource.getHeight()));

                                    // The label update and the target clear are posted to the
                                    // label's view, so they run on its UI thread instead of inside
                                    // the Glide callback.
                                    holder.imageLabel.post(() -> {
                                        holder.imageLabel.setText(label);
                                        Glide.with(context.getApplicationContext()).clear(target);
                                    });
                                    image.setCurrentWidth(resource.getWidth());
                                    image.setCurrentHeight(resource.getHeight());
                                    return false;
                                }

                                // A failed size load leaves the label as it was bound.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    public void setOnMoreClickListener(View.OnClickListener onMoreClickListener) {
        mOnMoreClickListener = onMoreClickListener;
    }

    public void setOnImageClickListener(View.OnClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    /**
     * Only changes the type reported from now on; it calls no notify method itself.
     */
    public void setGridType(boolean gridType) {
        isGridType = gridType;
    }

    @Override
    public int getItemCount() {
        return listOfImages != null ? listOfImages.size() : 0;
    }

    public ArrayList<Image> getListOfImages() {
        // A null list yields a new empty list on each call, and that list is not stored.
        return listOfImages == null ? new ArrayList<Image>() : listOfImages;
    }

    /**
     * Holds the child views of one row, looked up once by id. Any id absent from the inflated
     * layout leaves its field null, which is why fileName is null-checked when binding.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mPhoto;
        ImageView addImage;
        ImageButton moreButton;
        TextView imageLabel;
        View mImageWasSaved;
        View container;
        TextView fileSizeLabel;
        TextView fileSize;
        TextView fileName;

        ViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.image_selected);
            mImageWasSaved = itemView.findViewById(R.id.image_was_saved);
            addImage = itemView.findViewById(R.id.add_image);
            moreButton = itemView.findViewById(R.id.moreButton);
            imageLabel = itemView.findViewById(R.id.image_label);
            container = itemView.findViewById(R.id.card_view);
            fileSizeLabel = itemView.findViewById(R.id.scale_label);
            fileName = itemView.findViewById(R.id.file_name);
            fileSize = itemView.findViewById(R.id.file_size);
        }
    }

    /**
     * position must be a valid index. The row is removed from the shared list before RecyclerView
     * is told, so the item count already agrees when it animates the removal.
     */
    public void onItemDismiss(int position) {
        listOfImages.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Swaps the two entries and reports the move; for adjacent positions this equals a move, e.g.
     * 1 and 2 in [A, B, C] gives [A, C, B]. Always returns true.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(listOfImages, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

}
