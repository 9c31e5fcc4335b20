/*
 * Binds FileListItem entries to rows in a grid or list layout, chosen from the grid preference at
 * construction or later through setGridType. Each bind shows the selection checkbox from
 * SelectableAdapter's state and picks an icon: a folder variant by name prefix, an image thumbnail
 * through the supplied RequestManager, or a type icon from FileUtil. It also shows an optional
 * file size and, in the list layout only, a last-edited timestamp. Taps go to onItemClicked with
 * the position tagged on the view; long presses go through ViewHolder to ClickListener. ViewHolder
 * keeps the ClickListener it receives when created, so setClickListener must run before holders
 * are created for long presses to reach it.
 */
package velvovan.filemanagment.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.R;
import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import org.apache.commons.io.FilenameUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * @see RecyclerView.Adapter
 */
public class FileAdapter extends SelectableAdapter<FileAdapter.ViewHolder> {
    private ArrayList<FileListItem> listItem;
    private View.OnClickListener onItemClicked;
    private ViewHolder.ClickListener clickListener;
    private boolean isGridType;
    private Context context;
    /**
     * Both view types depend only on isGridType, so every row in the list has the same layout at
     * any one time.
     */
    private int GRID_TYPE = 0;
    private int LIST_TYPE = 1;
    private FileExplorerPreferences fileExplorerPreferences;
    private RequestManager requestManager;


    /**
     * Initialize the dataset of the Adapter.
     *
     * @param listItem  List objects containing the information about returned files.
     * @param context   The Context.
     */
    public FileAdapter(ArrayList<FileListItem> listItem, Context context, FileExplorerPreferences fileExplorerPreferences,
                       RequestManager requestManager) {
        this.listItem = listItem;
        this.context = context;
        // The initial layout mode comes from the preference; setGridType can override it later.
        this.isGridType = fileExplorerPreferences.getGridLayout();
        this.fileExplorerPreferences = fileExplorerPreferences;
        this.requestManager = requestManager;
    }

