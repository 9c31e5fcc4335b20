package velvovan.filemanagment.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Finds the removable storage (SD card) of the device.
 */
public class SDCard {

    /**
     * Returns the root of the first removable storage, or null when there is none.
     */
    public static File findSdCardPath(Context context) {
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                String path = dir.getAbsolutePath();
                int index = path.lastIndexOf("/Android/data");
                return index >= 0 ? new File(path.substring(0, index)) : dir;
            }
        }
        return null;
    }
}
