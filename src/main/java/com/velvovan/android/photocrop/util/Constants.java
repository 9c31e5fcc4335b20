/*
 * Shared string constants for MIME type prefixes, a read-only file mode, the id column name and
 * content provider authorities; all except FILE are visible only inside this package.
 */
package com.velvovan.android.photocrop.util;

public class Constants {

    static String IMAGE = "image";

    static String IMAGE_TYPE = IMAGE + "/";

    static String VIDEO = "video";

    static String VIDEO_TYPE = VIDEO + "/";

    static String READ_MODE = "r";

    public static String FILE = "file";

    static String ID_COLUMN_VALUE = "_id";

    static String MEDIA_AUTHORITY = "media";

    static String FOLDER_SEPARATOR = "/";

    static String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

    static String GOOGLE_DRIVE_DOCUMENT_AUTHORITY = "com.google.android.apps.docs.storage";

}
