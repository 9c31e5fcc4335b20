/*
 * Exercises ImageDao against the Robolectric application. Storing a list replaces whatever was
 * stored before, and reading back keeps the given order. Images without a creation date get the
 * current time, and deleting by id removes just that row.
 */
package velvovan.multiplephotoresizer.DatabaseUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.velvovan.android.photocrop.models.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageDaoTest {

    @Test
    public void storingReplacesTheListKeepsItsOrderAndStampsMissingDates() {
        ImageDao imageDao = new ImageDao(RuntimeEnvironment.getApplication());
        // Stored first so the test can show it is replaced: the later list of three has no
        // gone.png.
        imageDao.createImageList(Arrays.asList(image("gone.png", new Date(5))));
        // Taken before storing, so a stamped date at or after this time must have been set by the
        // store.
        long before = System.currentTimeMillis();
        imageDao.createImageList(Arrays.asList(image("b.png", new Date(2000)), image("a.png", null),
                image("c.png", new Date(1000))));

        List<Image> stored = imageDao.getImages().blockingFirst();
        assertEquals(3, stored.size());
        assertEquals(Uri.parse("file:///sdcard/b.png"), stored.get(0).getOriginalUri());
        assertEquals("b.png", stored.get(0).getFileName());
        assertEquals(new Date(2000), stored.get(0).getCreatedAt());
        assertEquals("a.png", stored.get(1).getFileName());
        assertTrue(stored.get(1).getCreatedAt().getTime() >= before);
        assertEquals("c.png", stored.get(2).getFileName());
        // A scale factor of 100 is expected even though image() passes none.
        assertEquals(100f, stored.get(2).getScaleFactor(), 0);

        assertNotNull(stored.get(1).getId());
        imageDao.deleteImage(stored.get(1).getId());
        List<Image> left = imageDao.getImages().blockingFirst();
        assertEquals(Arrays.asList("b.png", "c.png"), Arrays.asList(left.get(0).getFileName(), left.get(1).getFileName()));
    }

    private static Image image(String name, Date createdAt) {
        // The id is left null, and the test then expects the stored row to carry one that
        // deleteImage accepts.
        return new Image(null, Uri.parse("file:///sdcard/" + name), false, createdAt, name, 0);
    }
}
