/*
 * Static helpers for a file browser: a storage permission check, listing the readable entries of a
 * directory as sorted FileListItem objects, finding the storage roots, and an interactive rename
 * flow. The rename flow runs renameSelectedFiles, which asks for a name, then overwriteWarning,
 * which asks about a name clash, then renameFiles, which renames and shows a toast.
 * alreadyExistFiles and renameFileTo both build the target name with keepExtension and then
 * getRenamedPath. This means the clash check and the actual rename always look at the same path.
 */
package velvovan.filemanagment.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair

import velvovan.filemanagment.R
import velvovan.filemanagment.model.FileListItem
import org.apache.commons.io.FilenameUtils

import java.io.File
import java.io.IOException

object Utility {
    private const val UNIX_SEPARATOR = '/'
    private const val WINDOWS_SEPARATOR = '\\'
    @JvmStatic
    fun checkStorageAccessPermissions(context: Context): Boolean {
        // Before API 23 (M), storage permission is granted at install time, so only newer versions
        // ask whether the permission is currently held.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    }

    @JvmStatic
    fun prepareFileListEntries(directory: File, filter: ExtensionFilter?): ArrayList<FileListItem>? {
        val list = ArrayList<FileListItem>()
        // File.listFiles returns null when the directory cannot be listed. Iterating that null
        // throws the NullPointerException caught below, so the caller gets null for an unlistable
        // directory and an empty list for an empty one.
        try {
            for (file in directory.listFiles(filter)) {
                // Entries the app cannot read are left out without any notice.
                if (file.canRead()) {
                    val item = FileListItem()
                    item.setFilename(file.name)
                    item.setDirectory(file.isDirectory)
                    item.setLocation(file.absolutePath)
                    item.setTime(file.lastModified())
                    list.add(item)
                }
            }
            // The order comes from FileListItem's own comparison.
            list.sort()
        } catch (e: NullPointerException) {
            return null
        }
        return list
    }

    @JvmStatic
    fun indexOfLastSeparator(filename: String?): Int {
        if (filename == null) {
            return -1
        }
        val lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR)
        val lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR)
        // Takes whichever separator style comes later. For "a/b\c", '/' is at 1 and '\' is at 3,
        // so the result is 3. A name with neither separator gives -1.
        return lastUnixPos.coerceAtLeast(lastWindowsPos)
    }

    @JvmStatic
    fun getFileSize(context: Context?, file: File): String {
        // The byte count from file.length() becomes a readable size string such as "1.2 MB". A
        // missing file has length 0.
        return Formatter.formatFileSize(context, file.length())
    }


    @JvmStatic
    fun getPrimaryMemoryRootPath(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, and that case ends
        // in an exception here.
        var resultFile = context.getExternalFilesDir(null) ?: throw NullPointerException()

        // Cut the app-specific "/Android/data/..." part to get the storage root
        val indexOfExtFilesDir = resultFile.absolutePath.lastIndexOf("/Android/data")
        // For example, "/storage/emulated/0/Android/data/pkg/files" is cut to
        // "/storage/emulated/0". If the marker is absent, the app-specific directory is returned
        // unchanged.
        if (indexOfExtFilesDir >= 0) {
            val primaryExternalStorage = resultFile.absolutePath.substring(0, indexOfExtFilesDir)
            try {
                resultFile = File(primaryExternalStorage)
            } catch (ignored: IOException) {
            }
        }
        return resultFile
    }

    @JvmStatic
    fun getExternalStorageList(context: Context): MutableList<File> {
        val externalPath = SDCard.findSdCardPath(context)
        val internalPath = getPrimaryMemoryRootPath(context)
        // The primary storage root always comes first, followed by the SD card path if
        // findSdCardPath found one.
        val paths: MutableList<File> = ArrayList()
        if (internalPath != null) {
            paths.add(internalPath)
        }
        if (externalPath != null) {
            paths.add(externalPath)
        }
        return paths
    }


    @JvmStatic
    fun alreadyExistFiles(file: File, fileTitle: String): Pair<Boolean?, String?> {
        // Looks for the name the rename gives, with the kept extension of renameFileTo
        val renameTo = keepExtension(file, fileTitle)
        // The second value of the result is the final title with its extension, which
        // overwriteWarning shows in its clash message.
        val fileName = getRenamedPath(file, renameTo)
        val pathWithName = File(fileName)
        return Pair.create(pathWithName.exists(), renameTo)
    }

    /**
     * A title without an extension keeps the file's extension, if it has one. For example,
     * "photo" on "/a/b.jpg" becomes "photo.jpg", and "Holidays" on the folder "/a/Trips" stays.
     */
    @JvmStatic
    fun keepExtension(file: File, title: String): String {
        val extension = FilenameUtils.getExtension(file.absolutePath)
        return if (TextUtils.isEmpty(FilenameUtils.getExtension(title)) && !TextUtils.isEmpty(extension)) "$title.$extension" else title
    }

    @JvmStatic
    fun getRenamedPath(file: File, renameTitle: String): String {
        // Keeps the parent directory and swaps only the last segment. For example, "/a/b.jpg" with
        // "c.jpg" gives "/a/c.jpg".
        val path = file.absolutePath
        return path.substring(0,
            path.lastIndexOf(File.separator)) + File.separator + renameTitle
    }

    @JvmStatic
    fun renameFiles(context: Context?, file: File, fileTitle: String, overwriteFile: Boolean): Pair<Boolean?, File?> {
        val pair = renameFileTo(file, fileTitle, overwriteFile)
        // renameFileTo returns a non-null Boolean, so this throw is not reached in practice.
        val result = pair.first ?: throw NullPointerException()
        if (result) {
            // "Done" is also shown when overwriteFile is false, because that path reports success
            // without renaming anything.
            Toast.makeText(context, R.string.done_label, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, R.string.error_rename, Toast.LENGTH_LONG).show()
        }
        return Pair.create(result, pair.second)
    }

    @JvmStatic
    private fun renameFileTo(file: File, renameTitle: String, overwriteFile: Boolean): Pair<Boolean, File> {
        val renameTo = keepExtension(file, renameTitle)
        val target = File(getRenamedPath(file, renameTo))

        // When overwriteFile is false no rename is attempted and the result is reported as
        // success, with the file's own path returned.
        return Pair.create(!overwriteFile || file.renameTo(target), if (overwriteFile) target else file)
    }

    @JvmStatic
    fun isImageFile(fileExtension: String): Boolean {
        // The match checks only the ending and only in all-lower or all-upper case. So "Jpg" is
        // rejected, while any string ending in "png", such as "xpng", is accepted.
        return (fileExtension.endsWith("png") || fileExtension.endsWith("jpeg")
                || fileExtension.endsWith("webp") || fileExtension.endsWith("jpg")
                || fileExtension.endsWith("PNG") || fileExtension.endsWith("JPEG")
                || fileExtension.endsWith("WEBP") || fileExtension.endsWith("JPG"))
    }


    @JvmStatic
    fun renameSelectedFiles(inflater: LayoutInflater, context: Context, file: File) {
        val builder = AlertDialog.Builder(context)
        val alertView: View = inflater.inflate(R.layout.file_rename, null)
        val editText = alertView.findViewById<EditText>(R.id.file_name)
        // The field starts with the current name and the cursor placed at the end.
        editText.setText(FilenameUtils.getName(file.absolutePath))
        editText.setSelection(editText.text.length)

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The field's error doubles as the validity flag that the positive button checks. It
            // is set only after an edit, and the prefilled name is not empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    editText.error = context.getString(R.string.file_title_error)
                } else {
                    editText.error = null
                }
            }
        })
        val dialog = builder.setView(alertView)
            .setPositiveButton(context.getString(R.string.rename_file_action)) { dialog, _ ->
                if (editText.error == null) {
                    // The typed title goes to the clash check before any rename happens.
                    overwriteWarning(context, inflater, file, editText.text.toString())
                    dialog.dismiss()
                } else {
                    Toast.makeText(context, R.string.file_title_error, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }.create()
        dialog.show()
    }


    @JvmStatic
    fun overwriteWarning(context: Context, inflater: LayoutInflater, file: File?, fileTitle: String?) {
        // Both arguments must be non-null, because the !! operators throw otherwise.
        val pairRenamed = alreadyExistFiles(file!!, fileTitle!!)
        val nameTaken = pairRenamed.first ?: throw NullPointerException()

        // Only a clash needs a choice from the user. Without one, the rename goes ahead at once
        // with overwriteFile set to true.
        if (nameTaken) {
            val renamedTitle = pairRenamed.second
            val builder = AlertDialog.Builder(context)
            val alertView: View = inflater.inflate(R.layout.rename_file_warning, null)
            val renamedFileLabel = alertView.findViewById<TextView>(R.id.file_rename_label)
            renamedFileLabel.text = context.getString(R.string.the_name_already_exist, renamedTitle)
            val renameOptions = alertView.findViewById<RadioGroup>(R.id.file_rename_options)
            builder.setView(alertView)
                .setPositiveButton(context.getString(R.string.ok_dialog)) { _, _ ->
                    val selectedOptionId = renameOptions.checkedRadioButtonId
                    // Any selection other than radio_rename_file gives false, including no
                    // selection at all (-1). In that case no rename happens, but the success toast
                    // still appears.
                    val overwriteFile = selectedOptionId == R.id.radio_rename_file
                    renameFiles(context, file, fileTitle, overwriteFile)
                }
                .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        } else {
            renameFiles(context, file, fileTitle, true)
        }
    }

}
