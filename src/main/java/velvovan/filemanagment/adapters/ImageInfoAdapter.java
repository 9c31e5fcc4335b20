package velvovan.filemanagment.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.R;

import java.util.List;

import org.apache.commons.imaging.common.ImageMetadata;

/**
 * @see RecyclerView.Adapter
 */
public class ImageInfoAdapter extends RecyclerView.Adapter<ImageInfoAdapter.ViewHolder> {
    private List<ImageMetadata.ImageMetadataItem> listItem;
    /**
     * This adapter has a single view type.
     */
    private int SIMPLE_INFORMATION = 0;

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param listItem List objects containing the image metadata items.
     */
    public ImageInfoAdapter(List<ImageMetadata.ImageMetadataItem> listItem) {
        this.listItem = listItem;
    }

    @Override
    public int getItemViewType(int position) {
        return this.SIMPLE_INFORMATION;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_information_simple_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * The list has been scrolled, recycler view reuses the view holder, after creating enough
     * view holder object to fill screen.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ImageMetadata.ImageMetadataItem imageMetadataItem = listItem.get(position);
        if (holder.getItemViewType() == SIMPLE_INFORMATION) {
            // Shows the metadata item's own string form, with no extra formatting.
            holder.exifInfo.setText(imageMetadataItem.toString());
        }
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    /**
     * Return all the items from the list.
     *
     * @return List of image metadata items.
     */
    public List<ImageMetadata.ImageMetadataItem> getListItem() {
        // Returns the backing list itself, not a copy.
        return listItem;
    }

    /**
     * Provide a reference to the views for each metadata item.
     *
     * @see RecyclerView.ViewHolder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView exifInfo;

        ViewHolder(View itemView) {
            super(itemView);
            exifInfo = itemView.findViewById(R.id.exif_info);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }
}
