/*
 * Runs OpenImage under Robolectric on a 40x20 PNG and exercises its buttons and toolbar menu:
 * crop, resize, convert, rename, share, EXIF and file info. Each test checks the files written to
 * the store folder set in preferences, the dialogs shown and the intents started. openImage runs
 * before each test and leaves a resumed activity plus its controller, so a test can also destroy
 * or recreate the screen. Saves finish on other threads, so waitForSaved polls until the expected
 * number of files and the result dialog are both present. assertSize then decodes only the image
 * bounds. OpenPdfTest imports the static helpers.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.velvovan.android.photocrop.UCrop;

import velvovan.filemanagment.preferences.FileExplorerPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The file explorer's image viewer (OpenImage) and the EXIF screen it opens, on a.png (40x20)
 * opened as the explorer opens it; saves go to the store folder "out".
 */
@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File image;
    /**
     * Not created here, so it may not exist until the first save; this is why every check on it
     * tests list() for null first.
     */
    private File out;
    /**
     * Kept so tests can drive the lifecycle: pause, stop, destroy and recreate.
     */
    private ActivityController<OpenImage> controller;
    private OpenImage activity;

    @Before
    public void openImage() throws IOException {
        image = writePng(temp.newFile("a.png"), 40, 20);
        out = new File(temp.getRoot(), "out");
        // Set before the activity is built, so the screen starts with this store folder.
        FileExplorerPreferences.newInstance(app).setSaveFilePath(out.getAbsolutePath());
        // The title extra supplies the name; fileInfoShowsNameAndSize expects it to read "Name:
        // a.png".
        Intent intent = new Intent(app, OpenImage.class).setData(Uri.fromFile(image)).putExtra(OpenedPathFragment.FILE_TITLE, "a.png");
        controller = Robolectric.buildActivity(OpenImage.class, intent).setup();
        activity = controller.get();
    }

    @Test
    public void showsTheImageAndItsSize() throws Exception {
        TextView info = activity.findViewById(R.id.file_info);
        ImageView photo = activity.findViewById(R.id.photo_view);
        // The size text and the picture arrive asynchronously. Polling stops once both are in
        // place, or when waitFor gives up.
        waitFor(() -> !info.getText().toString().contains("-") && photo.getDrawable() != null);
        assertEquals("Width: 40 px, height: 20 px", info.getText().toString());
        // the 2:1 image fitted to the view (the error image is square)
        assertEquals(photo.getDrawable().getIntrinsicWidth(), 2 * photo.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void cropThenSaveWritesTheCropToTheStoreFolder() throws Exception {
        activity.findViewById(R.id.crop_image).performClick();
        // Robolectric records the started crop screen but does not run it. The test therefore
        // plays that screen's part.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // what the crop screen does: writes the crop to the destination and answers with it
        writePng(new File(UCrop.getOutput(crop.intent).getPath()), 10, 8);
        // The reply copies the request's extras, so UCrop.getOutput on it points to the same
        // destination. The saved copy must then decode as the 10x8 PNG written there.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtras(crop.intent));

        File saved = waitForSaved(1).get(0);
        assertTrue(saved.getName().endsWith(".png"));
        assertSize(saved, 10, 8, "image/png");
    }

    @Test
    public void resizeWritesTheScaledImage() throws Exception {
        activity.findViewById(R.id.resize_images).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.scaleFactor)).setText("50");
        // Scale 50 on the 40x20 source must give a 20x10 image.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        File saved = waitForSaved(1).get(0);
        // The digits after "a_" vary from run to run, so the name is matched by pattern.
        assertTrue(saved.getName().matches("a_\\d+\\.png"));
        assertSize(saved, 20, 10, "image/png");
    }

    @Test
    public void convertWritesTheChosenFormatPdfToo() throws Exception {
        // Spinner position 1 yields JPEG and position 3 yields PDF, as the assertions below check.
        convertTo(1);
        File jpeg = waitForSaved(1).get(0);
        assertTrue(jpeg.getName().matches("a_\\d+\\.jpeg"));
        assertSize(jpeg, 40, 20, "image/jpeg");

        // Deleting the JPEG makes waitForSaved(1) count only the PDF written next.
        jpeg.delete();
        convertTo(3);
        File pdf = waitForSaved(1).get(0);
        assertTrue(pdf.getName().endsWith(".pdf"));
        // PDFBox needs its resource loader initialised before it loads a document.
        PDFBoxResourceLoader.init(app);
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
        }
    }

    @Test
    public void closingWhileAResizeRunsDropsItsCallbacks() throws Exception {
        // what the resize dialog's Save does; the screen closes before the result comes back
        activity.onSelectPressed(Uri.fromFile(image), 50f, true);
        // Calling onSelectPressed directly shows a progress dialog at once, which becomes the
        // latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Tearing the screen down must dismiss the progress dialog, even though the resize is
        // still running.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());

        // The resize still finishes writing its file after the screen is destroyed.
        waitFor(() -> out.list() != null && out.list().length == 1 && out.listFiles()[0].length() > 0);
        // About 500 ms more of idling gives late callbacks time to run. The latest dialog must
        // still be the progress one, so no result dialog was opened for the destroyed screen.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    private void convertTo(int format) {
        activity.findViewById(R.id.convert_images).performClick();
        AlertDialog dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.text_spinner)).setSelection(format);
        dialog.findViewById(R.id.convert_button).performClick();
    }

    @Test
    public void renameOntoATakenNameWarnsAndReplacesWhenChosen() throws Exception {
        // b.png gives the rename a taken name to clash with.
        File other = writePng(temp.newFile("b.png"), 30, 30);
        activity.findViewById(R.id.rename_file).performClick();
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.file_name)).setText("b.png");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog warning = latestDialog();
        assertEquals("A file named b.png already exists.",
                ((TextView) warning.findViewById(R.id.file_rename_label)).getText().toString());
        ((RadioButton) warning.findViewById(R.id.radio_rename_file)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After the replace, a.png is gone and b.png holds a's 40x20 image in place of its own
        // 30x30 one.
        assertFalse(image.exists());
        assertSize(other, 40, 20, "image/png");
        // a rotation keeps the news that the file changed
        controller.recreate();
        // recreate builds a new instance, so the field must point to it before back is pressed.
        activity = controller.get();
        activity.onBackPressed();
        assertEquals(926, shadowOf(activity).getResultCode());
    }

    @Test
    public void shareSendsTheImage() {
        menu(R.id.share_functionality);
        // The started intent is a chooser, and the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void exifListsTheMetadataOfAJpeg() throws Exception {
        // Overwrites a.png with JPEG bytes under the same name, so ExifInterface can write a Make
        // tag into it.
        try (FileOutputStream stream = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        ExifInterface exif = new ExifInterface(image.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
        exif.saveAttributes();

        menu(R.id.image_exif_data);
        List<String> rows = exifRows(shadowOf(activity).getNextStartedActivity());
        assertTrue(rows.toString(), rows.contains("Make: 'TestCam'"));
    }

    @Test
    public void exifShowsThePlaceholderWithoutMetadata() {
        // writePng produces no EXIF data, so only the single placeholder row is listed.
        menu(R.id.image_exif_data);
        assertEquals("[No EXIF data: This image has no EXIF data to show]",
                exifRows(shadowOf(activity).getNextStartedActivity()).toString());
    }

    @Test
    public void fileInfoShowsNameAndSize() {
        menu(R.id.file_info);
        AlertDialog dialog = latestDialog();
        assertEquals("File info", ((TextView) dialog.findViewById(R.id.popup_title)).getText().toString());
        assertEquals("Name: a.png", ((TextView) dialog.findViewById(R.id.file_name)).getText().toString());
        // The expected size is formatted from the file's actual length, so the check does not
        // depend on how many bytes the PNG encoder writes.
        assertEquals("Size: " + android.text.format.Formatter.formatFileSize(app, image.length()),
                ((TextView) dialog.findViewById(R.id.file_Size)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.file_path).getVisibility());
    }

    private List<String> exifRows(Intent started) {
        // Robolectric does not launch started activities, so the EXIF screen is built by hand from
        // the same intent once its target is confirmed.
        assertEquals(OpenExifData.class.getName(), started.getComponent().getClassName());
        OpenExifData exif = Robolectric.buildActivity(OpenExifData.class, started).setup().get();
        RecyclerView list = exif.findViewById(R.id.image_information);
        // Laying the list out binds the holders that findViewHolderForAdapterPosition needs below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row's item view is read directly as a TextView.
            rows.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        return rows;
    }

    /**
     * Idles first so the toolbar menu exists. performIdentifierAction returns false when no item
     * with that id is found, which fails the assertion.
     */
    private void menu(int id) {
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private AlertDialog latestDialog() {
        // Idling first lets a dialog posted by the preceding click be shown before it is read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the save to finish (its dialog shows) and returns the files in the store folder. */
    private List<File> waitForSaved(int count) throws Exception {
        // Waits for the file count and for an AlertDialog with a popup title, because the file can
        // appear on disk before the result dialog shows.
        waitFor(() -> out.list() != null && out.list().length == count
                && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.popup_title) != null);
        assertEquals("The file was saved", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_title)).getText().toString());
        List<File> files = new ArrayList<>();
        for (File file : out.listFiles()) {
            files.add(file);
        }
        // Confirms again that exactly count files are present, in case the wait ended without the
        // condition holding.
        assertEquals(count, files.size());
        return files;
    }

    static File writePng(File file, int width, int height) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    static void assertSize(File file, int width, int height, String mimeType) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the header is read. No bitmap is returned, but
        // outWidth, outHeight and outMimeType are filled in.
        options.inJustDecodeBounds = true;
        try (FileInputStream stream = new FileInputStream(file)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        // Comparing the three values as one array reports any mismatch in a single message.
        assertArrayEquals(new Object[]{width, height, mimeType},
                new Object[]{options.outWidth, options.outHeight, options.outMimeType});
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on io and Glide threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
