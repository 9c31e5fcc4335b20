/*
 * Helpers for showing files in a list: a readable size string built from the file length by
 * Android's Formatter, and a drawable chosen from the ending of the file name.
 */
package velvovan.filemanagment.helpers;

import android.content.Context;
import android.text.format.Formatter;

import velvovan.filemanagment.R;

import java.io.File;

@SuppressWarnings("ALL")
public class FileUtil {

    public static String getFileSize(Context context, File file){
        return Formatter.formatFileSize(context, file.length());
    }

    /**
     * Matching is case-sensitive, so "A.PDF" gets the generic icon while "song.mp3" gets the sound
     * icon.
     */
    public static int getFileIcon(String name) {
        int icon;
        if (name.endsWith(".svg")) {
            icon = R.drawable.file_svg;
        } else if (name.endsWith(".mp3")) {
            icon = R.drawable.file_sound;
        } else if (name.endsWith(".pdf")) {
            icon = R.drawable.file_pdf;
        } else if (name.endsWith(".txt")) {
            icon = R.drawable.file_txt;
        } else {
            icon = R.drawable.ic_file;
        }
        return icon;
    }
}
