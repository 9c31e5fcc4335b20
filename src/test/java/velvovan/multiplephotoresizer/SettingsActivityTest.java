/*
 * Checks that SettingsActivity shows the stored path and the popup-picker box as set, saves a
 * folder chosen in the picker dialog and a toggled box, and finishes with SETTINGS_SAVED. A second
 * settings screen, where only the box is toggled, must keep the saved folder.
 */
package velvovan.multiplephotoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void folderFromThePickerAndTheCheckBoxesAreSavedAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        // Only read permission is granted; listing folders in the picker needs nothing more.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File exports = new File(Utility.getPrimaryMemoryRootPath(app), "Exports");
        exports.mkdirs();
        FileExplorerPreferences preferences = FileExplorerPreferences.newInstance(app);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView pathInfo = activity.findViewById(R.id.path_info);
        CheckBox popupPicker = activity.findViewById(R.id.show_popup_file_picker);
        assertEquals(preferences.getStorePath(app), pathInfo.getText().toString());
        // The popup picker box starts checked on a fresh install.
        assertTrue(popupPicker.isChecked());

        activity.findViewById(R.id.path_chooser).performClick();
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        RecyclerView folders = picker.findViewById(R.id.fileList);
        // A 1000x4000 layout brings the root folder's rows into existence; the loop clicks
        // "Exports" if it is there, and otherwise the later path check fails.
        folders.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        folders.layout(0, 0, 1000, 4000);
        for (int i = 0; i < folders.getChildCount(); i++) {
            View row = folders.getChildAt(i);
            if (((TextView) row.findViewById(R.id.fname)).getText().toString().equals("Exports")) {
                row.performClick();
            }
        }
        picker.findViewById(R.id.select).performClick();
        // Select closes the dialog and writes the chosen path into path_info.
        assertFalse(picker.isShowing());
        assertEquals(exports.getAbsolutePath(), pathInfo.getText().toString());

        // Unchecks the box, so saving must store the popup picker as off.
        popupPicker.performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.SETTINGS_SAVED, shadowOf(activity).getResultCode());
        assertEquals(exports.getAbsolutePath(), preferences.getStorePath(app));
        assertFalse(preferences.showFilePickerDialog());
        // Choosing a folder is expected to also set useDefaultFilePath.
        assertTrue(preferences.useDefaultFilePath());

        // A second save that only toggles a check box keeps the folder.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.show_popup_file_picker)).performClick();
        // The new screen starts with the box unchecked, as saved, so the earlier click turned it
        // back on.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The folder from the first save survives a save that did not touch it.
        assertEquals(exports.getAbsolutePath(), preferences.getStorePath(app));
        assertTrue(preferences.showFilePickerDialog());
    }
}
