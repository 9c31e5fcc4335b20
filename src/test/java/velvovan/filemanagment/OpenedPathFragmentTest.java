/*
 * Tests the file list shown by OpenedPathFragment, started through FileExplorerActivity on the
 * base class tree. The tests cover opening files, selection, rename, delete, move, selection info,
 * sharing, sorting and folders that cannot be read. Each test sets any preferences it needs, calls
 * open, then acts through long presses, taps and the edit bar's "more" popup. It compares filesIn,
 * the sorted names on disk, with shown, the list order. With default settings notes.txt is on disk
 * but not listed; only the first test turns on showing all files.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The list's own jobs, run through FileExplorerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenedPathFragmentTest extends FileExplorerTestBase {

    @Test
    public void opensPdfInTheViewerAndOtherFilesInAShareChooser() {
        // Needed so that notes.txt gets a row of its own.
        preferences.setShowAllFilesValue(true);
        open(root);

        row("doc.pdf").performClick();
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenPdf.class.getName(), pdf.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(root, "doc.pdf")), pdf.getParcelableExtra(OpenPdf.DOCUMENT_URL));

        row("notes.txt").performClick();
        // A file that is not a PDF opens a chooser, with the ACTION_SEND intent carried inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(root, "notes.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void longPressSelectsAndTapsThenToggleInsteadOfOpening() {
        open(root);
        View editMenu = fragment().getView().findViewById(R.id.file_edit_menu);

        select("a.png");
        assertEquals(View.VISIBLE, editMenu.getVisibility());
        // While a selection exists, a tap toggles the row instead of opening the file, so no
        // activity is started.
        row("b.png").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, row("b.png").findViewById(R.id.file_selected).getVisibility());

        // Tapping b.png again clears it, and a second long press clears a.png. With nothing
        // selected, the edit bar hides.
        row("b.png").performClick();
        select("a.png");
        assertEquals(View.GONE, editMenu.getVisibility());
    }

    @Test
    public void renamesOneFileKeepingItsExtension() {
        open(root);
        select("a.png");

        clickMoreOperation(R.id.rename_action);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("a.png", ((EditText) dialog.findViewById(R.id.file_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.file_name)).setText("sunset");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The disk still has notes.txt, while the list leaves it out.
        assertEquals(Arrays.asList("Trips", "b.png", "doc.pdf", "notes.txt", "sunset.png"), filesIn(root));
        assertEquals(Arrays.asList("Trips", "b.png", "doc.pdf", "sunset.png"), shown());

        // A folder has no extension to keep.
        select("Trips");
        // Trips becomes Holidays with nothing appended.
        rename("Holidays");
        assertEquals(Arrays.asList("Holidays", "b.png", "doc.pdf", "notes.txt", "sunset.png"), filesIn(root));
    }

    @Test
    public void renamesSeveralFilesWithNumbers() {
        open(root);
        select("a.png", "b.png");

        // Two files share the base name "trip.png" and come out as trip_1.png and trip_2.png.
        rename("trip.png");

        assertEquals(Arrays.asList("Trips", "doc.pdf", "notes.txt", "trip_1.png", "trip_2.png"), filesIn(root));
    }

    @Test
    public void renameToAnExistingNameAsksBeforeReplacing() {
        open(root);
        // The lengths are recorded so that afterwards b.png's length shows whose content it holds.
        long sizeOfA = new File(root, "a.png").length();
        long sizeOfB = new File(root, "b.png").length();

        // "b" keeps the extension .png, so it clashes with b.png too.
        select("a.png");
        rename("b");
        keepTakenFile("b.png");
        assertTrue(new File(root, "a.png").exists());
        assertEquals(sizeOfB, new File(root, "b.png").length());

        select("a.png");
        // The full name "b.png" clashes directly. Choosing the rename option replaces b.png with
        // a's content.
        rename("b.png");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) warning.findViewById(R.id.radio_rename_file)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(root, "a.png").exists());
        assertEquals(sizeOfA, new File(root, "b.png").length());
        // a.png leaves the list and only one b.png row remains.
        assertEquals(Arrays.asList("Trips", "b.png", "doc.pdf"), shown());
    }

    @Test
    public void deletesSelectedFilesAndFolders() {
        open(root);
        // A folder that still holds a file is deleted together with a plain file.
        select("Trips", "a.png");

        clickMoreOperation(R.id.delete_action);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("b.png", "doc.pdf", "notes.txt"), filesIn(root));
        assertEquals(Arrays.asList("b.png", "doc.pdf"), shown());
    }

    @Test
    public void movesSelectedFilesToTheFolderPicked() throws IOException {
        // The picker opens at the storage saved as default, as the memory card choice saves it.
        File trips = new File(root, "Trips");
        // Both preferences are set before open, so the move picker starts at Trips.
        preferences.setUseDefaultFilePath(true);
        preferences.setPreselectedFilePath(trips.getAbsolutePath());
        // Trips already holds a b.png, which the move keeps.
        writePng(new File(trips, "b.png"), 5, 5);
        long sizeOfTripsB = new File(trips, "b.png").length();
        open(root);
        select("a.png", "b.png");

        clickMoreOperation(R.id.move_action);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's path label confirms it opened at the saved folder.
        assertEquals(trips.getAbsolutePath(), ((TextView) picker.findViewById(R.id.dir_path)).getText().toString());
        picker.findViewById(R.id.select).performClick();
        idle();

        // a.png moved in and inner.png stayed. b.png still has Trips' original length, so the root
        // copy was not moved over it.
        assertEquals(Arrays.asList("a.png", "b.png", "inner.png"), filesIn(trips));
        assertEquals(sizeOfTripsB, new File(trips, "b.png").length());
        // b.png stays listed in the root because its move was skipped.
        assertEquals(Arrays.asList("Trips", "b.png", "doc.pdf"), shown());
    }

    @Test
    public void moreInfoShowsCountAndTypesOfTheSelection() {
        open(root);
        select("a.png", "b.png", "doc.pdf");

        clickMoreOperation(R.id.more_info);
        Dialog info = ShadowDialog.getLatestDialog();

        // Three items are counted, and each extension is listed once: png and pdf.
        assertEquals(activity.getString(R.string.files_selected_label, 3),
                ((TextView) info.findViewById(R.id.number_of_files)).getText().toString());
        assertEquals(activity.getString(R.string.file_type_label, "png, pdf"),
                ((TextView) info.findViewById(R.id.file_type)).getText().toString());
    }

    @Test
    public void sharesEveryListedFile() {
        open(root);
        select("a.png");

        clickMoreOperation(R.id.share_functionality);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Four URIs are shared although one row is selected, matching the four listed rows: Trips,
        // a.png, b.png and doc.pdf.
        assertEquals(4, shared.size());
        assertTrue(shared.contains(Uri.fromFile(new File(root, "doc.pdf"))));
    }

    @Test
    public void sortsInTheSixOrdersOfTheSortDialog() throws IOException {
        // a: oldest, largest; B: middle; c: newest, middle size. Name order is case sensitive.
        File folder = temp.newFolder("sorting");
        // Sizes are 30, 10 and 20 bytes, and times are 1,000,000, 2,000,000 and 3,000,000 ms since
        // the epoch, for a, B and c in that order.
        writeFile(new File(folder, "a.pdf"), 30, 1000000);
        writeFile(new File(folder, "B.pdf"), 10, 2000000);
        writeFile(new File(folder, "c.pdf"), 20, 3000000);
        open(folder);
        // There are seven choices, one per entry expected below, ending with default_value.
        int[] radios = {R.id.by_date_asc, R.id.by_date_desc, R.id.by_name_asc, R.id.by_name_desc,
                R.id.by_size_asc, R.id.by_size_desc, R.id.default_value};
        List<List<String>> orders = new ArrayList<>();

        for (int radio : radios) {
            // The sort dialog is opened anew from the options menu for each choice.
            shadowOf(activity).clickMenuItem(R.id.sort_files);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((RadioButton) dialog.findViewById(radio)).setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            orders.add(shown());
        }

        // Name ascending puts B first because 'B' sorts before 'a' in a case-sensitive comparison.
        // Size ascending runs B (10), c (20), a (30).
        assertEquals(Arrays.asList(
                Arrays.asList("a.pdf", "B.pdf", "c.pdf"),
                Arrays.asList("c.pdf", "B.pdf", "a.pdf"),
                Arrays.asList("B.pdf", "a.pdf", "c.pdf"),
                Arrays.asList("c.pdf", "a.pdf", "B.pdf"),
                Arrays.asList("B.pdf", "c.pdf", "a.pdf"),
                Arrays.asList("a.pdf", "c.pdf", "B.pdf"),
                Arrays.asList("a.pdf", "B.pdf", "c.pdf")), orders);
    }

    @Test
    public void aFolderThatCannotBeReadIsNotOpened() {
        // A folder that does not exist lists no rows and shows the empty view.
        open(new File(root, "missing"));
        assertEquals(Collections.emptyList(), shown());
        assertEquals(View.VISIBLE, fragment().getView().findViewById(R.id.empty_file_list).getVisibility());

        open(root);
        // Deleting the contents and then Trips after the list was built leaves a row pointing at a
        // folder that no longer exists.
        new File(root, "Trips/inner.png").delete();
        new File(root, "Trips").delete();
        row("Trips").performClick();
        idle();

        assertEquals(activity.getString(R.string.directory_cannot_be_accessed), ShadowToast.getTextOfLatestToast());
        // The title is still photos and the back stack still holds one entry.
        assertEquals("photos", activity.getSupportActionBar().getTitle());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private void rename(String name) {
        clickMoreOperation(R.id.rename_action);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Writes size zero bytes, then sets the modification time in milliseconds. Setting the time
     * after the stream closes keeps the write from replacing it.
     */
    private static void writeFile(File file, int size, long time) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(time);
    }
}
