/*
 * String constants for the utils package: content provider authorities, the _id column, the "r"
 * open mode, the path separator, and MIME prefixes built from their base words.
 */
package velvovan.filemanagment.utils;

public class Constants {

    static String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";
    static String GOOGLE_DRIVE_DOCUMENT_AUTHORITY = "com.google.android.apps.docs.storage";


    static String ID_COLUMN_VALUE = "_id";
    static String MEDIA_AUTHORITY = "media";
    static String FOLDER_SEPARATOR = "/";

    static String READ_MODE = "r";

    public static String FILE = "file";

    static String VIDEO = "video";
    static String IMAGE = "image";

    /**
     * Each prefix is its base word plus a slash, e.g. "video/".
     */
    static String VIDEO_TYPE = VIDEO + "/";
    static String IMAGE_TYPE = IMAGE + "/";
 }
