/*
 * Reads and writes the file explorer's user settings, all kept in one private SharedPreferences
 * file named by SETTINGS. newInstance wraps that file, and each setter writes one key through
 * apply(). apply() updates the in-memory copy at once and saves to disk in the background, so a
 * getter called right after a setter already returns the new value. Each getter passes its own
 * default for a key that was never written, so the defaults live only in these methods.
 */
package velvovan.filemanagment.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import velvovan.filemanagment.utils.Utility;

import java.io.File;

public class FileExplorerPreferences {

    /**
     * Name of the preferences file; changing it makes every stored setting fall back to its getter
     * default.
     */
    private static final String SETTINGS = "file_explorer_settings";

    private static final String FILE_PATH = "file_path";

    private static final String SHOW_FILE_IMAGES = "show_file_images";

    private static final String SHOW_HIDDEN_FILES = "show_hidden_files";

    private static final String SHOW_ALL_FILES = "show_all_files";

    private static final String PRE_RENDER_FILES = "pre_render_files";

    private static final String GRID_LIST_VIEW = "grid_list_view";

    private static final String SHOW_STATUS_POPUP = "show_status_popup";

    /**
     * Stored values are looked up by this exact key text; both accessors below read it as whether
     * to show the picker dialog.
     */
    private static final String SHOW_FILE_PICKER = "skip_file_picker";

    private static final String FILE_ARRANGE = "file_arrange";

    private static final String FILE_ARRANGE_STATUS = "arrange_status";

    private static final String SHOW_FILE_SIZE = "show_file_size";

    private static final String SHOW_PHOTO_SIZE = "show_photo_size";

    /**
     * Kept apart from GRID_LIST_VIEW, so the file picker dialog keeps its own grid or list choice.
     */
    private static final String SELECT_FILE_GRID_LIST_VIEW = "select_file_grid_list_view";

    private static final String PRESELECTED_PATH = "preselected_path";

    private static final String USE_DEFAULT_FILE_PATH = "default_file_path";

    private static final String RENDER_PDF_FILE = "render_pdf_file";

    private final SharedPreferences sharedPreferences;

