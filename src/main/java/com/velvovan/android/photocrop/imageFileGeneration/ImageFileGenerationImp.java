/*
 * Turns image uris into saved files and renders PDF pages to PNG. Images are loaded through Glide
 * at their original size with its disk and memory caches off, optionally scaled by a percentage or
 * by maximum sides, and then encoded as PNG, JPEG or WEBP, or re-encoded as JPEG and placed on a
 * PDF page through PdfBox. Single-item work is wrapped in RxJava Observables fed by Glide listener
 * callbacks. The batch methods wait on those Observables with blockingFirst and emit 1-based
 * progress pairs. The scaling helpers recycle their input bitmap whenever they return a different
 * one, so only the returned bitmap may be used afterwards.
 */
package com.velvovan.android.photocrop.imageFileGeneration;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.velvovan.android.photocrop.model.Page;
import com.velvovan.android.photocrop.models.Image;
import org.apache.commons.io.FilenameUtils;
import com.velvovan.android.photocrop.util.RxFile;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Holds no instance state; every method works only on its arguments and the static constants, so
 * one instance can serve any number of calls.
 */
public class ImageFileGenerationImp {

    /**
     * Returned by getFileName when the uri is null or the lookup throws.
     */
    public static final String DEFAULT_FILE_NAME = "image_resized.png";
    public static final String PDF_FORMAT = "pdf";
    /**
     * Prefix of the timestamped names, built as FILENAME + formatted TIME_SAVE_FORMAT + "." +
     * type, giving image_file_<timestamp>.png for type png.
     */
    public static final String FILENAME = "image_file";
    /**
     * SimpleDateFormat pattern whose leading underscore is literal and separates the timestamp
     * from the prefix. The millisecond field gives two saves in the same second different names
     * unless they also share the millisecond.
     */
    public static final String TIME_SAVE_FORMAT = "_yyyy_MM_dd_HH_mm_ss_SSS";

    public ImageFileGenerationImp() {}

    /**
     * Get the file size from the image uri
     */
    public static long getFileSize(Context context, Uri uri) {
        if (uri == null) { return 0; }
        try (Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (returnCursor != null && returnCursor.getCount() > 0) {
                // A relative move of 0 leaves the cursor before the first row, so the moveToNext
                // below lands on row 0 and the loop returns from that first row.
                returnCursor.move(0);
                while (returnCursor.moveToNext()) {
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    // The size is read as a string and parsed, so a missing column or a
                    // non-numeric value throws and is handled by the catch below.
                    long size = Long.parseLong(returnCursor.getString(sizeIndex));
                    return size;
                }
            }
        } catch (Exception e) {
            // When the query or the parse throws, the length of the file RxFile resolves for the
            // uri is used, and 0 is returned if it resolves nothing.
            File f = RxFile.getOriginalFile(uri);
            if(f != null) {
                return f.length();
            }
        }
        return 0;
    }

    /**
     * Prefers the DISPLAY_NAME of the first row that has a non-null one. With no cursor, no rows
     * or only null names, it falls back to the text after the uri's last separator. Any exception
     * gives DEFAULT_FILE_NAME.
     */
    public String getFileName(Context context, Uri uri) {
        if (uri == null) { return DEFAULT_FILE_NAME; }
        try (Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (returnCursor != null && returnCursor.getCount() > 0) {
                returnCursor.move(0);
                while (returnCursor.moveToNext()) {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    String name = returnCursor.getString(nameIndex);
                    if (name != null) {
                        return name;
                    }
                }
            }
            int endIndex = FilenameUtils.indexOfLastSeparator(uri.toString());
            return uri.toString().substring(endIndex + 1);
        } catch (Exception e) {
            // The try-with-resources has closed the cursor before this value is returned.
            return DEFAULT_FILE_NAME;
        }
    }

    /**
     * Builds base name + "_" + random number + "." + extension. For example, "photo.jpg" with a
     * null type gives something like "photo_417.jpg", while "photo.jpg" with "webp" gives
     * "photo_417.webp". A name without an extension and a null type ends in ".png".
     */
    public String generateFileName(String originalFileName, String type) {
        String newType = type;
        if (newType == null) { // Take the type from the original file name
            String lastType = FilenameUtils.getExtension(originalFileName);
            newType = !TextUtils.isEmpty(lastType) ? lastType : "png";
        }

        String baseName = FilenameUtils.getBaseName(originalFileName);
        // FilenameUtils.getBaseName returns null only for a null input, so a null originalFileName
        // falls back to this base.
        if (baseName == null) { baseName = "image_resized"; }
        Random rand = new Random();
        // The suffix lies in 0 to 999, so two calls with the same original name can give the same
        // file name.
        int number = rand.nextInt(1000);
        baseName = baseName + "_" + number;
        return baseName + "." + newType;
    }

    /**
     * Returns the extension exactly as written, for example "JPG" for "a.JPG". The encoder choices
     * compare it case-insensitively, and a name without an extension maps to "png".
     */
    public String getType(String originalFileName) {
        String type = FilenameUtils.getExtension(originalFileName);
        return !TextUtils.isEmpty(type) ? type : "png";
    }

