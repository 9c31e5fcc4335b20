/*
 * Reads and writes the app's user settings in one private SharedPreferences file named "settings":
 * an output format index, grid or list layout for two screens, a JPEG compression factor, and
 * whether to show the native file picker. Each getter returns a fixed default when its key was
 * never written. Each setter saves through apply(), which updates the in-memory values at once and
 * writes them to disk in the background.
 */
package com.velvovan.android.photocrop.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class ImagePreferences {

    private static final String SETTINGS = "settings";

    private static final String SELECTED_FORMAT = "selectedFormat";
    private static final String GRID_LIST_VIEW = "grid_list_view";
    private static final String GRID_LIST_VIEW_RECENT_FILES = "grid_list_view_recent_files";
    private static final String JPEG_COMPRESSION_FACTOR = "jpeg_compression_factor";
    private static final String SHOW_NATIVE_FILE_PICKER = "show_native_file_picker";

    private final SharedPreferences sharedPreferences;

    private ImagePreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Each call builds a new wrapper, but Android returns the same SharedPreferences object for
     * the same file name within a process, so every wrapper sees the others' changes.
     */
    public static ImagePreferences newInstance(final Context context) {
        return new ImagePreferences(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    public int getSelectedFormat() {
        // Returns format index 0 when no format has been stored.
        return sharedPreferences.getInt(SELECTED_FORMAT, 0);
    }

    public void setSelectedFormat(int format) {
        sharedPreferences.edit().putInt(SELECTED_FORMAT, format).apply();
    }

    public void setGridListView(boolean isGridLayout) {
        sharedPreferences.edit().putBoolean(GRID_LIST_VIEW, isGridLayout).apply();
    }

    public boolean getGridLayout() {
        return sharedPreferences.getBoolean(GRID_LIST_VIEW, false);
    }

    public void setGridListViewRecentFiles(boolean isGridLayout) {
        sharedPreferences.edit().putBoolean(GRID_LIST_VIEW_RECENT_FILES, isGridLayout).apply();
    }

    public boolean getGridLayoutRecentFiles() {
        return sharedPreferences.getBoolean(GRID_LIST_VIEW_RECENT_FILES, false);
    }

    public int getJpegCompressionFactor() {
        // Returns 100 when no factor has been stored.
        return sharedPreferences.getInt(JPEG_COMPRESSION_FACTOR, 100);
    }

    public void setJpegCompressionFactor(int factor) {
        sharedPreferences.edit().putInt(JPEG_COMPRESSION_FACTOR, factor).apply();
    }

    public boolean showNativePicker() {
        return sharedPreferences.getBoolean(SHOW_NATIVE_FILE_PICKER, false);
    }

    public void setNativePicker(boolean showNative) {
        sharedPreferences.edit().putBoolean(SHOW_NATIVE_FILE_PICKER, showNative).apply();
    }
}
