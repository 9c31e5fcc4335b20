/*
 * Checks how the purchase flag in PurchasePreferences gates the maximum-size fields of the resize
 * dialog on the main screen, under Robolectric. Each test builds SelectImageActivity from an
 * ACTION_VIEW intent on a freshly written PNG, opens the dialog with the resize button and
 * inspects its views. The last test follows the dialog's purchase button into PurchaseActivity and
 * presses buy.
 */
package com.velvovan.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvovan.android.purchase.preferences.PurchasePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import velvovan.multiplephotoresizer.R;
import velvovan.multiplephotoresizer.SelectImageActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /** Opens the resize dialog of the main screen on one image and returns it. */
    private Dialog openScaleDialog(SelectImageActivity activity) {
        // The click leaves work on the main looper; idling it lets the dialog show before
        // getLatestDialog reads it.
        activity.findViewById(R.id.resize_images).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private SelectImageActivity mainScreenWithOneImage() throws Exception {
        // A 40x30 PNG in the app cache folder is passed as the intent data, so the screen starts
        // with one image to resize.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(image));
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked.
        return Robolectric.buildActivity(SelectImageActivity.class, intent).setup().get();
    }

    @Test
    public void scaleDialogKeepsMaximumSizeLockedUntilPurchased() throws Exception {
        Dialog dialog = openScaleDialog(mainScreenWithOneImage());

        assertFalse(dialog.findViewById(R.id.width_info).isEnabled());
        assertFalse(dialog.findViewById(R.id.height_info).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.locked_feature_label).getVisibility());
    }

    @Test
    public void scaleDialogUnlocksMaximumSizeOncePurchased() throws Exception {
        // Stored before the screen is built, so the purchased state is already in place when the
        // dialog opens.
        PurchasePreferences.newInstance(RuntimeEnvironment.getApplication()).setGoldApp(true);

        Dialog dialog = openScaleDialog(mainScreenWithOneImage());

        assertTrue(dialog.findViewById(R.id.width_info).isEnabled());
        assertTrue(dialog.findViewById(R.id.height_info).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.locked_feature_label).getVisibility());
    }

    @Test
    public void buyFromScaleDialogIsAnsweredUnpaid() throws Exception {
        SelectImageActivity mainScreen = mainScreenWithOneImage();
        openScaleDialog(mainScreen).findViewById(R.id.purchase_button).performClick();
        // The purchase button only starts PurchaseActivity; the recorded intent is then reused to
        // build that activity for real.
        Intent started = shadowOf(mainScreen).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());

        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
        purchase.findViewById(R.id.buy_button).performClick();

        // The buy press is expected to end with the purchase_not_made text and to leave the stored
        // flag false.
        assertEquals(purchase.getString(R.string.purchase_not_made),
                ((TextView) purchase.findViewById(R.id.purchase_state)).getText().toString());
        assertFalse(PurchasePreferences.newInstance(purchase).getGoldApp());
    }
}
