package com.velvovan.android.photocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.view.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import velvovan.filemanagment.OpenImage;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.multiplephotoresizer.OpenImageActivity;

/**
 * The crop screen as its callers start it: UCrop.of(...).start(activity), then the result fed back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class UCropActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File source;
    private File destination;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // 400 x 300: red left half, blue right half.
        source = writeImage("photo.png", 400, 300, Bitmap.CompressFormat.PNG);
        destination = new File(folder.getRoot(), "cropped.png");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        Glide.tearDown();
    }

    @Test
    public void cropWithDefaultRectangleWritesWholeUprightSourceAtFullSize() throws Exception {
        // 2000 x 1000 JPEG marked as turned 90 degrees: shown sampled down, cut at full size.
        File rotated = writeImage("rotated.jpg", 2000, 1000, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(rotated.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        File jpgDestination = new File(folder.getRoot(), "cropped.jpg");

        UCropActivity crop = startCrop(rotated, jpgDestination, true);
        Intent result = clickCrop(crop);

        assertEquals(Uri.fromFile(jpgDestination), UCrop.getOutput(result));
        BitmapFactory.Options written = readSize(jpgDestination);
        assertEquals(1000, written.outWidth);
        assertEquals(2000, written.outHeight);
        assertEquals("image/jpeg", written.outMimeType);
    }

    @Test
    public void dragCornerResizesAndDragInsideMovesRectangle() throws Exception {
        UCropActivity crop = startCrop(source, destination, true);
        CropImageView view = crop.findViewById(R.id.crop_view);

        // Bottom right corner to half the width and 3/4 of the height: red, 200 x 225.
        drag(view, 1, 1, 0.5f, 0.75f);
        // From inside it far to the right: stops at the edge, on the blue right half.
        drag(view, 0.25f, 0.25f, 1.5f, 0.25f);
        clickCrop(crop);

        Bitmap written = BitmapFactory.decodeFile(destination.getAbsolutePath());
        assertEquals(200, written.getWidth());
        assertEquals(225, written.getHeight());
        assertEquals(Color.BLUE, written.getPixel(100, 100));
    }

    @Test
    public void ratioFromDialogGivesRectangleThatRatio() throws Exception {
        UCropActivity crop = startCrop(source, destination, true);

        AlertDialog dialog = openRatioDialog(crop);
        dialog.findViewById(R.id.button16_9).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickCrop(crop);

        BitmapFactory.Options written = readSize(destination);
        assertEquals(400, written.outWidth);
        assertEquals(225, written.outHeight);
    }

    @Test
    public void cropShownByOpenImageActivity() throws Exception {
        Image image = new Image("1", Uri.fromFile(source), false, new Date(), "photo.png", source.length());
        OpenImageActivity caller = Robolectric.buildActivity(OpenImageActivity.class,
                new Intent().putExtra(OpenImageActivity.IMAGE_PARAM, image)).setup().get();
        TextView fileInfo = caller.findViewById(R.id.file_info);
        String croppedInfo = caller.getString(R.string.width_height_label_data, "200", "150");

        caller.findViewById(R.id.crop_image).performClick();
        Intent result = cropFromCaller(caller, 0.5f, 0.5f);
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);

        waitFor(() -> croppedInfo.contentEquals(fileInfo.getText()));
        assertEquals(croppedInfo, fileInfo.getText().toString());
    }

    @Test
    public void cropSavedByOpenImageToStoreFolder() throws Exception {
        File store = folder.newFolder("store");
        FileExplorerPreferences.newInstance(RuntimeEnvironment.getApplication())
                .setSaveFilePath(store.getAbsolutePath());
        OpenImage caller = Robolectric.buildActivity(OpenImage.class,
                new Intent().setData(Uri.fromFile(source))).setup().get();

        caller.findViewById(R.id.crop_image).performClick();
        Intent result = cropFromCaller(caller, 0.5f, 0.5f);
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);

        waitFor(() -> store.listFiles().length > 0 && readSize(store.listFiles()[0]).outWidth > 0);
        File[] saved = store.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        BitmapFactory.Options written = readSize(saved[0]);
        assertEquals(200, written.outWidth);
        assertEquals(150, written.outHeight);
    }

    @Test
    public void withoutFreeStyleCornerDragKeepsRatio() throws Exception {
        UCropActivity crop = startCrop(source, destination, false);

        drag(crop.findViewById(R.id.crop_view), 1, 1, 0.5f, 0.75f);
        clickCrop(crop);

        BitmapFactory.Options written = readSize(destination);
        assertEquals(300, written.outWidth);
        assertEquals(225, written.outHeight);
    }

    @Test
    public void ratioDialogRejectsZeroAndKeepsRectangle() throws Exception {
        UCropActivity crop = startCrop(source, destination, true);

        AlertDialog dialog = openRatioDialog(crop);
        ((EditText) dialog.findViewById(R.id.width_info)).setText("0");
        EditText height = dialog.findViewById(R.id.height_info);
        height.setText("0");
        assertEquals(crop.getString(R.string.invalid_ratio_height), String.valueOf(height.getError()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(crop.getString(R.string.invalid_data_crop_ratio), ShadowToast.getTextOfLatestToast());
        clickCrop(crop);

        BitmapFactory.Options written = readSize(destination);
        assertEquals(400, written.outWidth);
        assertEquals(300, written.outHeight);
    }

    @Test
    public void unreadableSourceShowsErrorAndFinishesWithError() throws Exception {
        UCropActivity crop = startCrop(new File(folder.getRoot(), "missing.png"), destination, true);

        assertTrue(crop.isFinishing());
        assertEquals(UCrop.RESULT_ERROR, shadowOf(crop).getResultCode());
        assertEquals(crop.getString(R.string.crop_screen_error), ShadowToast.getTextOfLatestToast());
    }

    private File writeImage(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    private static BitmapFactory.Options readSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    private UCropActivity startCrop(File from, File to, boolean freeStyle) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        UCrop.Options options = new UCrop.Options();
        options.setFreeStyleCropEnabled(freeStyle);
        UCrop.of(Uri.fromFile(from), Uri.fromFile(to)).withOptions(options).start(caller);
        return startStartedCrop(caller);
    }

    private static UCropActivity startStartedCrop(Activity caller) {
        IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, started.requestCode);
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    /**
     * Crops what the caller started after dragging the bottom right corner to fractions x, y.
     */
    private static Intent cropFromCaller(Activity caller, float x, float y) {
        UCropActivity crop = startStartedCrop(caller);
        drag(crop.findViewById(R.id.crop_view), 1, 1, x, y);
        return clickCrop(crop);
    }

    private static Intent clickCrop(UCropActivity crop) {
        shadowOf(crop).clickMenuItem(R.id.menu_crop_done);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return shadowOf(crop).getResultIntent();
    }

    private static AlertDialog openRatioDialog(UCropActivity crop) {
        shadowOf(crop).clickMenuItem(R.id.menu_crop_ratio);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    /**
     * Drags on the view between points given as fractions of the shown (fit-centred) image.
     */
    private static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        float scale = Math.min(width / 400, height / 300);
        float left = view.getPaddingLeft() + (width - 400 * scale) / 2;
        float top = view.getPaddingTop() + (height - 300 * scale) / 2;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN,
                left + fromX * 400 * scale, top + fromY * 300 * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                left + toX * 400 * scale, top + toY * 300 * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP,
                left + toX * 400 * scale, top + toY * 300 * scale, 0));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
