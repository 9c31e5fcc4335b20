/*
 * Checks the values FileExplorerPreferences reports on a fresh Robolectric application where
 * nothing has been stored yet: paths, on/off switches and the arrange value.
 */
package velvovan.filemanagment.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import velvovan.filemanagment.utils.Utility;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerPreferencesTest {

    @Test
    public void defaultsBeforeAnythingIsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        FileExplorerPreferences preferences = FileExplorerPreferences.newInstance(context);
        // The expected paths are built from the same root the preferences use, so the checks hold
        // whatever that root is on the test device.
        File root = Utility.getPrimaryMemoryRootPath(context);

        // The default store path is the Pictures folder under that root, while the preselected
        // path is the root itself.
        assertEquals(new File(root, Environment.DIRECTORY_PICTURES).getPath(), preferences.getStorePath(context));
        assertEquals(root.getPath(), preferences.getPreselectedPath(context));
        assertTrue(preferences.showFilePickerDialog());
        assertTrue(preferences.useDefaultFilePath());
        assertTrue(preferences.getGridLayout());
        assertTrue(preferences.getSelectFileGridLayout());
        assertFalse(preferences.showHiddenFiles());
        assertFalse(preferences.showAllFilesValue());
        assertFalse(preferences.renderPdfFile());
        assertEquals(0, preferences.getFileArrangeValue());
    }
}
