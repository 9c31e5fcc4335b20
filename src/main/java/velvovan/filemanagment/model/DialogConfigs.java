/*
 * Constants for the file selection dialog: numeric codes for the selection mode and type, and
 * fixed storage path strings.
 */
package velvovan.filemanagment.model;

/**
 * Dialog Configurations used for selection
 */
@SuppressWarnings("ALL")
public abstract class DialogConfigs {
    /**
     * Selection Modes
     */
    final public static int MULTI_MODE = 1, SINGLE_MODE = 0;

    /**
     * DEFAULT_DIR is DIRECTORY_SEPARATOR followed by STORAGE_DIR.
     */
    final public static String DEFAULT_DIR = "/sdcard";
    final public static String DIRECTORY_SEPARATOR = "/";
    final public static String STORAGE_DIR = "sdcard";

    /**
     * Selection Types
     */
    final public static int FILE_SELECT = 0,
            DIR_SELECT = 1,
            FILE_AND_DIR_SELECT = 2;
}
