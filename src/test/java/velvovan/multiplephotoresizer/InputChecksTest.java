/*
 * Opens each number-entry dialog in a bare Host activity, types values into its fields and checks
 * the error each field shows. It then presses the dialog's submit button and checks what reached
 * Host through its listener callbacks, or which toast appeared. Every test follows the same order:
 * show a form, which idles the looper and keeps its AlertDialog, then assertError on fields, then
 * submit. Rejected input leaves Host.selected null, and accepted input records the values the form
 * passed on.
 */
package velvovan.multiplephotoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.velvovan.android.photocrop.dialogs.MultiplePhotoConvertForm;
import com.velvovan.android.photocrop.dialogs.MultiplePhotoScaleForm;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.preferences.ImagePreferences;
import com.velvovan.android.purchase.preferences.PurchasePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvovan.multiplephotoresizer.dialogs.PhotoConvertForm;
import velvovan.multiplephotoresizer.fragments.SetScaleFactorFragment;

/** The number checks of the resize and convert dialogs; Host records what reaches the screen. */
@RunWith(RobolectricTestRunner.class)
public class InputChecksTest {

    public static class Host extends AppCompatActivity implements SetScaleFactorFragment.OnScaleFactorSelectedListener,
            PhotoConvertForm.OnConvertSelectedListener, MultiplePhotoConvertForm.OnMultipleConvertSelected,
            MultiplePhotoScaleForm.OnScaleSelected {
        /**
         * Null until a listener call arrives; each callback overwrites it with the arguments worth
         * checking, so only the last call counts.
         */
        List<Object> selected;

        @Override
        public void onSelectPressed(Uri uri, float scaleFactor, boolean save) {
            // Only the scale is kept; the uri and the save flag are not checked.
            selected = Arrays.<Object>asList(scaleFactor);
        }

        @Override
        public void onFileConvertTypeSelected(Image image, boolean compress, int qualityFactor) {
            selected = Arrays.<Object>asList(image.getFileName(), compress, qualityFactor);
        }

        @Override
        public void onConvertTypeSelected(List<Image> selectedImages, boolean skip, int quality) {
            selected = Arrays.<Object>asList(selectedImages.size(), quality);
        }

        @Override
        public void onScaleSelected(List<Image> selectedImages, float imageFactor, int maxWidth, int maxHeight, boolean save) {
            selected = Arrays.<Object>asList(selectedImages.size(), imageFactor, maxWidth, maxHeight);
        }
    }

    private Host host;
    private AlertDialog dialog;

