/*
 * Converts each SqlBrite query emission into a new list of Image objects, one per cursor row.
 * ImageDao.getImages applies it through the shared MAP instance, which holds no state. Only
 * columns that are present and non-null are copied onto an image. Every image gets
 * Image.DEFAULT_SCALE_FACTOR.
 */
package velvovan.multiplephotoresizer.DatabaseUtil;

import android.database.Cursor;

import com.velvovan.android.photocrop.models.Image;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentImagesMap implements Function<SqlBrite.Query, List<Image>> {
    public static final RecentImagesMap MAP = new RecentImagesMap();

    @Override
    public List<Image> apply(SqlBrite.Query query) throws Exception {
        // The cursor is closed in the finally block, whether the loop finishes or a setter throws.
        Cursor cursor = query.run();
        try {
            List<Image> result = new ArrayList<>();

            while (cursor.moveToNext()) {
                Image image = new Image();

                if (DataBaseUtils.isNotNull(cursor, MySQLiteHelper.IMAGE_ID)) {
                    image.setId(DataBaseUtils.getString(cursor, MySQLiteHelper.IMAGE_ID));
                }
                if (DataBaseUtils.isNotNull(cursor, "image_uri")) {
                    image.setOriginalUri(DataBaseUtils.getString(cursor, "image_uri"));
                }
                if (DataBaseUtils.isNotNull(cursor, "file_name")) {
                    image.fileName = DataBaseUtils.getString(cursor, "file_name");
                }
                if (DataBaseUtils.isNotNull(cursor, "created_at")) {
                    // created_at is read as text and parsed as epoch milliseconds, the form
                    // ImageDao writes; for example "1500" becomes a Date 1500 ms after the epoch.
                    // Text that is not a whole number, such as SQLite's CURRENT_TIMESTAMP default,
                    // falls back to the current time.
                    String date = DataBaseUtils.getString(cursor, "created_at");
                    Date createdAt;
                    try {
                        long longDate = Long.parseLong(date);
                        createdAt = new Date(longDate);
                    } catch (Exception e) {
                        createdAt = new Date();
                    }
                    image.setCreatedAt(createdAt);
                }

                image.setScaleFactor(Image.DEFAULT_SCALE_FACTOR);
                result.add(image);
            }

            return result;
        } finally {
            cursor.close();
        }
    }

    protected RecentImagesMap() {
    }
}
