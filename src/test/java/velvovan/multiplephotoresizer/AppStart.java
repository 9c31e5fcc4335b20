/*
 * Boots the app the way the system would for the images named in the images system property, then
 * follows the first activity's forward to SelectImageActivity. It lets background work settle,
 * prints the listed images and saves a screenshot of that screen. The entry activity and intent
 * are chosen from how many paths were given. Robolectric only records activities that another
 * activity starts, so the second screen is built by hand from the intent the first one started.
 */
package velvovan.multiplephotoresizer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvovan.android.photocrop.models.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import velvovan.multiplephotoresizer.adapters.ImageAdapter;

/**
 * Starts the app in Robolectric as a launcher or share would (README: "Start"): one image as a
 * VIEW intent to OpenActivity, several as SEND_MULTIPLE to ShareActivity, none as a plain launch.
 * Prints what SelectImageActivity lists and writes target/start-screen.png.
 * Not part of the test suite: run it with -Dtest=AppStart -Dimages=a.png,b.jpg
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Granted before any activity is built, so read and write storage permission checks pass
        // from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Uri> images = new ArrayList<>();
        // Blank names, including the one left by an unset property, are skipped. Each path is made
        // absolute so the file URI works from any working directory.
        for (String name : System.getProperty("images", "").split(",")) {
            if (!name.trim().isEmpty()) {
                images.add(Uri.fromFile(new File(name.trim()).getAbsoluteFile()));
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With no image given, this stays a plain MAIN launch of OpenActivity.
        Class<? extends Activity> entry = OpenActivity.class;
        if (images.size() == 1) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(images.get(0), "image/*");
        } else if (images.size() > 1) {
            entry = ShareActivity.class;
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
            // SEND_MULTIPLE carries the URIs as clip data: the first image creates the ClipData
            // and the rest are added as items. For a,b,c the clip holds three items in that order.
            ClipData clipData = ClipData.newRawUri("images", images.get(0));
            for (Uri uri : images.subList(1, images.size())) {
                clipData.addItem(new ClipData.Item(uri));
            }
            intent.setClipData(clipData);
        }
        Activity start = Robolectric.buildActivity(entry, intent).setup().get();
        // This is the intent the entry screen started, which Robolectric recorded but did not
        // launch; it is null if the entry screen started nothing.
        Intent next = shadowOf(start).getNextStartedActivity();
        SelectImageActivity screen = Robolectric.buildActivity(SelectImageActivity.class, next).setup().get();
        // Thirty rounds of idling the main looper with 100 ms sleeps give background loading about
        // three seconds to post its results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        RecyclerView list = screen.findViewById(R.id.selected_images);
        // The images are read from the adapter rather than from row views, so every listed image
        // is printed even if it is not laid out.
        List<Image> shown = ((ImageAdapter) list.getAdapter()).getListOfImages();
        System.out.println("SelectImageActivity lists " + shown.size() + " image(s):");
        for (Image image : shown) {
            System.out.println("  " + image.getFileName() + "  " + image.getCurrentWidth() + " x "
                    + image.getCurrentHeight() + " px  " + image.getOriginalUri());
        }

        View root = screen.getWindow().getDecorView();
        // The decor view's laid-out size, set by the w411dp-h731dp qualifier on the class, fixes
        // the screenshot size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist for the
        // stream to open.
        File screenshot = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot);
    }
}