    @Before
    public void openHost() {
        // A new Host is built for each test, so selected starts null and no dialog carries over.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void resizeTakesAScaleFrom1To100() {
        // Opened with no uri and a starting scale of 100.
        show(SetScaleFactorFragment.onNewIntent(null, 100));

        assertError(R.id.scaleFactor, "101", R.string.scale_factor_error);
        // An empty field and a lone dot are not numbers, so they get invalid_data rather than the
        // range message.
        assertError(R.id.scaleFactor, "", R.string.invalid_data);
        assertError(R.id.scaleFactor, ".", R.string.invalid_data);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button is the one that reports the scale; with the field still invalid, it
        // only toasts that nothing was saved.
        assertEquals(host.getString(R.string.scaled_image_was_not_saved), ShadowToast.getTextOfLatestToast());
        assertNull(host.selected);

        show(SetScaleFactorFragment.onNewIntent(null, 100));
        // A decimal inside 1 to 100 is accepted, and 12.5 reaches Host unrounded.
        assertError(R.id.scaleFactor, "12.5", 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.<Object>asList(12.5f), host.selected);

        // Unedited, the scale the dialog was opened with is the one reported.
        show(SetScaleFactorFragment.onNewIntent(null, 50));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.<Object>asList(50f), host.selected);
    }

    @Test
    public void convertingOneImageTakesAQualityFrom1To100() {
        Image image = new Image(null, Uri.parse("file:///sdcard/a.png"), false, null, "a.png", 0);
        show(PhotoConvertForm.onNewIntent(image));

        // Both 0 and an empty field show the same quality message.
        assertError(R.id.jpeg_quality, "0", R.string.compress_qulity_factor);
        assertError(R.id.jpeg_quality, "", R.string.compress_qulity_factor);
        // The form's own compress button, not an AlertDialog button, submits here.
        dialog.findViewById(R.id.compress_button).performClick();
        assertEquals(host.getString(R.string.invalid_data_selected), ShadowToast.getTextOfLatestToast());
        assertNull(host.selected);

        // Picking the 75 preset fills in a valid quality, so the next compress goes through with
        // compress true and quality 75.
        dialog.findViewById(R.id.preselected_75).performClick();
        dialog.findViewById(R.id.compress_button).performClick();
        assertEquals(Arrays.<Object>asList("a.png", true, 75), host.selected);
        // The choice is also written to ImagePreferences as a quality of 75 and a selected format
        // of 1.
        ImagePreferences preferences = ImagePreferences.newInstance(host);
        assertEquals(75, preferences.getJpegCompressionFactor());
        assertEquals(1, preferences.getSelectedFormat());
    }

    @Test
    public void convertingAllImagesTakesAQualityFrom1To100() {
        MultiplePhotoConvertForm form = new MultiplePhotoConvertForm();
        Bundle args = new Bundle();
        // Two blank images go in as the argument list, and the callback reports their count, 2.
        args.putParcelableArrayList(MultiplePhotoConvertForm.SELECTED_CONVERTED_IMAGES, new ArrayList<>(
                Arrays.asList(new Image(), new Image())));
        form.setArguments(args);
        show(form);

        assertError(R.id.jpeg_quality, "101", R.string.compress_qulity_factor);
        dialog.findViewById(R.id.compress_button).performClick();
        assertNull(host.selected);
        // Typing a valid value clears the error, so the same button now reports 2 images at
        // quality 40.
        assertError(R.id.jpeg_quality, "40", 0);
        dialog.findViewById(R.id.compress_button).performClick();
        assertEquals(Arrays.<Object>asList(2, 40), host.selected);
    }

    @Test
    public void resizingAllImagesTakesAScaleAndBoundedMaximumSizes() {
        // Stored before show, so the form opens with the app already marked as gold.
        PurchasePreferences.newInstance(host).setGoldApp(true);
        ArrayList<Image> images = new ArrayList<>(Arrays.asList(new Image()));
        show(MultiplePhotoScaleForm.onNewIntent(images, 100, 0, 0));

        assertError(R.id.scaleFactor, "0", R.string.scale_factor_error);
        assertError(R.id.width_info, "1000001", R.string.max_width_error);
        // A nine-digit width gets invalid_data rather than the max width message that 1000001
        // gets.
        assertError(R.id.width_info, "123456789", R.string.invalid_data);
        click(DialogInterface.BUTTON_POSITIVE);
        // In this form the positive button submits; with invalid fields it toasts
        // invalid_data_scale and reports nothing.
        assertEquals(host.getString(R.string.invalid_data_scale), ShadowToast.getTextOfLatestToast());
        assertNull(host.selected);

        show(MultiplePhotoScaleForm.onNewIntent(images, 100, 0, 0));
        assertError(R.id.scaleFactor, "50", 0);
        assertError(R.id.width_info, "300", 0);
        // An empty height raises no error and arrives as 0, next to scale 50 and width 300.
        assertError(R.id.height_info, "", 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.<Object>asList(1, 50f, 300, 0), host.selected);
    }

    /**
     * Shows the form through Host's fragment manager and idles the main looper so the dialog
     * exists before getDialog is read; the other helpers use the dialog field set here.
     */
    private void show(DialogFragment fragment) {
        fragment.show(host.getSupportFragmentManager(), "form");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) fragment.getDialog();
    }

    /**
     * Sets the field's text; error id 0 means no error is expected, and any other id is resolved
     * to its string and compared with the field's error text.
     */
    private void assertError(int field, String text, int error) {
        EditText input = dialog.findViewById(field);
        input.setText(text);
        assertEquals(error == 0 ? null : host.getString(error),
                input.getError() == null ? null : input.getError().toString());
    }

    /**
     * Idles after the click so toasts and callbacks posted to the main looper have run before the
     * assertions.
     */
    private void click(int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
