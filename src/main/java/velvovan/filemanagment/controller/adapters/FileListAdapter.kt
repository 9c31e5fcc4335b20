/*
 * Shows FileListItem entries in a RecyclerView as grid cells or list rows. Each row gets an icon
 * chosen from the directory name or file extension, and image files get a thumbnail loaded with
 * Glide. Checkbox state is read from the shared MarkedItemList during binding. Taps on the
 * checkbox, or on a file row, go through setCheckedItem, which updates MarkedItemList and the
 * item's isMarked flag, redraws the affected rows and calls the NotifyItemChecked listener. That
 * listener must be set with setNotifyItemCheckedListener before any toggle happens, or
 * setCheckedItem throws NullPointerException.
 */
package velvovan.filemanagment.controller.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import velvovan.filemanagment.R
import velvovan.filemanagment.controller.NotifyItemChecked
import velvovan.filemanagment.helpers.FileUtil
import velvovan.filemanagment.model.DialogConfigs
import velvovan.filemanagment.model.DialogProperties
import velvovan.filemanagment.model.FileListItem
import velvovan.filemanagment.model.MarkedItemList

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class FileListAdapter(
    val listItem: ArrayList<FileListItem>,
    private val context: Context,
    private val properties: DialogProperties,
    private var isGridType: Boolean
) :
    RecyclerView.Adapter<FileListAdapter.ViewHolder>() {
    private var onClickListener: View.OnClickListener? = null
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder compares against them to
     * pick the layout.
     */
    private val LIST_TYPE = 1
    private val GRID_TYPE = 0
    private var notifyItemChecked: NotifyItemChecked? = null

    /**
     * Every position gets the same type, so the whole list switches between grid and list
     * together. After setGridType only flips isGridType, the new type takes effect when rows are
     * next bound or created.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isGridType) GRID_TYPE else LIST_TYPE
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val holder: ViewHolder
        if (viewType == GRID_TYPE) {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.dialog_file_item_grid, parent,
                false
            )
            holder = ViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.dialog_file_list_item, parent,
                false
            )
            holder = ViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        // Reads the holder's current adapter position rather than the position parameter. The
        // click lambdas below capture this value and use it as the row tag.
        val adapterPosition = holder.adapterPosition
        val item: FileListItem = listItem[adapterPosition]

        if (item.isDirectory) {
            val fileName = item.filename

            // Matching is a case-sensitive prefix test, so "Pictures" and "Images" get the
            // pictures icon, "Downloads" the downloads icon, and "Musical" the music icon too.
            // Anything else gets the plain folder icon.
            if (fileName.startsWith("Picture") || fileName.startsWith("Image"))
                holder.fileTypeIcon.setImageResource(R.drawable.ic_folder_pictures) else if (fileName.startsWith(
                    "Download"
                )
            ) holder.fileTypeIcon.setImageResource(R.drawable.ic_folder_downloads) else if (fileName.startsWith(
                    "Music"
                )
            ) holder.fileTypeIcon.setImageResource(R.drawable.ic_folder_music) else holder.fileTypeIcon.setImageResource(
                R.drawable.ic_folder_icon
            )
            // Directory rows never show a checkbox or size fields, so they can be opened but not
            // marked from the checkbox.
            holder.fileMark.visibility = View.GONE
            holder.pictureSize.visibility = View.GONE
            holder.fileSize.visibility = View.GONE


        } else {
            val fileName = item.filename

            // The extension test is case-sensitive, so "photo.JPG" is not treated as an image and
            // falls through to the generic file branch.
            if (fileName.endsWith(".png") || fileName.endsWith(".jpeg") ||
                fileName.endsWith(".webp") || fileName.endsWith(".jpg")
            ) {
                val file = File(item.location)
                val options = RequestOptions()
                    .error(R.drawable.ic_file)
                    .placeholder(R.drawable.ic_image)
                Glide.with(context).load(Uri.fromFile(file))
                    .apply(options).into(holder.fileTypeIcon)
                // Image files always show the checkbox and size, whatever the selection type,
                // unlike the two branches below.
                holder.fileMark.visibility = View.VISIBLE
                holder.pictureSize.visibility = View.VISIBLE
                holder.fileSize.visibility = View.VISIBLE
                holder.fileSize.text = FileUtil.getFileSize(holder.itemView.context, File(item.location))

            } else if (fileName.endsWith("svg")) {
                holder.fileTypeIcon.setImageResource(R.drawable.svg_file)
                // With DIR_SELECT no checkbox is shown for non-image files.
                if (properties.selection_type == DialogConfigs.DIR_SELECT) holder.fileMark.visibility =
                    View.GONE else holder.fileMark.visibility = View.VISIBLE
                holder.pictureSize.visibility = View.GONE
                holder.fileSize.visibility = View.VISIBLE
                holder.fileSize.text = FileUtil.getFileSize( holder.itemView.context,File(item.location))

            } else {
                holder.fileTypeIcon.setImageResource(R.drawable.ic_file)
                if (properties.selection_type == DialogConfigs.DIR_SELECT) holder.fileMark.visibility =
                    View.GONE else holder.fileMark.visibility = View.VISIBLE
                holder.pictureSize.visibility = View.GONE
                holder.fileSize.visibility = View.VISIBLE
                holder.fileSize.text = FileUtil.getFileSize( holder.itemView.context,File(item.location))

            }
        }

        // Sets the content description to the file name so the icon has a text label.
        holder.fileTypeIcon.contentDescription = item.filename
        holder.name.text = item.filename

        val dateFormat =
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("hh:mm aa", Locale.getDefault())
        val date = Date(item.time)
        // Grid cells hide the last-edited line; list rows show the localized label followed by
        // date and 12-hour time, e.g. "…05/03/2023, 02:30 PM".
        if (holder.itemViewType == GRID_TYPE) {
            holder.lastTimeEdited.visibility = View.GONE
        } else {
            holder.lastTimeEdited.visibility = View.VISIBLE
            holder.lastTimeEdited.text = context.getString(
                R.string.last_edited
            ) + dateFormat.format(date) + ", " + timeFormat.format(date)
        }

        // Sets the checkbox from MarkedItemList only when it is visible; the next line then sets
        // it again for every row.
        if (holder.fileMark.visibility == View.VISIBLE) holder.fileMark.isChecked =
            MarkedItemList.hasItem(item.location)

        holder.fileMark.isChecked = MarkedItemList.hasItem(item.location)
        // Copies the shared list's state into the item so that the toggle in setCheckedItem starts
        // from what MarkedItemList currently holds.
        item.isMarked = MarkedItemList.hasItem(item.location)

        holder.fileMark.setOnClickListener {
            setCheckedItem(item)
        }
        // Row taps do nothing until setOnItemClickListener has supplied a listener. The listener
        // reads the position from the view's tag. The checkbox is flipped before the listener
        // runs, and only file rows are then toggled through setCheckedItem.
        holder.itemView.setOnClickListener { v ->
            if (onClickListener != null) {
                v.tag = adapterPosition
                holder.fileMark.isChecked = !holder.fileMark.isChecked
                onClickListener!!.onClick(v)

                if (!item.isDirectory) {
                    setCheckedItem(item)
                }
            }
        }
    }

    fun setGridType(gridType: Boolean) {
        isGridType = gridType
    }

    /**
     * The item id is just the position, so it is not stable when the list contents change order.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    private fun setCheckedItem(item: FileListItem) {


        // In SINGLE_MODE only one item may be marked: the shared MarkedItemList is emptied
        // and every marked row in this list is unmarked and redrawn before the new item is
        // toggled.
        if (properties.selection_mode == DialogConfigs.SINGLE_MODE) {
            MarkedItemList.clearSelectionList()
            for (sItem in listItem) {
                if (sItem.isMarked) {
                    sItem.isMarked = false
                    notifyItemChanged(listItem.indexOf(sItem))
                }
            }

        }

        // This flips whatever isMarked holds now, so a row tap that toggles twice unmarks again;
        // in SINGLE_MODE the loop above has just cleared the flag, so the item always ends up marked.
        item.isMarked = !item.isMarked

        if (item.isMarked) {
            // MULTI_MODE adds to the shared selection; any other mode calls addSingleFile.
            if (properties.selection_mode == DialogConfigs.MULTI_MODE)
            MarkedItemList.addSelectedItem(item)
            else
            MarkedItemList.addSingleFile(item);

        } else {

            // Unmarking removes the entry by its location path.
            MarkedItemList.removeSelectedItem(item.location)
        }

        // Returns -1 when the item is not in listItem, and the redraw is then skipped.
        val index = listItem.indexOf(item)

        if (index >= 0) {
            listItem[index].isMarked = item.isMarked
            notifyItemChanged(index)
        }
        // Tells the host that the selection changed, so it can refresh things such as a selection
        // count.
        if (notifyItemChecked != null)
            notifyItemChecked!!.notifyCheckBoxIsClicked() else throw NullPointerException()
    }

    fun setOnItemClickListener(listener: View.OnClickListener?) {
        this.onClickListener = listener
    }

    override fun getItemCount(): Int {
        return listItem.size
    }

    fun setNotifyItemCheckedListener(notifyItemChecked: NotifyItemChecked?) {
        this.notifyItemChecked = notifyItemChecked
    }

    /**
     * Looks up the six child views once per holder. Both item layouts must contain every one of
     * these ids, because a lookup that finds nothing fails in the non-null property.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var name: TextView
        var lastTimeEdited: TextView
        var fileTypeIcon: ImageView
        var fileMark: CheckBox
        var pictureSize: TextView
        var fileSize:TextView


        init {
            name = itemView.findViewById(R.id.fname)
            lastTimeEdited = itemView.findViewById(R.id.ftype)
            fileTypeIcon = itemView.findViewById(R.id.image_type)
            fileMark = itemView.findViewById(R.id.file_mark)
            pictureSize = itemView.findViewById(R.id.picture_size)
            fileSize= itemView.findViewById(R.id.file_size)
        }

    }

}
