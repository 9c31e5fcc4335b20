package velvovan.filemanagment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import org.apache.commons.io.FilenameUtils;
import com.velvovan.android.photocrop.util.RxFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Class that contains operations on {@link Uri} of image files
 */

public class ImageOperations {

    public final static String TIME_SAVE_FORMAT = "_yyyy_MM_dd_HH_mm_ss_SSS";
    public final static String FILENAME = "image_file";
    public final static String DEFAULT_FILE_NAME = "image_resized.png";
    public final static String DEFAULT_IMAGE_FORMAT = "jpeg";

    /**
     *
     * @param context Context of the caller
     * @param uri {@link Uri} of file
     * @return Files size
     */
    public static long getFileSize(Context context, Uri uri) {
        if(uri == null) return 0;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if(cursor != null && cursor.getCount() > 0) {
                // move(0) stays before the first row, so moveToNext reads the first row.
                cursor.move(0);

                // The loop body always returns, so at most one row is ever read; a non-numeric
                // SIZE throws and falls through to the file lookup in the catch.
                while (cursor.moveToNext()) {
                    String size = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
                    // Closed before parsing, so a non-numeric size does not leave it open.
                    cursor.close();
                    return Long.parseLong(size);
                }
            }
            if(cursor != null) cursor.close();
        }catch (Exception e){
            // Any failure of the provider query, including a missing SIZE column, falls back to
            // the length of the file that RxFile resolves, or 0 when it resolves none.
            File file = RxFile.getOriginalFile(uri);
            return file != null ? file.length() : 0;
        }
        return 0;
    }

    /**
     *
     * @param uri Create a {@link File} from an {@link Uri}
     * @return File created or null
     */
    public static File getFile(Uri uri) {
        if(uri == null) return null;
        // Two candidates are tried, the URI path and the full URI string; the first one that
        // exists on disk is returned, otherwise null.
        File file = new File(uri.getPath());
        File fileUri = new File(uri.toString());
        try{
            if(file.exists()) return file;
            else if (fileUri.exists()) return fileUri;
            return null;
        }catch (Exception e){
            return null;
        }
    }

    /**
     *
     * @param context Context of the caller
     * @param uri The {@link Uri}
     * @return Return the name of the file, with the format like 'image1.png'
     */
    public String getFileName(Context context, Uri uri){
        if(uri == null) return DEFAULT_FILE_NAME;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if(cursor != null && cursor.getCount() > 0){
                // As in getFileSize, move(0) leaves the cursor before the first row, so
                // moveToNext reads the first row.
                cursor.move(0);
                while(cursor.moveToNext()){
                    String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    // The cursor is closed before the null check, so a second pass of the loop
                    // would read a closed cursor and end up in the catch, returning the default
                    // name.
                    cursor.close();
                    if(fileName != null) return fileName;
                    cursor.isAfterLast();
                }
            }
            if(cursor != null) cursor.close();
            // With no usable display name, the text after the last separator of the URI string is
            // used; when there is no separator, -1 plus 1 keeps the whole string.
            int lastSeparatorIndex = FilenameUtils.indexOfLastSeparator(uri.toString());
            return uri.toString().substring(lastSeparatorIndex+1);
        }catch (Exception e){
            return DEFAULT_FILE_NAME;
        }
    }



    public static File generateFile(String directory, String fileName){
        final File folder = new File(directory);
        if (!folder.exists()) {
            // Missing parent folders are created too.
            folder.mkdirs();
        }
        final File file = new File(folder, fileName);
        boolean fileCreated = false;
        try {
            fileCreated = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null also covers a file that already exists, because createNewFile returns false rather
        // than overwriting it.
        if(fileCreated) return file;
        else return null;
    }

    /**
     *
     * @param path Path of the file (must be the path)
     * @param format Format of the file, example: 'jpeg'
     * @return A correct path of the given file
     */
    public String generateFileName(String path, String format){
        if(format == null) format = FilenameUtils.getExtension(path);
        // Falls back to a JPEG extension.
        if(format == null) format = DEFAULT_IMAGE_FORMAT;
        String fileName = FilenameUtils.getBaseName(path);
        if(fileName == null) fileName = "image_resized";
        // A random suffix from 0 to 999 lowers the chance of clashing names but does not rule it
        // out. For example, "/a/photo.png" with format "jpeg" may give "photo_417.jpeg".
        fileName += "_"+(Integer.valueOf(new Random().nextInt(1000))).toString();
        fileName += "."+format;
        return fileName;
    }

    /**
     *
     * @param path The path to get the format of the file
     * @return The format, like 'png'
     */
    public String getType(String path){
        String format = FilenameUtils.getExtension(path);
        if(format == null) format = "png";
        return format;
    }


    /**
     *
     * @param jpegImageFileSource File to add the EXIF metadata
     * @param jpegImageFileDestination File where store the metadata
     * @throws IOException
     * @throws ImageReadException
     * @throws ImageWriteException
     */
    public static void changeExifMetadata(File jpegImageFileSource, File jpegImageFileDestination) throws IOException, ImageReadException, ImageWriteException {
        try{
            // The destination is opened and truncated before the source is read, so pointing both
            // at the same file destroys the source. The stream is never flushed or closed, so
            // buffered bytes may never reach the file.
            FileOutputStream fos = new FileOutputStream(jpegImageFileDestination);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            TiffOutputSet outputSet = null;

            // note that metadata might be null if no metadata is found.
            JpegImageMetadata jpegImageMetadata = (JpegImageMetadata) Imaging.getMetadata(jpegImageFileSource);

            if (null != jpegImageMetadata) {
                // note that exif might be null if no Exif metadata is found.
                TiffImageMetadata exif = jpegImageMetadata.getExif();

                if (null != exif) {
                    // TiffImageMetadata class is immutable (read-only).
                    // TiffOutputSet class represents the Exif data to write.
                    //
                    // Usually, we want to update existing Exif metadata by
                    // changing the values of a few fields, or adding a field.
                    // In these cases, it is easiest to use getOutputSet() to
                    // start with a "copy" of the fields read from the image.
                    outputSet = exif.getOutputSet();
                }
            }

            // if file does not contain any exif metadata, we create an empty
            // set of exif metadata. Otherwise, we keep all of the other
            // existing tags.
            if (null == outputSet) {
                // An empty set is used when the image has no EXIF data, so the writes below always
                // have a target.
                outputSet = new TiffOutputSet();
            }

            {

                final TiffOutputDirectory exifDirectory = outputSet
                        .getOrCreateExifDirectory();
                // make sure to remove old value if present (this method will
                // not fail if the tag does not exist).
                exifDirectory
                        .removeField(ExifTagConstants.EXIF_TAG_APERTURE_VALUE);
                // The aperture field is set to the fixed ratio 3/10 whatever the source contained.
                exifDirectory.add(ExifTagConstants.EXIF_TAG_APERTURE_VALUE,
                        new RationalNumber(3, 10));
            }



            {
                // Example of how to add/update GPS info to output set.

                // New York City
                final double longitude = -74.0; // 74 degrees W (in Degrees East)
                // 40 + 43/60 gives about 40.7167 degrees North.
                final double latitude = 40 + 43 / 60.0; // 40 degrees N (in Degrees
                // North)

                outputSet.setGPSInDegrees(longitude, latitude);
            }

            // A lossless rewrite copies the image data unchanged and replaces only the EXIF
            // segment.
            new ExifRewriter().updateExifMetadataLossless(jpegImageFileSource,
                    bos, outputSet);


        }catch (Exception e){
            // Every failure, including the checked exceptions declared above, is logged and passed
            // on to the caller.
            Log.e("Error--->", "data", e);
            throw e;
        }
    }





}
