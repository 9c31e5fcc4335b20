package com.velvovan.android.photocrop.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uris that the app receives into files it can read.
 */
public class RxFile {

    /**
     * Returns the file itself for a file Uri; any other Uri is copied into the cache folder under
     * its display name.
     */
    public static File fileFromUri(Context context, Uri uri) throws IOException {
        File original = getOriginalFile(uri);
        if (original != null) {
            return original;
        }
        File file = new File(context.getCacheDir(), getName(context, uri));
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, Constants.READ_MODE);
        try (InputStream in = new FileInputStream(descriptor.getFileDescriptor());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            descriptor.close();
        }
        return file;
    }

    /**
     * Returns the existing file behind a file Uri, or null.
     */
    public static File getOriginalFile(Uri uri) {
        if (uri != null && Constants.FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Returns the display name of the Uri, or its last path segment when the provider has none.
     */
    public static String getName(Context context, Uri uri) {
        if (!Constants.FILE.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception ignored) {
            }
        }
        String path = uri.getPath() != null ? uri.getPath() : uri.toString();
        return path.substring(path.lastIndexOf(Constants.FOLDER_SEPARATOR) + 1);
    }
}
