/*
 * Drives FileExplorerActivity under Robolectric through browsing, sorting, selection, resizing,
 * conversion to images or one PDF, the snackbar action and renaming in the OpenImage viewer.
 * Fixtures, preferences and helpers come from FileExplorerTestBase; the assertions show a root
 * folder named photos holding Trips (with inner.png), a.png, b.png, doc.pdf and notes.txt.
 * Main-looper work is run with idle(), while background file writes are awaited with waitFor
 * polling a condition. Results are read back both from disk and from the names the list shows.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import velvovan.filemanagment.adapters.FileAdapter;

import com.velvovan.android.photocrop.preferences.ImagePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest extends FileExplorerTestBase {

    @Test
    public void opensTheFolderOfTheViewFolderButton() {
        // Opens the root folder directly, named photos in the action bar.
        open(root);

        // Folders first, then names; notes.txt is not an image or PDF, so it is not listed.
        assertEquals(Arrays.asList("Trips", "a.png", "b.png", "doc.pdf"), shown());
        assertEquals("photos", activity.getSupportActionBar().getTitle());
        assertEquals(root.getAbsolutePath(), activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void opensThePreselectedPathWithoutAFolder() {
        preferences.setPreselectedFilePath(new File(root, "Trips").getAbsolutePath());

        // With no folder given, the screen opens at the preselected path stored in the
        // preferences.
        open(null);

        assertEquals(Collections.singletonList("inner.png"), shown());
        assertEquals("Trips", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void browsesIntoAFolderAndBackWithUpAndBack() {
        open(root);

        row("Trips").performClick();
        idle();
        assertEquals(Collections.singletonList("inner.png"), shown());
        assertEquals("Trips", activity.getSupportActionBar().getTitle());

        // The home item steps up from Trips to its parent and restores the full four-entry list.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals("photos", activity.getSupportActionBar().getTitle());
        assertEquals(4, shown().size());

        // Back at the top folder finishes the activity instead of stepping up further.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuSwitchesGridAndListSortsAndSelectsAll() {
        open(root);

        shadowOf(activity).clickMenuItem(R.id.show_grid_layout);
        // The item leaves a linear layout and stores false for the grid setting in the
        // preferences.
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        assertFalse(preferences.getGridLayout());

        shadowOf(activity).clickMenuItem(R.id.sort_files);
        idle();
        AlertDialog sortDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) sortDialog.findViewById(R.id.by_name_desc)).setChecked(true);
        sortDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Sorting by name descending reverses the whole order, folder included, so Trips moves
        // from first to last.
        assertEquals(Arrays.asList("doc.pdf", "b.png", "a.png", "Trips"), shown());

        // Select all shows the edit menu and marks every listed row as selected.
        shadowOf(activity).clickMenuItem(R.id.select_all_files);
        assertEquals(View.VISIBLE, fragment().getView().findViewById(R.id.file_edit_menu).getVisibility());
        for (String name : shown()) {
            assertEquals(View.VISIBLE, row(name).findViewById(R.id.file_selected).getVisibility());
        }
    }

    @Test
    public void resizesSelectedImagesAndListsTheResult() throws Exception {
        // The save path is the shown folder, so the resized file lands beside the originals and
        // can appear in the list.
        preferences.setSaveFilePath(root.getAbsolutePath());
        open(root);
        select("a.png");

        fragment().getView().findViewById(R.id.resize_action).performClick();
        idle();
        AlertDialog scaleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) scaleDialog.findViewById(R.id.scaleFactor)).setText("50");
        scaleDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Root holds five entries before; six on disk means the output is written, and five shown
        // means the list was refreshed while notes.txt stays hidden.
        waitFor(() -> root.list().length == 6 && shown().size() == 5);

        // a.png does not start with a_, so only the output matches; 50 percent of 40x20 gives
        // 20x10.
        File resized = onlyNewFile(root, "a_");
        BitmapFactory.Options size = bounds(resized);
        assertEquals(20, size.outWidth);
        assertEquals(10, size.outHeight);
        // refreshFolderData put the new file in the list and dropped the selection.
        assertTrue(shown().contains(resized.getName()));
        assertEquals(0, ((FileAdapter) list().getAdapter()).getSelectedItemCount());
    }

    @Test
    public void convertsSelectedImagesToTheChosenFormat() throws Exception {
        // JPEG is item 1 of the format spinner.
        File out = temp.newFolder("out");
        preferences.setSaveFilePath(out.getAbsolutePath());
        open(root);
        select("a.png", "b.png");

        fragment().getView().findViewById(R.id.convert_action).performClick();
        idle();
        Dialog convertDialog = ShadowDialog.getLatestDialog();
        ((Spinner) convertDialog.findViewById(R.id.text_spinner)).setSelection(1);
        convertDialog.findViewById(R.id.convert_button).performClick();
        waitFor(() -> out.list().length == 2);

        for (File file : out.listFiles()) {
            assertTrue(file.getName(), file.getName().endsWith(".jpeg"));
            byte[] head = new byte[3];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(head);
            }
            // Every output must start with the JPEG start bytes, not just carry the .jpeg
            // extension.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head);
            // Conversion keeps each source's width, one of 40 or 30, rather than scaling.
            assertTrue(Arrays.asList(40, 30).contains(bounds(file).outWidth));
        }
    }

    @Test
    public void convertsToOnePdfAndOpensItsFolder() throws Exception {
        File out = temp.newFolder("out");
        preferences.setSaveFilePath(out.getAbsolutePath());
        // Format 3 is set in ImagePreferences before the screen opens, so the convert dialog
        // starts on it; the .pdf check below shows it yields one PDF.
        ImagePreferences.newInstance(RuntimeEnvironment.getApplication()).setSelectedFormat(3);
        open(root);
        select("a.png", "b.png");

        convertAndWaitForTheResult();

        // Two selected images give one file in out, the PDF.
        assertTrue(out.list()[0].endsWith(".pdf"));
        // The success dialog's "view folder" button goes through showPath.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("out", activity.getSupportActionBar().getTitle());
        // After showPath the list shows only the PDF, the sole entry in out.
        assertEquals(Collections.singletonList(out.list()[0]), shown());
    }

    @Test
    public void aPdfThatCannotBeSavedShowsOnlyTheError() throws Exception {
        // the store folder's parent is gone, so the PDF cannot be written
        preferences.setSaveFilePath(new File(temp.getRoot(), "gone/out").getAbsolutePath());
        // Format 3 again, so the failing write is the PDF one.
        ImagePreferences.newInstance(RuntimeEnvironment.getApplication()).setSelectedFormat(3);
        open(root);
        select("a.png");

        convertAndWaitForTheResult();

        // Collects the message of every AlertDialog shown with non-empty text, so a success dialog
        // shown next to the error would also be caught.
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog instanceof AlertDialog && message != null && message.length() > 0) {
                messages.add(message.getText().toString());
            }
        }
        assertEquals(Collections.singletonList("The images could not be converted"), messages);
    }

    @Test
    public void snackBarActionOpensTheStorePath() throws Exception {
        File out = temp.newFolder("out");
        preferences.setSaveFilePath(out.getAbsolutePath());
        open(root);

        // The snackbar's action leads to the store path, so the title becomes the out folder's
        // name.
        activity.showSnackBar("saved");
        idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();

        assertEquals("out", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void renameInTheViewerRefreshesTheList() {
        open(root);
        row("a.png").performClick();
        // Opening an image row starts OpenImage for a result, passing the file name as the
        // FILE_TITLE extra.
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OpenImage.class.getName(), viewer.getComponent().getClassName());
        assertEquals("a.png", viewer.getStringExtra(OpenedPathFragment.FILE_TITLE));

        // OpenImage renamed the file and answers REFRESH_FILES.
        new File(root, "a.png").renameTo(new File(root, "sea.png"));
        // Delivering REFRESH_FILES makes the activity reload the folder, so the renamed file
        // appears.
        shadowOf(activity).receiveResult(viewer, OpenedPathFragment.REFRESH_FILES, null);
        idle();

        // Name order puts sea.png after doc.pdf, with the folder still first.
        assertEquals(Arrays.asList("Trips", "b.png", "doc.pdf", "sea.png"), shown());
    }

    @Test
    public void renameInTheViewerToANameWithoutExtensionWarnsOfTheTakenName() {
        open(root);
        row("a.png").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The recorded intent builds the real viewer, so its rename dialog can be driven.
        OpenImage viewer = Robolectric.buildActivity(OpenImage.class, intent).setup().get();
        long sizeOfB = new File(root, "b.png").length();

        // "b" keeps the extension .png, so the viewer warns of b.png; the user keeps it.
        viewer.findViewById(R.id.rename_file).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.file_name)).setText("b");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // keepTakenFile answers the warning for b.png by keeping it; the checks below show neither
        // file was replaced.
        keepTakenFile("b.png");

        assertTrue(new File(root, "a.png").exists());
        assertEquals(sizeOfB, new File(root, "b.png").length());
        // The viewer stays on a.png, so its next action is not done to b.png.
        assertEquals(Uri.fromFile(new File(root, "a.png")), viewer.getIntent().getData());
    }

    /**
     * Presses convert on the format already chosen, then polls until an AlertDialog other than the
     * convert dialog is the latest, which is the success or error dialog.
     */
    private void convertAndWaitForTheResult() throws Exception {
        fragment().getView().findViewById(R.id.convert_action).performClick();
        idle();
        Dialog convertDialog = ShadowDialog.getLatestDialog();
        convertDialog.findViewById(R.id.convert_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != convertDialog
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /**
     * Returns the first name with the prefix in listing order without checking that it is the only
     * one; fails with the folder's listing when none match.
     */
    static File onlyNewFile(File folder, String prefix) {
        for (File file : folder.listFiles()) {
            if (file.getName().startsWith(prefix)) {
                return file;
            }
        }
        throw new AssertionError("no " + prefix + " file in " + Arrays.toString(folder.list()));
    }

    /**
     * Reads only the image header into outWidth and outHeight, which stay -1 if the file cannot be
     * decoded.
     */
    static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }
}
