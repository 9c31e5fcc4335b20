/*
 * Tests RecentFilesActivity on three images stored through ImageDao before the activity starts,
 * with creation dates that differ from their storing order. The helpers force a measure and layout
 * of the RecyclerView on every call, so view holders exist for the rows being read or clicked.
 * shown() idles first so pending list updates are applied. One test covers ordering, the warning
 * when adding with no selection, and the returned selection. The other covers deleting from a
 * row's popup, the grid switch and clearing everything.
 */
package velvovan.multiplephotoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.multiplephotoresizer.OpenImageActivityTest.idle;
import static velvovan.multiplephotoresizer.OpenImageActivityTest.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvovan.android.photocrop.models.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import velvovan.multiplephotoresizer.DatabaseUtil.ImageDao;

@RunWith(RobolectricTestRunner.class)
public class RecentFilesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ImageDao imageDao;
    private RecentFilesActivity activity;

    @Before
    public void storeRecentImages() throws Exception {
        imageDao = new ImageDao(app);
        // Stored as old, new, middle but dated 1000, 3000 and 2000 ms, so a newest-first list
        // reads new, middle, old.
        imageDao.createImageList(Arrays.asList(recent("old.png", 1000), recent("new.png", 3000),
                recent("middle.png", 2000)));
        activity = Robolectric.buildActivity(RecentFilesActivity.class).setup().get();
        // Loading is asynchronous, so setup waits until the adapter holds all three.
        waitFor(() -> list().getAdapter().getItemCount() == 3);
    }

    @Test
    public void listsNewestFirst_addWarnsWithoutSelectionAndReturnsTheSelectedImages() {
        assertEquals(Arrays.asList("new.png", "middle.png", "old.png"), shown());
        assertEquals(View.GONE, activity.findViewById(R.id.no_files_container).getVisibility());

        // With nothing selected, add shows a warning dialog and the activity stays open.
        shadowOf(activity).clickMenuItem(R.id.action_add_image);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.select_files_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());

        // Row 2 is tapped twice, which toggles it back off and leaves only row 0, new.png,
        // selected.
        row(0).performClick();
        row(2).performClick();
        row(2).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.check_circle).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_add_image);

        assertTrue(activity.isFinishing());
        // The activity finishes with result code 123 and puts the chosen images in a bundle under
        // BUNDLE_NAME.
        assertEquals(123, shadowOf(activity).getResultCode());
        List<Image> returned = shadowOf(activity).getResultIntent()
                .getBundleExtra(RecentFilesActivity.BUNDLE_NAME).getParcelableArrayList(RecentFilesActivity.RESULT);
        assertEquals(1, returned.size());
        assertEquals("new.png", returned.get(0).getFileName());
    }

    @Test
    public void deletesOne_switchesToGrid_clearAllEmptiesTheStoreAndShowsTheEmptyView() throws Exception {
        row(1).findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly to delete row 1, middle.png, from both the list and
        // the store.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        assertEquals(Arrays.asList("new.png", "old.png"), shown());
        assertEquals(2, imageDao.getImages().blockingFirst().size());

        shadowOf(activity).clickMenuItem(R.id.show_grid_layout);
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        // Grid rows have no file_name view, so findViewById returns null.
        assertEquals(null, row(0).findViewById(R.id.file_name));

        shadowOf(activity).clickMenuItem(R.id.clear_cache);
        // Clearing finishes asynchronously; the empty view turning visible marks it done.
        waitFor(() -> activity.findViewById(R.id.no_files_container).getVisibility() == View.VISIBLE);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_files_container).getVisibility());
        assertTrue(imageDao.getImages().blockingFirst().isEmpty());
    }

    private static Image recent(String name, long createdAt) {
        return new Image(null, Uri.parse("file:///sdcard/" + name), false, new Date(createdAt), name, 0);
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.shared_files);
        // Exact 1000 by 4000 specs give the list room to bind all rows at once.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> shown() {
        // Idles so pending adapter changes reach the views before the names are read.
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }
}