    /**
     * Loads the uri as a bitmap and passes it to scaleAndSaveBitmap inside Glide's callback. The
     * Observable emits the written file once and completes, or reports the load or write failure
     * through onError.
     */
    public Observable<File> scaleAndSaveImage(
            Context context,
            float scaleFactor,
            Uri inputImageUri,
            boolean saveComplete,
            String directoryPath,
            String originalFileName,
            String type,
            boolean defaultFileName) {
        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                try {
                    // Both caches are off, so each call decodes the source again and never gets a
                    // bitmap shared with other Glide requests.
                    final RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true);
                    // submit at SIZE_ORIGINAL asks for the full decoded size. The returned future
                    // is dropped, so the result reaches the subscriber only through the listener
                    // callbacks.
                    Glide.with(context)
                            .asBitmap()
                            .load(inputImageUri)
                            .apply(options)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    emitter.onError(e);
                                    // Returning false lets Glide go on to hand the failure to its
                                    // target as usual.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    try {
                                        // The scaling and encoding run on whichever thread Glide
                                        // uses to call this listener.
                                        File file = scaleAndSaveBitmap(resource, directoryPath, saveComplete, originalFileName, type, context, scaleFactor, defaultFileName);
                                        emitter.onNext(file);
                                        emitter.onComplete();
                                    } catch (IOException e) {
                                        emitter.onError(e);
                                    }
                                    return false;
                                }
                            })
                            .submit(
                                    Target.SIZE_ORIGINAL,
                                    Target.SIZE_ORIGINAL);

                } catch (Throwable e) {
                    // Catches anything thrown while the request is built or submitted, before any
                    // listener callback runs.
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Picks the output file, writes the bitmap scaled or unscaled with recycling on, and announces
     * saved non-PDF files to the media scanner. The bitmap passed in must not be used after this
     * returns.
     */
    private File scaleAndSaveBitmap(
            Bitmap bitmap,
            String directoryPath,
            boolean saveComplete,
            String originalFileName,
            String type,
            Context context,
            float scaleFactor,
            boolean defaultFileName) throws IOException {

        File dir = new File(directoryPath);
        if (!dir.exists()) {
            // mkdir creates only the last directory and its result is ignored, so a missing parent
            // shows up later as the FileOutputStream throwing.
            dir.mkdir();
        }

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
        Date date = new Date();
        String dateString = simpleDateFormat.format(date);

        File file;
        String fileName;
        // Only a complete save lands in directoryPath under a real name. Otherwise the output is a
        // temporary file in the app cache that the caller gets back.
        if (saveComplete) {
            if (defaultFileName) {
                type = getType(originalFileName);
                // With defaultFileName set, type is overwritten from the original name's
                // extension, so the passed type is ignored for both the name and the encoder.
                fileName = generateFileName(originalFileName, null);
            } else {
                fileName = FILENAME + dateString + "." + type;
            }

            file = new File(dir, fileName);
        } else {
            // createTempFile makes a unique file named resize<digits>resize with no extension, and
            // the encoder still follows the passed type.
            file = File.createTempFile("resize", "resize", context.getCacheDir());
        }

        // Opening the stream creates or truncates the file before anything is encoded, so a bitmap
        // that writes nothing leaves an empty file behind.
        FileOutputStream out = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(out);
        try {
            // Resizes only for a scaleFactor strictly between 0 and 100, read as a percentage. For
            // example, 50 turns 4000×3000 into 2000×1500. A value of 0 or less, or 100 or more, saves
            // the bitmap at its original size.
            if ((scaleFactor < 100) && (scaleFactor > 0)) {
                int width = bitmap.getWidth();
                width = Math.round(width * scaleFactor / 100);
                int height = bitmap.getHeight();
                height = Math.round(height * scaleFactor / 100);
                Bitmap scaledBitmap = getResizedBitmap(bitmap, width, height);
                // saveBitmap is told to recycle, so the scaled bitmap is freed once it is written.
                // getResizedBitmap has already recycled the source unless it returned it
                // unchanged.
                saveBitmap(file, scaledBitmap, bos, type, true);
            } else {
                saveBitmap(file, bitmap, bos, type, true);
            }

            bos.flush();
        } finally {
            // Closing the buffered stream also closes the FileOutputStream under it.
            bos.close();
        }
        if (saveComplete) {
            // PDFs are not sent to the media scanner; only complete saves of other types are.
            if (!type.equalsIgnoreCase(PDF_FORMAT)) {
                galleryAddPic(file, context);
            }
        }
        return file;
    }

    /**
     * Writes an already decoded bitmap into directoryPath without recycling it and reports success
     * as a Boolean. Any Throwable, including a failed open, gives false, and the scanner broadcast
     * is skipped in that case.
     */
    public Boolean saveImage(
            Context context,
            Bitmap bitmap,
            String directoryPath,
            String originalFileName,
            String type,
            boolean defaultFileName) {
        try {
            File dir = new File(directoryPath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
            Date date = new Date();
            String dateString = simpleDateFormat.format(date);

            File file;
            String fileName;
            if (defaultFileName) {
                // As in scaleAndSaveBitmap, a default name replaces type with the original
                // extension, so "scan.jpg" is written as JPEG even if type asked for png.
                type = getType(originalFileName);
                fileName = generateFileName(originalFileName, null);
            } else {
                fileName = FILENAME + dateString + "." + type;
            }
            file = new File(dir, fileName);

            // The file is created or truncated here, before the encoding below can fail.
            FileOutputStream out = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(out);
            try {
                // recycle is false because the caller keeps ownership; multipleScaleImages writes
                // the same bitmap again after this call.
                saveBitmap(file, bitmap, bos, type, false);
                bos.flush();
            } finally {
                bos.close();
            }

            // Only non-PDF outputs are announced to the media scanner.
            if (!type.equalsIgnoreCase(PDF_FORMAT)) {
                galleryAddPic(file, context);
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Only returns a File object for a random-suffixed name in the directory; nothing is written
     * or created on disk apart from the directory.
     */
    public File generateFile(
            String directoryPath,
            String originalFileName) {
        File dir = new File(directoryPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String fileName = generateFileName(originalFileName, null);
        return new File(dir, fileName);
    }

    /**
     * Chooses the encoder from fileType case-insensitively: png, jpeg or jpg, pdf, or webp, with
     * anything else falling back to PNG. Every format uses quality 100. A null or already recycled
     * image writes nothing.
     */
    private void saveBitmap(
            File file,
            Bitmap image,
            BufferedOutputStream outStream,
            String fileType,
            boolean recycle) throws IOException {
        if (image != null && !image.isRecycled()) {
            // fileType must be non-null here; a null type throws a NullPointerException from
            // equalsIgnoreCase.
            if (fileType.equalsIgnoreCase("png")) {
                image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } else if (fileType.equalsIgnoreCase("jpeg") || fileType.equalsIgnoreCase("jpg")) {
                image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            } else if (fileType.equalsIgnoreCase(PDF_FORMAT)) {
                // For pdf the bitmap is encoded as JPEG in memory and generatePdf writes the file
                // by its path, so nothing goes through outStream and closing it later adds no
                // bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bitmapdata = baos.toByteArray();
                ByteArrayInputStream bais = new ByteArrayInputStream(bitmapdata);
                generatePdf(bais, file);
            } else if (fileType.equalsIgnoreCase("webp")) {
                image.compress(Bitmap.CompressFormat.WEBP, 100, outStream);
            } else {
                image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            }
            // The bitmap is recycled only after encoding, so for pdf the JPEG bytes already exist
            // when it is freed. Errors from recycle are ignored.
            if (recycle) {
                try {
                    image.recycle();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds a scaled copy with a scale matrix and recycles the source unless the copy is the
     * source itself, so the caller must use only the returned bitmap. If bm is already recycled,
     * it is returned unchanged.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap;
        if (!bm.isRecycled()) {
            resizedBitmap = Bitmap.createBitmap(bm, 0, 0, Math.abs(width), Math.abs(height), matrix, false);
            // At an unchanged size createBitmap may return bm itself, which must stay alive.
            if (resizedBitmap != bm) {
                bm.recycle();
            }
        } else {
            resizedBitmap = bm;
        }

        return resizedBitmap;
    }

    private void galleryAddPic(File file, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Puts each image on its own page of one PDF and saves it as image_file_<timestamp>.pdf. For
     * each list entry, in order, it emits the 1-based position and whether its page was added. A
     * failed image is reported as false and the loop goes on.
     */
    public Observable<Pair<Integer, Boolean>> saveImagesToOnePDF(
            Context context,
            final List<Image> imageList,
            String directoryPathString) {
        return Observable.create(new ObservableOnSubscribe<Pair<Integer, Boolean>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<Integer, Boolean>> emitter) throws Exception {
                // The document is held in memory across the whole loop and written only after
                // every image has been tried.
                PDDocument document = new PDDocument();

                for (int i = 0; i < imageList.size(); i++) {
                    Image image = imageList.get(i);

                    try {
                        Uri inputImageUri = image.getOriginalUri();
                        int currentFileNumber = i + 1;
                        if (inputImageUri != null) {
                            // blockingFirst waits on the subscribing thread until getBitmap's
                            // listener fires, and it rethrows a load error so the catch below
                            // turns it into false.
                            Bitmap bitmap = getBitmap(context, inputImageUri).blockingFirst();

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEGFactory below reads JPEG data, so the bitmap is re-encoded as
                            // JPEG at quality 100 whatever the source format was.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] bitmapdata = baos.toByteArray();
                            ByteArrayInputStream bais = new ByteArrayInputStream(bitmapdata);

                            // addImageToPdf appends a page, so pages follow the list order and
                            // skipped images leave no gap.
                            addImageToPdf(document, bais);

                            // The second value says whether this entry's page was added: true
                            // here, false for a null uri or any failure.
                            emitter.onNext(Pair.create(currentFileNumber, true));
                        } else {
                            emitter.onNext(Pair.create(currentFileNumber, false));
                        }
                    } catch (Throwable e) {
                        int currentFileNumber = i + 1;
                        emitter.onNext(Pair.create(currentFileNumber, false));
                    }
                }

                // Save the file
                File dir = new File(directoryPathString);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                Date date = new Date();
                String dateString = simpleDateFormat.format(date);

                // The name does not depend on the images, for example image_file_<timestamp>.pdf.
                String fileName = FILENAME + dateString + "." + PDF_FORMAT;
                File file = new File(dir, fileName);

                // document.close in finally releases the PdfBox resources whether or not the save
                // succeeded.
                try {
                    document.save(file);
                } catch (IOException e) {
                    emitter.onError(e);
                } finally {
                    document.close();
                }

                // Runs after the save attempt, whether or not it succeeded.
                emitter.onComplete();
            }
        });
    }

    /**
     * Makes a one-page PDF named after the uri's base name plus a timestamp. A failure to load the
     * image is reported through onError, and no file is saved.
     */
    public Observable<File> saveToPDF(
            Context context,
            Uri inputImageUri,
            String directoryPathString) {
        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                PDDocument document = new PDDocument();

                try {
                    // blockingFirst rethrows getBitmap's error, including the "Null file" error
                    // for a null uri, and the catch below then closes the document and ends the
                    // stream.
                    Bitmap bitmap = getBitmap(context, inputImageUri).blockingFirst();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bitmapdata = baos.toByteArray();
                    ByteArrayInputStream bais = new ByteArrayInputStream(bitmapdata);

                    // The page is centered and scaled down to fit by the same rules as in
                    // generatePdf.
                    addImageToPdf(document, bais);
                } catch (Throwable e) {
                    document.close();
                    emitter.onError(e);
                    return;
                }

                // Save the file
                File dir = new File(directoryPathString);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                Date date = new Date();
                String dateString = simpleDateFormat.format(date);

                File file;
                String baseName = FilenameUtils.getBaseName(inputImageUri.toString());
                String fileName = baseName + dateString + "." + PDF_FORMAT;
                file = new File(dir, fileName);

                try {
                    document.save(file);
                } catch (IOException e) {
                    emitter.onError(e);
                } finally {
                    document.close();
                }

                emitter.onNext(file);
                emitter.onComplete();
            }
        });
    }

    /**
     * Saves each list entry through the uri overload of saveImage, one at a time and in order. For
     * each entry it emits its 1-based position with true once the file is written, or false for a
     * null uri or any failure.
     */
    public Observable<Pair<Integer, Boolean>> saveImages(
            Context context,
            final List<Image> imageList,
            String directoryPathString,
            String type,
            boolean defaultFileName,
            boolean saveDefaultFileType,
            int jpegValue) {
        return Observable.create(new ObservableOnSubscribe<Pair<Integer, Boolean>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<Integer, Boolean>> emitter) throws Exception {
                for (int i = 0; i < imageList.size(); i++) {
                    Image image = imageList.get(i);

                    try {
                        Uri inputImageUri = image.getOriginalUri();
                        int currentFileNumber = i + 1;
                        if (inputImageUri != null) {
                            // The entry's stored file name is the original name, and blockingFirst
                            // waits for Glide's callback and rethrows a load or write error, which
                            // the catch below turns into false.
                            saveImage(
                                    context,
                                    inputImageUri,
                                    directoryPathString,
                                    image.getFileName(),
                                    type,
                                    defaultFileName,
                                    saveDefaultFileType,
                                    jpegValue).blockingFirst();

                            emitter.onNext(Pair.create(currentFileNumber, true));
                        } else {
                            emitter.onNext(Pair.create(currentFileNumber, false));
                        }
                    } catch (Throwable e) {
                        // The batch keeps going after a failed entry; only the pair records the
                        // failure.
                        int currentFileNumber = i + 1;
                        emitter.onNext(Pair.create(currentFileNumber, false));
                    }
                }

                // Completes after every entry has emitted exactly one pair.
                emitter.onComplete();
            }
        });
    }

    /**
     * Loads the uri with caches off and passes the bitmap to saveTheResizedPhoto, which writes it
     * without scaling despite its name. The Observable emits the file and completes, or fails with
     * the Glide error or with "Image not saved" when the write returned null.
     */
    public Observable<File> saveImage(
            Context context,
            Uri inputImageUri,
            String directoryPathString,
            String name,
            String type,
            boolean defaultFileName,
            boolean saveDefaultFileType,
            int jpegValue) {
        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                try {
                    final RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true);
                    Glide.with(context)
                            .asBitmap()
                            .load(inputImageUri)
                            .apply(options)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    emitter.onError(e);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // name is the original file name. It is used only when
                                    // defaultFileName is set, and then it supplies the base name
                                    // and possibly the type.
                                    File file = saveTheResizedPhoto(
                                            resource,
                                            directoryPathString,
                                            name,
                                            type,
                                            defaultFileName,
                                            saveDefaultFileType,
                                            jpegValue);

                                    // A null file means saveTheResizedPhoto caught an IOException,
                                    // which is why the failure becomes a new IOException here.
                                    if (file != null) {
                                        emitter.onNext(file);
                                        emitter.onComplete();
                                    } else {
                                        emitter.onError(new IOException("Image not saved"));
                                    }
                                    // Returning false lets Glide deliver the bitmap to its target
                                    // after the file has been written.
                                    return false;
                                }
                            })
                            .submit(
                                    Target.SIZE_ORIGINAL,
                                    Target.SIZE_ORIGINAL);

                } catch (Throwable e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Same as the uri overload, but it reads the uri from the Image. A null uri is reported through
     * onError and does not start any load.
     */
    public Observable<File> saveImage(
            Context context,
            Image image,
            String directoryPathString,
            String name,
            String type,
            boolean defaultFileName,
            boolean saveDefaultFileType,
            int jpegValue) {
        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                try {
                    // Reading the uri inside subscribe means a NullPointerException from a null
                    // image lands in the catch below and reaches onError.
                    final Uri inputImageUri = image.getOriginalUri();
                    final RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true);
                    // The rest matches the uri overload: the same cache options, the same writer
                    // and the same null check on the returned file.
                    if (inputImageUri != null) {
                        Glide.with(context)
                                .asBitmap()
                                .load(inputImageUri)
                                .apply(options)
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        emitter.onError(e);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        File file = saveTheResizedPhoto(
                                                resource,
                                                directoryPathString,
                                                name,
                                                type,
                                                defaultFileName,
                                                saveDefaultFileType,
                                                jpegValue);

                                        if (file != null) {
                                            emitter.onNext(file);
                                            emitter.onComplete();
                                        } else {
                                            emitter.onError(new IOException("Image not saved"));
                                        }
                                        return false;
                                    }
                                })
                                .submit(
                                        Target.SIZE_ORIGINAL,
                                        Target.SIZE_ORIGINAL);
                    } else {
                        emitter.onError(new Throwable("Null file"));
                    }
                } catch (Throwable e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * IO errors are printed and give null, so a caller can tell a failed write from a successful
     * one.
     */
    private File saveTheResizedPhoto(
            Bitmap bitmap,
            String directoryPathString,
            String originalName,
            String type,
            boolean saveWithDefaultName,
            boolean saveDefaultFileType,
            int jpegValue) {
        // The directory is created with mkdir, so only the last level can be made here; if that
        // fails, the write below throws and returns null.
        File dir = new File(directoryPathString);
        if (!dir.exists()) {
            dir.mkdir();
        }

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
        Date date = new Date();
        String dateString = simpleDateFormat.format(date);

        String fileName;
        // With saveWithDefaultName false, the name is a timestamp with the requested type. When it
        // is true, the original base name gets a random suffix. The extension, and so the encoder
        // below, then comes from the original name unless saveDefaultFileType is set, in which
        // case the requested type is used.
        if (!saveWithDefaultName) {
            fileName = FILENAME + dateString + "." + type;
        } else {
            if (!saveDefaultFileType) { type = getType(originalName); }
            // The type is passed in non-null, so generateFileName keeps it as the extension
            // instead of reading it again.
            fileName = generateFileName(originalName, type);
        }

        File file = new File(dir, fileName);

        FileOutputStream out;

        try {
            // The file is created or truncated before encoding, so a null bitmap produces an empty
            // file that is still returned as a success.
            out = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(out);

            try {
                if (bitmap != null) {
                    if (type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg")) {
                        // jpegValue is the JPEG quality; 0 means 100, so for example 80 encodes at
                        // 80 and 0 at 100. WEBP and PNG ignore it.
                        int quality = jpegValue == 0 ? 100 : jpegValue;
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                    } else if (type.equalsIgnoreCase("webp")) {
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bos);
                    } else if (type.equalsIgnoreCase(PDF_FORMAT)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] bitmapdata = baos.toByteArray();
                        ByteArrayInputStream bais = new ByteArrayInputStream(bitmapdata);
                        // As in saveBitmap, for pdf the file is written by path inside
                        // generatePdf, and bos stays empty.
                        generatePdf(bais, file);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    }
                }
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (IOException e) {
            // Only IOException is caught here, so other runtime errors propagate into Glide's
            // callback instead of giving null.
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * For each image it decodes the bitmap, scales it, optionally saves it into the directory, and
     * writes a copy into a temporary cache file. It emits the 1-based position with the same Image
     * object on success or failure, so the pairs count progress and do not report a result.
     */
    public Observable<Pair<Integer, Image>> multipleScaleImages(
            final Context context,
            final List<Image> imageList,
            final float scaleValue,
            final String type,
            final String directoryPathString,
            final int maxWidth,
            final int maxHeight,
            final boolean saveFiles,
            final boolean defaultFileName) {
        return Observable.create(new ObservableOnSubscribe<Pair<Integer, Image>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<Integer, Image>> emitter) throws Exception {
                for (int i = 0; i < imageList.size(); i++) {
                    Image image = imageList.get(i);

                    try {
                        Uri inputImageUri = image.getOriginalUri();
                        // A null uri makes getBitmap fail, and blockingFirst rethrows that into
                        // the catch below.
                        Bitmap bitmap = getBitmap(context, inputImageUri).blockingFirst();

                        // scaleImage may recycle bitmap and return a new one, so only resultBitmap
                        // is used from here on.
                        Bitmap resultBitmap = scaleImage(bitmap, scaleValue, maxWidth, maxHeight);
                        if (saveFiles) {
                            // This saveImage overload does not recycle, so resultBitmap stays
                            // valid for the cache copy below. Its Boolean result is ignored.
                            saveImage(
                                    context,
                                    resultBitmap,
                                    directoryPathString,
                                    image.getFileName(),
                                    type,
                                    defaultFileName);
                        }
                        // createTempFile reserves a unique cache name, and the delete followed by
                        // the rewrite in saveImageInFile reuses that path. The .png suffix stays
                        // whatever type is encoded.
                        File file = File.createTempFile("resize", ".png", context.getCacheDir());
                        if (file.exists()) {
                            file.delete();
                        }
                        // The File is not kept, and the emitted pair carries only the original
                        // Image.
                        saveImageInFile(resultBitmap, file, type);
                        // Recycled after both writes, since saveImage and saveImageInFile both
                        // leave the bitmap alive.
                        resultBitmap.recycle();
                        int currentFileNumber = i + 1;
                        emitter.onNext(Pair.create(currentFileNumber, image));
                    } catch (Throwable e) {
                        int currentFileNumber = i + 1;
                        emitter.onNext(Pair.create(currentFileNumber, image));
                    }
                }

                emitter.onComplete();
            }
        });
    }

    /**
     * Writes the bitmap to a given file without recycling it and reports success as a Boolean. Any
     * Throwable, including an unknown or null type, gives false.
     */
    public Boolean saveImageInFile(
            Bitmap bitmap,
            File file,
            String type) {
        try {
            String newType = type;
            // pdf is mapped to png, so this method never produces a PDF; for example "PDF" writes
            // a PNG image.
            if (type.equalsIgnoreCase(PDF_FORMAT)) {
                newType = "png";
            }
            FileOutputStream out = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(out);
            saveBitmap(file, bitmap, bos, newType, false);
            // If saveBitmap throws, flush and close are skipped, and the stream stays open until
            // it is garbage collected.
            bos.flush();
            bos.close();
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Wraps one Glide load of the uri at original size with caches off. The decoded bitmap comes
     * through onNext followed by onComplete, and a load failure through onError. The batch methods
     * in this class wait on it with blockingFirst.
     */
    public Observable<Bitmap> getBitmap(Context context, Uri uri) {
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                try {
                    if (uri != null) {
                        final RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true);

                        Glide.with(context)
                                .asBitmap()
                                .load(uri)
                                .apply(options)
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        emitter.onError(e);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        // The bitmap is the one Glide delivered, and callers in
                                        // this class recycle it or hand it to helpers that do.
                                        emitter.onNext(resource);
                                        emitter.onComplete();
                                        return false;
                                    }
                                })
                                .submit(
                                        Target.SIZE_ORIGINAL,
                                        Target.SIZE_ORIGINAL);
                    } else {
                        // A null uri fails without starting any Glide request.
                        emitter.onError(new Throwable("Null file"));
                    }
                } catch (Throwable e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * A positive maxWidth or maxHeight takes precedence over the percentage. scalePercent applies
     * only when it is strictly between 0 and 100. Otherwise the same bitmap comes back unscaled and
     * is not recycled.
     */
    public Bitmap scaleImage(Bitmap bitmap, float scalePercent, int maxWidth, int maxHeight) {
        int width;
        int height;
        Bitmap resizedBitmap = bitmap;
        if ((maxWidth > 0) || (maxHeight > 0)) {
            // Max-size scaling always goes through createScaledBitmap, even when neither limit is
            // exceeded and the size stays the same.
            resizedBitmap = scaleImageWithMaxSize(bitmap, maxWidth, maxHeight);
        } else {
            if ((scalePercent < 100) && (scalePercent > 0)) {
                // For example, scalePercent 25 on a 4000×3000 bitmap gives 1000×750.
                float scale = scalePercent / 100;
                height = Math.round(bitmap.getHeight() * scale);
                width = Math.round(bitmap.getWidth() * scale);
                resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                if (resizedBitmap != bitmap) {
                    bitmap.recycle();
                }
            }
        }
        return resizedBitmap;
    }

    /**
     * Caps the width first, then the height, keeping the aspect ratio with integer math. For
     * example, 4000×3000 with maxW 1000 and maxH 600 becomes 1000×750 after the width pass and
     * then 800×600. A limit of 0 or less is ignored.
     */
    public Bitmap scaleImageWithMaxSize(Bitmap image, int maxW, int maxH) {
        int width = image.getWidth();
        int height = image.getHeight();
        int newHeight = height;
        int newWidth = width;
        if ((maxW > 0) && (width > maxW)) {
            newWidth = maxW;
            // Integer division truncates, so 3000×2001 capped at width 1000 gives height
            // 1000*2001/3000 = 667, dropping the fraction.
            newHeight = newWidth * height / width;
        }
        // Scaling from the size after the width pass keeps both limits.
        int heightAfterWidthLimit = newHeight, widthAfterWidthLimit = newWidth;
        if ((maxH > 0) && (newHeight > maxH)) {
            newHeight = maxH;
            newWidth = widthAfterWidthLimit * newHeight / heightAfterWidthLimit;
        }

        // The last argument false turns off bilinear filtering, which is faster but coarser when
        // shrinking.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
        // At an unchanged size createScaledBitmap may return the input itself, which must stay
        // alive; otherwise the input is recycled, so callers must use only the returned bitmap.
        if (resizedBitmap != image) {
            image.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Builds a one-page PDF around JPEG data read from the stream and saves it to the file. The
     * image is scaled down to fit the page with its aspect ratio kept and centered; a smaller
     * image is not enlarged.
     */
    public void generatePdf(InputStream inputStream, File file) throws IOException {
        PDDocument document = new PDDocument();

        // A PDPage made with no arguments is US Letter, 612×792 points, which sets the fit bounds
        // below.
        PDPage page = new PDPage();
        document.addPage(page);

        // createFromStream expects JPEG bytes, which is why every caller re-encodes the bitmap as
        // JPEG before calling.
        PDImageXObject pdImageXObject = JPEGFactory.createFromStream(document, inputStream);
        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        PDRectangle cropBox = page.getCropBox();
        int widthPage = Math.round(cropBox.getWidth());
        int heightPage = Math.round(cropBox.getHeight());

        int widthImage = pdImageXObject.getWidth();
        int heightImage = pdImageXObject.getHeight();

        // The fit is measured in image pixels against page points, so one pixel is drawn as one
        // point unless the image has to shrink.
        if (widthImage > widthPage) {
            // The product and division are integer math, so the result truncates before Math.round
            // sees it. For example, a 2000×1000 image becomes 612×306.
            heightImage = Math.round(heightImage * widthPage / widthImage);
            widthImage = widthPage;
        }

        // The second check catches tall images. For example, 1000×2000 first becomes 612×1224 and
        // then 396×792.
        if (heightImage > heightPage) {
            widthImage = widthImage * heightPage / heightImage;
            heightImage = heightPage;
        }
        // PDF coordinates start at the bottom-left corner, so these offsets center the image. For
        // 612×306 on 612×792, y is 396 - 153 = 243 and x is 0.
        int y = Math.round(heightPage / 2) - Math.round(heightImage / 2);
        int x = Math.round(widthPage / 2) - Math.round(widthImage / 2);

        contentStream.drawImage(pdImageXObject, x, y, widthImage, heightImage);
        contentStream.close();

        // The document is closed after saving, so nothing can be added to it afterwards.
        document.save(file);
        document.close();
    }

    /**
     * Appends one Letter page with the JPEG image fitted and centered by the same rules as
     * generatePdf. It neither saves nor closes the document, so the caller must do both after its
     * last page.
     */
    public void addImageToPdf(PDDocument document, InputStream inputStream) throws IOException {
        PDPage page = new PDPage();
        document.addPage(page);

        PDImageXObject pdImageXObject = JPEGFactory.createFromStream(document, inputStream);
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        PDRectangle cropBox = page.getCropBox();
        int widthPage = Math.round(cropBox.getWidth());
        int heightPage = Math.round(cropBox.getHeight());

        int widthImage = pdImageXObject.getWidth();
        int heightImage = pdImageXObject.getHeight();

        if (widthImage > widthPage) {
            heightImage = Math.round(heightImage * widthPage / widthImage);
            widthImage = widthPage;
        }

        if (heightImage > heightPage) {
            widthImage = widthImage * heightPage / heightImage;
            heightImage = heightPage;
        }
        int y = Math.round(heightPage / 2) - Math.round(heightImage / 2);
        int x = Math.round(widthPage / 2) - Math.round(widthImage / 2);

        contentStream.drawImage(pdImageXObject, x, y, widthImage, heightImage);
        // The content stream must be closed before the document is saved, or the drawing is not
        // finished on the page.
        contentStream.close();
    }

    public Observable<Uri> renderPage(Context context, Uri uri, int currentPageIndex) {
        return Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(ObservableEmitter<Uri> emitter) throws Exception {
                try{
                    // PdfRenderer needs a seekable descriptor, so the uri is first resolved to a
                    // File through RxFile and opened read-only.
                    ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(RxFile.fileFromUri(context, uri), ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer mPdfRenderer = new PdfRenderer(mFileDescriptor);
                    try{
                        // At quality 1.0 the bitmap has the page's point size, for example 612×792
                        // for a Letter page.
                        final Bitmap bitmap = renderFileNative(1.0f, mPdfRenderer, currentPageIndex);
                        // createTempFile reserves a unique png_<digits>.png name in the cache; the
                        // delete and the reopen below rewrite the file at that same path.
                        File file = File.createTempFile("png_", ".png", context.getCacheDir());
                        if (file.exists()) {
                            file.delete();
                        }
                        FileOutputStream out = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(out);

                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            bitmap.recycle();
                        }
                        bos.flush();
                        bos.close();
                        emitter.onNext(Uri.fromFile(file));
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                    // Closing the renderer also closes the descriptor it took ownership of when it
                    // was created.
                    mPdfRenderer.close();
                    emitter.onComplete();
                }catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Renders one page at the given quality into the directory. The file name is built from the
     * source name, the page index and a timestamp. A failed render is reported through onError.
     */
    public Observable<Boolean> renderPage(Context context, String directoryPathString, final Uri uri, int currentPageIndex, Float quality) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try{
                    // Same opening steps as the cache overload: resolve the uri to a File and open
                    // it read-only for PdfRenderer.
                    ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(RxFile.fileFromUri(context, uri), ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer mPdfRenderer = new PdfRenderer(mFileDescriptor);
                    try{
                        // quality is a Float and is unboxed here, so a null value throws and is
                        // reported through onError.
                        final Bitmap bitmap = renderFileNative(quality, mPdfRenderer, currentPageIndex);
                        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                        Date date = new Date();
                        String dateString = simpleDateFormat.format(date);

                        // Save the file
                        File dir = new File(directoryPathString);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }

                        String name = RxFile.getName(context, uri);
                        // The literal underscore and the pattern's own leading underscore give two
                        // in a row. For example, source name "report" and page 3 give
                        // report_page_3__<timestamp>.png. The page index is zero-based as passed.
                        String fileName = name + "_page_" + currentPageIndex + "_" + dateString + "." + "png";
                        File file = new File(dir, fileName);

                        FileOutputStream out = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(out);

                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            bitmap.recycle();
                        }
                        emitter.onNext(true);
                        bos.flush();
                        bos.close();
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                    mPdfRenderer.close();
                    emitter.onComplete();
                }catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    public Observable<Page> getPageList(Context context, boolean generateImage, Uri uri, Float quality) {
        return Observable.create(new ObservableOnSubscribe<Page>() {
            @Override
            public void subscribe(ObservableEmitter<Page> emitter) throws Exception {
                try{
                    ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(RxFile.fileFromUri(context, uri), ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer mPdfRenderer = new PdfRenderer(mFileDescriptor);
                    // The pages are rendered one at a time, which PdfRenderer requires;
                    // renderFileNative closes each page before the next one is opened.
                    for (int i = 0; i < mPdfRenderer.getPageCount(); i++) {
                        try{
                            Page page = new Page();
                            if (generateImage) {
                                // quality is unboxed here, so a null Float fails for each page
                                // when images are requested.
                                final Bitmap bitmap = renderFileNative(quality, mPdfRenderer, i);
                                File file = File.createTempFile("png_", ".png", context.getCacheDir());
                                if (file.exists()) {
                                    file.delete();
                                }
                                FileOutputStream out = new FileOutputStream(file);
                                BufferedOutputStream bos = new BufferedOutputStream(out);
                                if (bitmap != null) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    bitmap.recycle();
                                }
                                // The uri is set before the stream is flushed and closed, and the
                                // Page is emitted only after that.
                                page.setPageImageUri(Uri.fromFile(file));
                                bos.flush();
                                bos.close();
                            }
                            // The index is zero-based, matching what renderPage expects as
                            // currentPageIndex.
                            page.setPageIndex(i);
                            emitter.onNext(page);
                        } catch (Exception e) {
                            emitter.onError(e);
                        }
                    }
                    // Runs after every page has been tried, and it releases the renderer and its
                    // descriptor.
                    mPdfRenderer.close();
                    emitter.onComplete();
                }catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Renders one PDF page into a new ARGB_8888 bitmap sized to the page's point size times
     * quality. For example, a 612×792 page at quality 2.0 gives a 1224×1584 bitmap. Any failure,
     * such as a bad index, is thrown, so callers report it through onError.
     */
    private static Bitmap renderFileNative(float quality, PdfRenderer mPdfRenderer, int index) {
        try {
            PdfRenderer.Page mCurrentPage = mPdfRenderer.openPage(index);
            Bitmap bitmap = Bitmap.createBitmap(
                    Math.round(mCurrentPage.getWidth() * quality),
                    Math.round(mCurrentPage.getHeight() * quality), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap starts transparent, and render paints only what the page
            // draws, so the white fill gives the PNG an opaque page background.
            canvas.drawColor(Color.WHITE);
            // A null clip renders into the whole bitmap, and a null matrix scales the page to fill
            // it, which is how quality sets the resolution.
            final Rect rect = null;
            final Matrix matrix = null;
            mCurrentPage.render(bitmap, rect, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // PdfRenderer allows only one open page at a time, so the page is closed here, before
            // any other caller opens the next index.
            mCurrentPage.close();
            return bitmap;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot render page " + index, e);
        }
    }
}
