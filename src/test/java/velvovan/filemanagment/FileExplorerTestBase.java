/*
 * Before each test, builds a fresh folder tree in a temporary directory, writing real PNG images
 * and two empty files, and grants storage read permission. Subclasses then drive
 * FileExplorerActivity under Robolectric through the helpers here. A test calls open first,
 * because it sets the shared activity field. fragment, list, shown, row, select and
 * clickMoreOperation all read through that field. The main looper is idled after each simulated
 * user step so that posted UI work runs, and waitFor polls for results that arrive later. filesIn
 * reads the disk directly, so tests can compare what is stored with what the list shows.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.adapters.FileAdapter;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Folder tree and screen helpers shared by the file explorer tests:
 * photos/{Trips/inner.png, a.png 40x20, b.png 30x30, doc.pdf, notes.txt}.
 */
abstract class FileExplorerTestBase {

    /**
     * A new root is created for each test and deleted afterwards, so renames, moves and deletes
     * never carry over into the next test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File root;
    /**
     * Built on the same application the activity uses. Tests change values here before calling
     * open, so the values are in place when the screen starts.
     */
    FileExplorerPreferences preferences;
    FileExplorerActivity activity;

    @Before
    public void makeTree() throws IOException {
        // Granted before open builds any activity, so the explorer starts with read access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        preferences = FileExplorerPreferences.newInstance(RuntimeEnvironment.getApplication());
        // The root is named photos; OpenedPathFragmentTest expects this name as the action bar
        // title.
        root = temp.newFolder("photos");
        // Trips must exist before inner.png is written into it, because FileOutputStream does not
        // create parent folders.
        new File(root, "Trips").mkdir();
        writePng(new File(root, "Trips/inner.png"), 10, 10);
        writePng(new File(root, "a.png"), 40, 20);
        writePng(new File(root, "b.png"), 30, 30);
        // Both files stay zero bytes long; only their names and extensions matter to the tests.
        new File(root, "doc.pdf").createNewFile();
        new File(root, "notes.txt").createNewFile();
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG, so decoding the file gives back
     * exactly width by height. For example, a.png decodes as 40x20.
     */
    static void writePng(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A null folder sends an intent with no data. setup drives the activity through create, start
     * and resume, and idle then runs whatever those steps posted.
     */
    void open(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class);
        if (folder != null) {
            intent.setData(Uri.fromFile(folder));
        }
        activity = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        idle();
    }

    /** The rename warning names the taken file; the user keeps that file. */
    static void keepTakenFile(String takenName) {
        // Assumes the rename warning is the most recent dialog, so it must be called straight
        // after the rename that triggers it.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.the_name_already_exist, takenName),
                ((TextView) warning.findViewById(R.id.file_rename_label)).getText().toString());
        ((RadioButton) warning.findViewById(R.id.radio_keep_file)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on io and Glide threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Makes at most 200 tries, 50 ms apart, for about 10 seconds in total. The condition is
        // checked before the first sleep. When time runs out the method returns quietly, and the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    OpenedPathFragment fragment() {
        // Returns whichever fragment currently sits in the container. After navigation, this may
        // differ from the first one.
        return (OpenedPathFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    RecyclerView list() {
        RecyclerView list = fragment().getView().findViewById(R.id.folders_list);
        // Robolectric does not lay views out by itself. Measuring and placing the list at
        // 1000x4000 px makes RecyclerView bind holders for the rows that fit. Rows below 4000 px
        // would have no holder and would fail in callers.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The names the list shows, in order. */
    List<String> shown() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A position with no bound holder gives null here and throws, so all rows must fit in
            // the laid-out area.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) row.findViewById(R.id.fname)).getText().toString());
        }
        return names;
    }

    View row(String name) {
        RecyclerView list = list();
        // Matches on the adapter's items rather than on the shown text, so index i is also the
        // adapter position of that row's holder.
        List<FileListItem> items = ((FileAdapter) list.getAdapter()).getListItem();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getFilename().equals(name)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    void select(String... names) {
        for (String name : names) {
            // Each name gets one long press. The tests show that a long press on an already
            // selected row clears it again.
            row(name).performLongClick();
        }
    }

    /** Opens the edit bar's "more" popup and clicks the item with that id. */
    void clickMoreOperation(int itemId) {
        // The popup opens in its own window, outside the activity's view tree, so it is searched
        // among every view the shadow window manager has added.
        fragment().getView().findViewById(R.id.more_operations).performClick();
        idle();
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View view : windowManager.getViews()) {
            ListView menuList = findListView(view);
            if (menuList != null) {
                ListAdapter adapter = menuList.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Adapter items are cast to MenuItem. The first ListView found in each window
                    // must therefore be the popup's menu list.
                    if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                        // A null view with id equal to the position is enough for the list's item
                        // click listener to identify the entry.
                        menuList.performItemClick(null, i, i);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("popup item not shown");
    }

    /**
     * Searches depth first in child order and returns the first ListView it meets, or null when
     * the subtree has none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> filesIn(File folder) {
        // File.list gives no guaranteed order, so names are sorted for stable comparison. String
        // order is case sensitive: "Trips" sorts before "a.png". A missing folder gives null from
        // list and throws here.
        List<String> names = new ArrayList<>(Arrays.asList(folder.list()));
        Collections.sort(names);
        return names;
    }
}
