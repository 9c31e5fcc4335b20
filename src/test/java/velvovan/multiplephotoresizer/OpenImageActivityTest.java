/*
 * Runs OpenImageActivity on a 640 by 480 PNG in a temporary folder, with the save path pointed at
 * a fresh out folder. It drives crop, restore, save, convert and resize through the screen's
 * buttons, menu and dialogs. Loading and saving finish asynchronously, so steps wait with waitFor,
 * which polls a condition while idling the main looper. waitForShown compares the size label and
 * the drawn picture's aspect ratio. waitForFile finds an output by name pattern, and assertImage
 * checks its pixel size and leading bytes, then deletes it so later waits only see new files.
 */
package velvovan.multiplephotoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velvovan.android.photocrop.UCrop;
import com.velvovan.android.photocrop.UCropActivity;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.preferences.ImagePreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import velvovan.filemanagment.preferences.FileExplorerPreferences;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenImageActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set before each test; the save path preference points here so every output can be listed.
     */
    private File out;
    private OpenImageActivity activity;

    @Before
    public void openImage() throws Exception {
        out = temp.newFolder("out");
        // Stored before the activity is built, so saves are expected in the temporary out folder.
        FileExplorerPreferences.newInstance(app).setSaveFilePath(out.getPath());
        File photo = temp.newFile("photo.png");
        // A blank PNG is enough because the tests check sizes and format bytes, not pixels.
        writePng(photo, 640, 480);
        Image image = new Image("1", Uri.fromFile(photo), false, null, "photo.png", photo.length());
        Intent intent = new Intent(app, OpenImageActivity.class).putExtra(OpenImageActivity.IMAGE_PARAM, image);
        activity = Robolectric.buildActivity(OpenImageActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheImageSize_cropShowsAndSavesTheResult_restoreGoesBackToTheOriginal() throws Exception {
        waitForShown(640, 480);

        activity.findViewById(R.id.crop_image).performClick();
        // The crop button starts UCropActivity for a result; Robolectric only records it, so the
        // test plays the crop screen's part.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The crop screen writes its result to the output it was given.
        writePng(new File(UCrop.getOutput(crop.intent).getPath()), 10, 10);
        // The result intent is given the request's extras, which include the output URI the test
        // has just written to.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtras(crop.intent));
        waitForShown(10, 10);
        // Saving works on the cropped image, under the original's name.
        activity.findViewById(R.id.saveFile).performClick();
        // The saved name keeps the photo stem with a one- to three-digit suffix, and the 10 by 10
        // size shows the cropped image was saved.
        assertImage(waitForFile("photo_\\d{1,3}\\.png"), 10, 10, "\u0089PNG");

        // Restore brings back the 640 by 480 original, and a second save writes that size.
        shadowOf(activity).clickMenuItem(R.id.restore_image);
        waitForShown(640, 480);
        activity.findViewById(R.id.saveFile).performClick();
        assertImage(waitForFile("photo_\\d{1,3}\\.png"), 640, 480, "\u0089PNG");
    }

    @Test
    public void saveConvertAndResizeWriteFilesToTheStoreFolder() throws Exception {
        // With WEBP stored, the plain save keeps the image's name, and its bytes follow that name.
        ImagePreferences.newInstance(app).setSelectedFormat(2);
        activity.findViewById(R.id.saveFile).performClick();
        File saved = waitForFile("photo_\\d{1,3}\\.png");
        assertImage(saved, 640, 480, "\u0089PNG");

        activity.findViewById(R.id.convert_images).performClick();
        AlertDialog convert = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) convert.findViewById(R.id.text_spinner)).setSelection(1);
        convert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertImage(waitForFile("photo_\\d{1,3}\\.jpeg"), 640, 480, "\u00ff\u00d8\u00ff");

        // Two resizes on the same screen, the second at the smallest factor the dialog takes.
        resize("50");
        // A factor of 50 halves 640 by 480 to 320 by 240.
        assertImage(waitForFile("photo_\\d{1,3}\\.png"), 320, 240, "\u0089PNG");
        resize("1");
        // At factor 1, 640 by 480 gives 6.4 by 4.8, and the expected 6 by 5 matches rounding to
        // the nearest pixel.
        assertImage(waitForFile("photo_\\d{1,3}\\.png"), 6, 5, "\u0089PNG");
    }

    private void resize(String scaleFactor) {
        activity.findViewById(R.id.resize_images).performClick();
        idle();
        // Looked up by its fragment tag after idling, because a shown DialogFragment is added on a
        // later looper pass.
        AlertDialog resize = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SetScaleFactorFragment")).getDialog();
        ((EditText) resize.findViewById(R.id.scaleFactor)).setText(scaleFactor);
        // The negative button applies the typed scale.
        resize.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** The size label and the aspect ratio of the picture in the view (Glide scales it to fit). */
    private String shown() {
        Drawable picture = ((ImageView) activity.findViewById(R.id.photo_view)).getDrawable();
        // A missing drawable shows as a dash; otherwise the width over height ratio is formatted
        // to one decimal. For example, 640 by 480 gives 1.3, so a picture of the wrong shape fails
        // even with the right label.
        return ((TextView) activity.findViewById(R.id.file_info)).getText() + ", ratio " + (picture == null ? "-"
                : String.format("%.1f", (float) picture.getIntrinsicWidth() / picture.getIntrinsicHeight()));
    }

    private void waitForShown(int width, int height) throws Exception {
        // Built the same way as shown(); for 10 by 10 it expects the label for 10 and 10 with
        // ratio 1.0.
        String expected = activity.getString(R.string.width_height_label_data, String.valueOf(width),
                String.valueOf(height)) + ", ratio " + String.format("%.1f", (float) width / height);
        waitFor(() -> expected.equals(shown()));
        // waitFor gives up without failing after its tries, so this assert is what fails the test.
        assertEquals(expected, shown());
    }

    private File waitForFile(String regex) throws Exception {
        // A one-element array lets the lambda record the match.
        final File[] found = new File[1];
        waitFor(() -> {
            // Empty files are passed over, and with several matches the last one listed wins.
            for (File file : out.listFiles()) {
                if (file.getName().matches(regex) && file.length() > 0) {
                    found[0] = file;
                }
            }
            return found[0] != null;
        });
        // Fails with the pattern in the message when polling ended without a match.
        assertTrue(regex + " not written", found[0] != null);
        return found[0];
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks first and stops as soon as the condition holds. It runs at most 100 rounds, each
        // sleeping 50 ms so background threads progress and then idling the looper.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Runs the main looper's due work and the next frame (layout, so Glide learns the view size). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void writePng(File file, int width, int height) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** Checks the file's size and first bytes, then deletes it so that the next output stands alone. */
    private static void assertImage(File file, int width, int height, String head) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills in the width and height without allocating the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
        byte[] bytes = new byte[head.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(bytes);
        }
        // ISO-8859-1 maps each byte to the char of the same value, so head compares byte for byte:
        // the PNG signature start or the JPEG start-of-image marker.
        assertEquals(head, new String(bytes, "ISO-8859-1"));
        // Removing the file keeps the next waitForFile with the same pattern from finding this
        // one.
        file.delete();
    }
}