    /**
     * Private, so instances come only from newInstance.
     */
    private FileExplorerPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static FileExplorerPreferences newInstance(Context context) {
        // MODE_PRIVATE limits the file to this app, and getSharedPreferences hands back the same
        // cached object for the same name, so several instances of this class stay in sync.
        return new FileExplorerPreferences(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    public void setSaveFilePath(String path) {
        sharedPreferences.edit().putString(FILE_PATH, path).apply();
    }

    public String getStorePath(Context context) {
        // The default is the primary storage root plus the Pictures directory name; for example, a
        // root of /storage/emulated/0 gives /storage/emulated/0/Pictures. It is built on every
        // call, even when a path is stored.
        String defaultPath = Utility.getPrimaryMemoryRootPath(context).getAbsoluteFile() + File.separator + Environment.DIRECTORY_PICTURES;
        return sharedPreferences.getString(FILE_PATH, defaultPath);
    }

    public void setGridListView(boolean gridOrList) {
        sharedPreferences.edit().putBoolean(GRID_LIST_VIEW, gridOrList).apply();
    }

    public boolean getGridLayout() {
        // true means grid and false means list; grid is the default.
        return sharedPreferences.getBoolean(GRID_LIST_VIEW, true);
    }

    public boolean showFileImages() {
        return sharedPreferences.getBoolean(SHOW_FILE_IMAGES, true);
    }

    public boolean getPreRenderValue() {
        return sharedPreferences.getBoolean(PRE_RENDER_FILES, true);
    }

    public void setPreRenderValue(boolean preRenderVal) {
        sharedPreferences.edit().putBoolean(PRE_RENDER_FILES, preRenderVal).apply();
    }

    public boolean showAllFilesValue() {
        // Defaults to false, so only matching files are listed until this is turned on.
        return sharedPreferences.getBoolean(SHOW_ALL_FILES, false);
    }

    public void setShowAllFilesValue(boolean val) {
        sharedPreferences.edit().putBoolean(SHOW_ALL_FILES, val).apply();
    }

    public boolean showHiddenFiles() {
        // Defaults to false, so dot-prefixed entries stay hidden until this is turned on.
        return sharedPreferences.getBoolean(SHOW_HIDDEN_FILES, false);
    }

    public void setHiddenFilesValue(boolean val) {
        sharedPreferences.edit().putBoolean(SHOW_HIDDEN_FILES, val).apply();
    }

    public boolean getShowFileSize() {
        return sharedPreferences.getBoolean(SHOW_FILE_SIZE, true);
    }

    public void setShowFileSize(boolean val) {
        sharedPreferences.edit().putBoolean(SHOW_FILE_SIZE, val).apply();
    }

    public boolean showPhotoDimensions() {
        return sharedPreferences.getBoolean(SHOW_PHOTO_SIZE, true);
    }

    public void setShowPhotoSize(boolean val) {
        sharedPreferences.edit().putBoolean(SHOW_PHOTO_SIZE, val).apply();
    }

    public void setSelectFileGridListView(boolean gridOrList) {
        sharedPreferences.edit().putBoolean(SELECT_FILE_GRID_LIST_VIEW, gridOrList).apply();
    }

    public boolean getSelectFileGridLayout() {
        return sharedPreferences.getBoolean(SELECT_FILE_GRID_LIST_VIEW, true);
    }

    public void setShowPopupFilePicker(boolean popupFilePicker) {
        sharedPreferences.edit().putBoolean(SHOW_FILE_PICKER, popupFilePicker).apply();
    }

    public boolean showFilePickerDialog() {
        return sharedPreferences.getBoolean(SHOW_FILE_PICKER, true);
    }

    public int getFileArrangeValue() {
        // Returns 0 when no arrangement was saved; the setter stores any int as given, with no
        // range check.
        return sharedPreferences.getInt(FILE_ARRANGE, 0);
    }

    public void setFileArrangeValue(int value) {
        sharedPreferences.edit().putInt(FILE_ARRANGE, value).apply();
    }

    public boolean getDefaultFileArrangeStatus() {
        return sharedPreferences.getBoolean(FILE_ARRANGE_STATUS, true);
    }

    public void setDefaultArrangeStatus(boolean status) {
        sharedPreferences.edit().putBoolean(FILE_ARRANGE_STATUS, status).apply();
    }

    public void setPreselectedFilePath(String path) {
        sharedPreferences.edit().putString(PRESELECTED_PATH, path).apply();
    }

    public String getPreselectedPath(Context context) {
        // Falls back to the absolute primary storage root. FilePickerDialog uses this path as its
        // starting folder and as the volume to preselect.
        return sharedPreferences.getString(PRESELECTED_PATH,
                Utility.getPrimaryMemoryRootPath(context).getAbsoluteFile().getAbsolutePath());
    }

    public boolean useDefaultFilePath() {
        // Defaults to true, so the picker starts in the preselected path unless the user turns
        // this off.
        return sharedPreferences.getBoolean(USE_DEFAULT_FILE_PATH, true);
    }

    public void setUseDefaultFilePath(boolean useDefaultPath) {
        sharedPreferences.edit().putBoolean(USE_DEFAULT_FILE_PATH, useDefaultPath).apply();
    }

    public boolean showStatusPopup() {
        return sharedPreferences.getBoolean(SHOW_STATUS_POPUP, true);
    }

    public void setShowStatusPopup(boolean showStatusPopup) {
        sharedPreferences.edit().putBoolean(SHOW_STATUS_POPUP, showStatusPopup).apply();
    }

    public boolean renderPdfFile() {
        return sharedPreferences.getBoolean(RENDER_PDF_FILE, false);
    }

    /**
     * The stored default is false.
     */
    public void setRenderPdfFile(boolean renderPdfFile) {
        sharedPreferences.edit().putBoolean(RENDER_PDF_FILE, renderPdfFile).apply();
    }


}