    @Override
    public int getItemViewType(int position) {
        if (isGridType) return this.GRID_TYPE;
        return this.LIST_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == this.GRID_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.svg_file_item_grid, parent, false);
            return new ViewHolder(v, clickListener);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.svg_file_item, parent, false);
            return new ViewHolder(v, clickListener);
        }
    }

    /**
     * The list has been scrolled, recycler view reuses the view holder, after creating enough
     * view holder object to fill screen.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Captured as final so the click handler below tags the position the row was bound with.
        final int adapterPosition = holder.getAdapterPosition();
        final FileListItem fileItem = listItem.get(adapterPosition);
        if (isSelected(adapterPosition)) {
            holder.fileSelected.setVisibility(View.VISIBLE);
        } else {
            holder.fileSelected.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClicked != null) {
                    // The position is stored under the R.id.fname tag key. The checkbox is read
                    // again after the callback, so a selection change made there shows without a
                    // rebind.
                    v.setTag(R.id.fname, adapterPosition);
                    onItemClicked.onClick(v);
                    if (isSelected(adapterPosition)) {
                        holder.fileSelected.setVisibility(View.VISIBLE);
                    } else {
                        holder.fileSelected.setVisibility(View.GONE);
                    }
                }
            }
        });

        if (fileItem.isDirectory()) {
            int defaultImage = R.drawable.ic_folder_icon;

            // Prefix matching is case-sensitive: "Pictures" and "Images" get the pictures icon,
            // while "pictures" keeps the default folder icon.
            if (fileItem.getFilename().startsWith("Picture") ||
                    fileItem.getFilename().startsWith("Image")) {
                defaultImage = R.drawable.ic_folder_pictures;
            } else if (fileItem.getFilename().startsWith("Download")) {
                defaultImage = R.drawable.ic_folder_downloads;
            } else if (fileItem.getFilename().startsWith("Music")) {
                defaultImage = R.drawable.ic_folder_music;
            }

            holder.imageLabel.setVisibility(View.GONE);
            holder.fileSize.setVisibility(View.GONE);
            holder.pictureSize.setVisibility(View.GONE);
            RequestOptions requestOptions = new RequestOptions()
                    .error(defaultImage);
            Glide.with(holder.itemView.getContext()).load("").apply(requestOptions).into(holder.fileTypeIcon);
        } else if (isImageType(fileItem)) {
            // getLocation is treated as a filesystem path and loaded as a file URI; the
            // placeholder shows while the thumbnail loads and the error image shows if it fails.
            File imageFile = new File(fileItem.getLocation());
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.ic_image)
                    .placeholder(R.drawable.ic_image);
            requestManager.load(Uri.fromFile(imageFile)).apply(requestOptions).into(holder.fileTypeIcon);
            holder.imageLabel.setVisibility(View.VISIBLE);
            holder.pictureSize.setVisibility(View.VISIBLE);
            // The size text is computed only when the show-size preference is on; otherwise the
            // view is hidden so a recycled row does not keep an old value.
            if (fileExplorerPreferences.getShowFileSize()) {
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(fileItem.getLocation())));
            } else {
                holder.fileSize.setVisibility(View.GONE);
            }
            holder.imageLabel.setText(FilenameUtils.getExtension(fileItem.getFilename()));
            holder.pictureSize.setVisibility(View.GONE);
        } else {
            holder.imageLabel.setVisibility(View.GONE);
            holder.pictureSize.setVisibility(View.GONE);
            if (fileExplorerPreferences.getShowFileSize()) {
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileUtil.getFileSize(holder.itemView.getContext(), new File(fileItem.getLocation())));
            } else {
                holder.fileSize.setVisibility(View.GONE);
            }
            holder.imageLabel.setText(FilenameUtils.getExtension(fileItem.getFilename()));
            // Non-image files get a static icon that FileUtil picks from the file name.
            holder.fileTypeIcon.setImageResource(FileUtil.getFileIcon(fileItem.getFilename()));
        }
        holder.fileTypeIcon.setContentDescription(fileItem.getFilename());
        holder.name.setText(fileItem.getFilename());
        // Only list rows show the timestamp. getTime is read as milliseconds since the epoch, and
        // the text is the last_edited string, then the day/month/year date, a comma, and a 12-hour
        // time with an AM/PM marker.
        if (holder.getItemViewType() == this.LIST_TYPE) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            Date date = new Date(fileItem.getTime());
            holder.lastTimeEdited.setText(String.format("%s%s, %s",
                    context.getString(R.string.last_edited),
                    dateFormat.format(date),
                    timeFormat.format(date)
            ));
            holder.lastTimeEdited.setVisibility(View.VISIBLE);
        } else {
            holder.lastTimeEdited.setVisibility(View.GONE);
        }
    }

    /**
     * Matches only the eight exact suffixes shown, so mixed case such as ".Png", or other formats
     * such as ".gif", fall to the generic branch.
     */
    private boolean isImageType(FileListItem fileItem) {
        return fileItem.getFilename().endsWith(".png") || fileItem.getFilename().endsWith(".jpeg")
                || fileItem.getFilename().endsWith(".webp") || fileItem.getFilename().endsWith(".jpg")
                || fileItem.getFilename().endsWith(".PNG") || fileItem.getFilename().endsWith(".JPEG")
                || fileItem.getFilename().endsWith(".WEBP") || fileItem.getFilename().endsWith(".JPG");
    }

    /**
     * Click listener
     */
    public void setOnItemClicked(View.OnClickListener itemClicked) {
        onItemClicked = itemClicked;
    }

    /**
     * Long click listener.
     */
    public void setClickListener(ViewHolder.ClickListener mClickListener) {
        clickListener = mClickListener;
    }

    /**
     * Boolean condition to define type of layout
     */
    public void setGridType(boolean isGridType) {
        // Takes effect as rows are created again, since a holder keeps the layout it was inflated
        // with.
        this.isGridType = isGridType;
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    /**
     * Return all the items from the list.
     *
     * @return List of file items.
     */
    public ArrayList<FileListItem> getListItem() {
        return listItem;
    }

    /**
     * Provide a reference to the views for each data item,returned files.
     *
     * @see RecyclerView.ViewHolder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView name;
        TextView lastTimeEdited;
        ImageView fileTypeIcon;
        TextView imageLabel;
        TextView pictureSize;
        TextView fileSize;
        CheckBox fileSelected;
        ClickListener listener;

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            name = itemView.findViewById(R.id.fname);
            lastTimeEdited = itemView.findViewById(R.id.ftype);
            fileTypeIcon = itemView.findViewById(R.id.image_type);
            imageLabel = itemView.findViewById(R.id.image_label);
            pictureSize = itemView.findViewById(R.id.picture_size);
            fileSize = itemView.findViewById(R.id.file_size);
            fileSelected = itemView.findViewById(R.id.file_selected);
            // The listener is fixed at creation; changing the adapter's clickListener later does
            // not update existing holders.
            this.listener = listener;
            itemView.setOnLongClickListener(this);
        }

        /**
         * Long click listener used by the RecyclerView to communicate with the Host activity.
         */
        public interface ClickListener {
            boolean onItemLongClicked(int index);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, so the long press is not consumed. The
            // position passed may be RecyclerView.NO_POSITION (-1) if the row is being removed.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so an id follows the row's place in the list, not the
        // file.
        return position;
    }
}
