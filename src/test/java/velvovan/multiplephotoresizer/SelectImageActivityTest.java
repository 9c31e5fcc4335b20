/*
 * Drives SelectImageActivity end to end under Robolectric. Each test writes small bitmaps to the
 * storage root and opens the screen through the entry activity that forwards to it. It then clicks
 * views and menus, hands back activity results, and checks the rows the list shows, the files in a
 * temporary output folder, dialog messages and recorded analytics events. setUp grants storage
 * permissions, points saving at the temporary "out" folder, turns the popup picker off and clears
 * the shared event list, so each test starts from that state. Work off the main thread is awaited
 * with waitFor, which sleeps and drains the main looper in turns. Rows are read only after layOut
 * has forced a fixed measure and layout.
 */
package velvovan.multiplephotoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;
import velvovan.multiplephotoresizer.adapters.ImageAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.velvovan.android.photocrop.UCrop;
import com.velvovan.android.photocrop.UCropActivity;
import com.velvovan.android.photocrop.dialogs.MultiplePhotoScaleForm;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.purchase.PurchaseActivity;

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
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {

    /**
     * Gives each test a fresh folder that is deleted afterwards; it is used as the output folder,
     * so outputs() sees only the files this test wrote.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File photos;
    private File out;
    private FileExplorerPreferences explorerPreferences;
    /**
     * Kept so a test can deliver a new intent to the running screen or recreate it; after
     * recreate, activity must be fetched from it again.
     */
    private ActivityController<SelectImageActivity> controller;
    private SelectImageActivity activity;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file picker dialog opens at the storage root, so the photos live there.
        photos = Utility.getPrimaryMemoryRootPath(app);
        // Makes sure the root exists before png() writes into it; mkdirs just returns false when
        // it already does.
        photos.mkdirs();
        out = temp.newFolder("out");
        explorerPreferences = FileExplorerPreferences.newInstance(app);
        // Every save lands in out, which is what outputs() lists and what the crop test compares
        // the crop target's parent folder against.
        explorerPreferences.setSaveFilePath(out.getPath());
        // With this off, the add button launches the system ACTION_OPEN_DOCUMENT picker; the one
        // test that wants the in-app dialog turns it on before opening the screen.
        explorerPreferences.setShowPopupFilePicker(false);
        // getInstance hands out one shared instance whose list outlives a test, so clearing it
        // limits events() to this test's clicks.
        FirebaseAnalytics.getInstance(app).events.clear();
    }

    // ---- jobs ----

    @Test
    public void viewIntentFromOpenActivityShowsTheImageAndStoresItAsRecent() throws Exception {
        Uri a = png("a.png", 40, 20);

        // Opens with a VIEW intent for a, passed through OpenActivity and forwarded to the main
        // screen.
        openFromOpenActivity(a);

        assertEquals(Arrays.asList("a.png"), shownNames());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        // blockingFirst waits for the first list the recent-images stream emits; a is expected at
        // index 0.
        List<Image> recent = activity.getImageDao().getImages().blockingFirst();
        assertEquals(a, recent.get(0).getOriginalUri());
    }

    @Test
    public void sharedImagesArriveOnStartAndInTheRunningScreen() throws Exception {
        Uri a = png("a.png", 40, 20);
        Uri b = png("b.png", 30, 30);
        Uri c = png("c.png", 10, 10);

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        send.setClipData(ClipData.newRawUri("", a));
        // ShareActivity forwards the single-item ACTION_SEND, and setup() runs the whole start-up
        // lifecycle, so a must be listed on start.
        controller = Robolectric.buildActivity(SelectImageActivity.class, forwarded(ShareActivity.class, send)).setup();
        activity = controller.get();
        assertEquals(Arrays.asList("a.png"), shownNames());

        ClipData clip = ClipData.newRawUri("", b);
        clip.addItem(new ClipData.Item(c));
        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        sendMultiple.setClipData(clip);
        // newIntent hands ACTION_SEND_MULTIPLE to the running screen; b and c must be added after
        // a, giving three rows and three stored images.
        controller.newIntent(forwarded(ShareActivity.class, sendMultiple));

        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), shownNames());
        assertEquals(3, activity.getImageDao().getImages().blockingFirst().size());
    }

    @Test
    public void addUsesTheSystemPickerAndTheEmptyViewAsksForOnePhoto() throws Exception {
        Uri a = png("a.png", 40, 20);
        Uri b = png("b.png", 30, 30);
        Uri c = png("c.png", 10, 10);
        // A null image opens with ACTION_MAIN, so the list starts empty and the empty view is
        // showing.
        openFromOpenActivity(null);

        activity.findViewById(R.id.empty_view).performClick();
        ShadowActivity.IntentForResult single = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AbstractActivity.ADD_PHOTO_CURRENT_ROW, single.requestCode);
        // This request's result carries one Uri in the data field, not in ClipData.
        shadowOf(activity).receiveResult(single.intent, Activity.RESULT_OK, new Intent().setData(a));
        assertEquals(Arrays.asList("a.png"), shownNames());

        activity.findViewById(R.id.add_images).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The add button uses RESULT_CODE, unlike the empty view's ADD_PHOTO_CURRENT_ROW, and its
        // result carries two Uris in ClipData.
        assertEquals(AbstractActivity.RESULT_CODE, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        ClipData clip = ClipData.newRawUri("", b);
        clip.addItem(new ClipData.Item(c));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), shownNames());
        // events() pairs each event name with its BUTTON_PRESSED value.
        assertTrue(events().contains(Pair.create(AbstractActivity.FILE_SELECT_BUTTONS, "system_file_picker")));
    }

    @Test
    public void addUsesTheFilePickerDialogWhenThePopupPickerSettingIsOn() throws Exception {
        png("a.png", 40, 20);
        png("b.png", 30, 30);
        explorerPreferences.setShowPopupFilePicker(true);
        openFromOpenActivity(null);

        activity.findViewById(R.id.add_images).performClick();
        // Lets the dialog show before it is fetched as the latest one.
        idle();
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's rows only exist after layout; clickFileRow then matches them by file name.
        RecyclerView files = layOut(picker.findViewById(R.id.fileList));
        clickFileRow(files, "a.png");
        clickFileRow(files, "b.png");
        picker.findViewById(R.id.select).performClick();

        assertEquals(Arrays.asList("a.png", "b.png"), shownNames());
        // No activity was started, so the system picker was never used.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recentFilesMenuBringsBackTheChosenImages() throws Exception {
        Uri a = png("a.png", 40, 20);
        openFromOpenActivity(a);
        // Removing a empties the list, while the recent-images store still holds it.
        clickMore(0, R.id.delete_action);
        assertEquals(new ArrayList<String>(), shownNames());

        shadowOf(activity).clickMenuItem(R.id.recent_files);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not start the requested activity, so it is built here from the very
        // intent the screen asked for.
        RecentFilesActivity recent = Robolectric.buildActivity(RecentFilesActivity.class, request.intent).setup().get();
        RecyclerView recentList = recent.findViewById(R.id.shared_files);
        // The recent list is filled off the main thread, so its single row is awaited.
        waitFor(() -> recentList.getAdapter().getItemCount() == 1);
        layOut(recentList).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(recent).clickMenuItem(R.id.action_add_image);
        // Hands the recent screen's result code and intent back to the main screen as if it had
        // returned.
        shadowOf(activity).receiveResult(request.intent, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());

        assertEquals(Arrays.asList("a.png"), shownNames());
    }

    @Test
    public void rowClickOpensTheImageAndTheMoreMenuRemovesIt() throws Exception {
        Uri a = png("a.png", 40, 20);
        Uri b = png("b.png", 30, 30);
        openFromOpenActivity(a);
        // Adds b straight to the list, making it row 1 after a.
        activity.addImages(Arrays.asList(b));

        // The card of row 1 must open b in OpenImageActivity, passed as the IMAGE_PARAM extra.
        row(1).findViewById(R.id.card_view).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(b, ((Image) open.getParcelableExtra(OpenImageActivity.IMAGE_PARAM)).getOriginalUri());

        clickMore(0, R.id.delete_action);
        assertEquals(Arrays.asList("b.png"), shownNames());
        assertTrue(events().contains(Pair.create(AbstractActivity.MORE_MENU_BUTTONS, "remove")));
    }

    @Test
    public void dragMovesARowAndSwipeRemovesOne() throws Exception {
        openFromOpenActivity(png("a.png", 40, 20));
        activity.addImages(Arrays.asList(png("b.png", 30, 30), png("c.png", 10, 10)));
        // Fixes the list at 480x2000 so that row positions are known for the touch coordinates
        // below.
        RecyclerView list = layOut(activity.findViewById(R.id.selected_images));

        // Long press on the first row, then drag it below the second one.
        View first = row(0);
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Holds the press 100 ms past the long-press timeout, so the gesture becomes a drag
        // instead of a swipe or a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 0.12 of a row height end 1.2 rows lower; with 100 px rows the finger
            // ends 120 px down, inside the second row. Laying out after each move lets the swapped
            // rows take their new places.
            touch(list, MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 1.2f * i / 10);
            layOut(list);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.2f);
        // Gives the drop animation a second to finish before the order is read.
        idleFor(1000);
        assertEquals(Arrays.asList("b.png", "a.png", "c.png"), shownNames());

        // Swipe the last row to the right.
        View last = row(2);
        y = last.getTop() + last.getHeight() / 2f;
        // No long-press wait here, so the horizontal move is read as a swipe.
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        for (int i = 1; i <= 10; i++) {
            // Each step moves 8% of the width; at 480 px that is 38.4 px, or 384 px after ten
            // steps, with the finger lifted at 10 + 384 = 394.
            touch(list, MotionEvent.ACTION_MOVE, 10 + list.getWidth() * 0.08f * i, y);
        }
        touch(list, MotionEvent.ACTION_UP, 10 + list.getWidth() * 0.8f, y);
        idleFor(1000);
        // The swiped row, c, is removed and the dragged order stays.
        assertEquals(Arrays.asList("b.png", "a.png"), shownNames());
    }

    @Test
    public void resizeAllWritesScaledCopiesToTheOutputFolderAndMarksTheRows() throws Exception {
        openFromOpenActivity(png("a.png", 200, 100));
        // A 200x100 PNG and a 60x60 JPEG, so the test checks both the scale and that each keeps
        // its own format.
        activity.addImages(Arrays.asList(png("b.jpg", 60, 60)));

        activity.findViewById(R.id.resize_images).performClick();
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.scaleFactor)).setText("50");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The resize runs off the main thread; the success dialog's message marks that it is done.
        waitFor(() -> message().equals(app.getString(R.string.operation_was_successful)));

        // At 50%, 200x100 becomes 100x50 and 60x60 becomes 30x30; outputs() lists them sorted by
        // name.
        assertEquals(Arrays.asList("100x50 png", "30x30 jpeg"), outputs());
        for (Image image : adapter().getListOfImages()) {
            assertTrue(image.mImageWasSaved);
        }
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.image_was_saved).getVisibility());
        assertTrue(events().contains(Pair.create(AbstractActivity.MAIN_SCREEN_BUTTONS, "resize_images")));
    }

    @Test
    public void resizeFormOpenedWithAScaleUsesTheShownScaleWhenConfirmedUnedited() throws Exception {
        openFromOpenActivity(png("a.png", 200, 100));

        // The form is opened directly with a scale of 25, which it shows as "25.0"; confirming it
        // unedited must scale 200x100 to 50x25.
        MultiplePhotoScaleForm.onNewIntent(adapter().getListOfImages(), 25, 0, 0)
                .show(activity.getSupportFragmentManager(), MultiplePhotoScaleForm.TAG);
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("25.0", ((EditText) form.findViewById(R.id.scaleFactor)).getText().toString());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> message().equals(app.getString(R.string.operation_was_successful)));

        assertEquals(Arrays.asList("50x25 png"), outputs());
    }

    @Test
    public void convertAllWritesEachImageInTheChosenFormat() throws Exception {
        openFromOpenActivity(png("a.png", 40, 20));
        activity.addImages(Arrays.asList(png("b.png", 30, 30)));

        Dialog form = openConvertForm();
        ((Spinner) form.findViewById(R.id.text_spinner)).setSelection(1);
        form.findViewById(R.id.convert_button).performClick();
        waitFor(() -> message().equals(app.getString(R.string.operation_was_successful)));

        assertEquals(Arrays.asList("40x20 jpeg", "30x30 jpeg"), outputs());
    }

    @Test
    public void convertAllToPdfMakesOnePdfWithAPagePerImage() throws Exception {
        openFromOpenActivity(png("a.png", 40, 20));
        activity.addImages(Arrays.asList(png("b.png", 30, 30)));

        Dialog form = openConvertForm();
        ((Spinner) form.findViewById(R.id.text_spinner)).setSelection(3);
        form.findViewById(R.id.convert_button).performClick();
        waitFor(() -> message().equals(app.getString(R.string.operation_was_successful)));

        File[] files = out.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".pdf"));
        // try-with-resources closes the loaded document even when the assertion fails.
        try (PDDocument document = PDDocument.load(files[0])) {
            assertEquals(2, document.getNumberOfPages());
        }
    }

    @Test
    public void convertOneFromTheMoreMenuCompressesItAsJpeg() throws Exception {
        openFromOpenActivity(png("a.png", 40, 20));

        clickMore(0, R.id.convert_action);
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.jpeg_quality)).setText("50");
        form.findViewById(R.id.compress_button).performClick();
        waitFor(() -> message().equals(app.getString(R.string.operation_was_successful)));

        assertEquals(Arrays.asList("40x20 jpeg"), outputs());
    }

    @Test
    public void cropOneFromTheMoreMenuWritesIntoTheOutputFolderAndSaysSo() throws Exception {
        Uri a = png("a.png", 40, 20);
        openFromOpenActivity(a);

        clickMore(0, R.id.crop_image);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop target taken from the request must sit in the output folder, named after the
        // source with an "a_" prefix and a .png ending.
        File output = new File(UCrop.getOutput(crop.intent).getPath());
        assertEquals(out, output.getParentFile());
        assertTrue(output.getName().startsWith("a_") && output.getName().endsWith(".png"));

        // putExtras copies all of the request's extras into the result, so the result carries the
        // same data the crop screen was given.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtras(crop.intent));
        idle();
        assertEquals(app.getString(R.string.file_was_cropped), message());
    }

    @Test
    public void menuSwitchesGridAndListAndOpensSettingsAndPurchase() throws Exception {
        openFromOpenActivity(png("a.png", 40, 20));
        RecyclerView list = activity.findViewById(R.id.selected_images);

        shadowOf(activity).clickMenuItem(R.id.show_grid_layout);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // The grid row view is checked for its image_selected view after the switch.
        assertNotNull(layOut(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_selected));
        shadowOf(activity).clickMenuItem(R.id.show_grid_layout);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_purchase);
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AbstractActivity.APP_PURCHASE, purchase.requestCode);
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
    }

    @Test
    public void theListSurvivesARotation() throws Exception {
        openFromOpenActivity(png("a.png", 40, 20));
        activity.addImages(Arrays.asList(png("b.png", 30, 30)));

        // recreate destroys and rebuilds the screen as a rotation would; the old activity
        // reference is stale afterwards.
        controller.recreate();
        activity = controller.get();

        assertEquals(Arrays.asList("a.png", "b.png"), shownNames());
    }

    // ---- harmless mistakes and rules ----

    @Test
    public void resizeAndConvertWithNoImagesSayWhatIsMissing() throws Exception {
        openFromOpenActivity(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());

        // Both buttons, pressed with an empty list, must show no_images_to_process; each dialog is
        // dismissed so that message() reads the next one.
        for (int button : new int[]{R.id.resize_images, R.id.convert_images}) {
            activity.findViewById(button).performClick();
            idle();
            assertEquals(app.getString(R.string.no_images_to_process), message());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // No fragment remains, so neither button opened its form.
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anImagePickedAgainIsNotListedTwice() throws Exception {
        Uri a = png("a.png", 40, 20);
        openFromOpenActivity(a);

        activity.findViewById(R.id.add_images).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Picking a again must not add a second row or a second stored image.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(a));

        assertEquals(Arrays.asList("a.png"), shownNames());
        assertEquals(1, activity.getImageDao().getImages().blockingFirst().size());
    }

    @Test
    public void withoutTheStoragePermissionTheExplanationShowsOnStart() throws Exception {
        // Only write is denied; the read permission granted in setUp stays.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openFromOpenActivity(null);

        assertEquals(app.getString(R.string.storage_permission), message());
    }

    // ---- helpers ----

    /** An image file in the photos folder: JPEG for a .jpg name, else PNG. */
    private Uri png(String name, int width, int height) throws IOException {
        File file = new File(photos, name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG ignores the quality argument of 100; JPEG uses it.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(name.endsWith(".jpg")
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, stream);
        }
        return Uri.fromFile(file);
    }

    /** The intent that the entry activity, given the incoming intent, forwards to the main screen. */
    private Intent forwarded(Class<? extends Activity> entry, Intent incoming) {
        // setup() runs the entry activity's lifecycle; the assertion fails the test if it forwards
        // anywhere other than the main screen.
        Activity started = Robolectric.buildActivity(entry, incoming).setup().get();
        Intent next = shadowOf(started).getNextStartedActivity();
        assertEquals(SelectImageActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void openFromOpenActivity(Uri image) {
        Intent launch = image == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(image, "image/png");
        controller = Robolectric.buildActivity(SelectImageActivity.class, forwarded(OpenActivity.class, launch)).setup();
        activity = controller.get();
        // Runs work posted during start-up so that rows and dialogs are in place before the test
        // reads them.
        idle();
    }

    private ImageAdapter adapter() {
        return (ImageAdapter) ((RecyclerView) activity.findViewById(R.id.selected_images)).getAdapter();
    }

    /** The file names on the rows the list shows, in order. */
    private List<String> shownNames() {
        RecyclerView list = layOut(activity.findViewById(R.id.selected_images));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that was not laid out, so a
        // missing row fails here with a NullPointerException.
        return layOut(activity.findViewById(R.id.selected_images)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView layOut(RecyclerView list) {
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private void clickMore(int position, int action) {
        row(position).findViewById(R.id.moreButton).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The popup's listener is called directly with the item found by id; an id the menu lacks
        // yields a null item.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(action));
        idle();
    }

    private static void clickFileRow(RecyclerView files, String name) {
        for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
            View row = files.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.fname)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        // Reached when no row has the name, failing the test.
        throw new AssertionError(name + " is not in the picker");
    }

    private Dialog openConvertForm() {
        activity.findViewById(R.id.convert_images).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, or "" when it has none. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Gives "" when there is no dialog, when it has no message view, or when it was dismissed,
        // so waitFor keeps polling until a shown dialog carries the text.
        return message == null || !dialog.isShowing() ? "" : message.getText().toString();
    }

    /** "WxH format" of each file in the output folder, sorted by name. */
    private List<String> outputs() throws IOException {
        File[] files = out.listFiles();
        // File sorts by pathname, and all entries share one folder, so this orders them by name.
        Arrays.sort(files);
        List<String> result = new ArrayList<>();
        for (File file : files) {
            // inJustDecodeBounds makes decodeFile fill in only outWidth and outHeight, without
            // decoding the pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            byte[] head = new byte[2];
            try (FileInputStream stream = new FileInputStream(file)) {
                stream.read(head);
            }
            // Tells the format from the file's first two bytes: FF D8 opens a JPEG, and 0x89
            // followed by 'P' opens a PNG.
            String format = head[0] == (byte) 0xFF && head[1] == (byte) 0xD8 ? "jpeg"
                    : head[0] == (byte) 0x89 && head[1] == 'P' ? "png" : "other";
            // The extension must match the detected format, with .jpg or .jpeg accepted for JPEG.
            assertTrue(file.getName(), file.getName().matches(".*\\." + (format.equals("jpeg") ? "jpe?g" : format)));
            result.add(options.outWidth + "x" + options.outHeight + " " + format);
        }
        return result;
    }

    private List<Pair<String, String>> events() {
        List<Pair<String, String>> events = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(app).events) {
            // getString gives null when an event has no BUTTON_PRESSED parameter.
            events.add(Pair.create(event.first, event.second.getString(AbstractActivity.BUTTON_PRESSED)));
        }
        return events;
    }

    /**
     * Shared by successive touch calls: set on ACTION_DOWN, it gives each later MOVE and UP the
     * same gesture start time.
     */
    private static long downTime;

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Advances the clock 20 ms per event, so ten moves take 200 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for work done on io and Glide threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 tries of 50 ms, about ten seconds, before the final check fails with "timed
        // out".
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", condition.call());
    }
}
