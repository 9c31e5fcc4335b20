/*
 * Stores and reads the recent-images table through a SqlBrite wrapper around MySQLiteHelper, with
 * queries scheduled on the RxJava io scheduler. createImageList replaces the stored images with a
 * new list. getImages returns an Observable that re-runs its query and maps the rows through
 * RecentImagesMap when the table is written through this wrapper. saveOrUpdate uses count to
 * choose between insert and update. Writes here go through the same BriteDatabase, which is what
 * lets getImages observers see those changes.
 */
package velvovan.multiplephotoresizer.DatabaseUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velvovan.android.photocrop.models.Image;
import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

public class ImageDao {
    private BriteDatabase briteDatabase;

    public ImageDao(Context ctx) {
        MySQLiteHelper helper = new MySQLiteHelper(ctx);

        SqlBrite.Builder briteBuilder = new SqlBrite.Builder();
        SqlBrite sqlBrite = briteBuilder.build();

        briteDatabase = sqlBrite.wrapDatabaseHelper(helper, Schedulers.io());
    }

    /**
     * Deletes every row first, so each call replaces what was stored rather than adding to it; an
     * empty list leaves the table empty. created_at is written as epoch milliseconds, using the
     * current time when the image has none. A null original URI throws NullPointerException.
     * Returns the same list it was given.
     */
    public List<Image> createImageList(final List<Image> listOfImages) {
        deleteImages();

        for (Image image : listOfImages) {
            ContentValues values = new ContentValues();
            values.put("image_uri", image.getOriginalUri().toString());
            values.put("file_name", image.getFileName());

            if (image.getCreatedAt() != null) {
                values.put("created_at", image.getCreatedAt().getTime());
            } else {
                Date date = new Date();
                values.put("created_at", date.getTime());
            }
            briteDatabase.insert(MySQLiteHelper.TABLE_RECENT_IMAGES, values);
        }

        return listOfImages;
    }

    public void deleteImage(String id) {
        briteDatabase.delete(MySQLiteHelper.TABLE_RECENT_IMAGES,
                MySQLiteHelper.IMAGE_ID + "=?", id);
    }

    /**
     * A null where clause removes every row of the table.
     */
    public void deleteImages() {
        briteDatabase.delete(MySQLiteHelper.TABLE_RECENT_IMAGES,
                null);
    }

    public Observable<List<Image>> getImages() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String table = MySQLiteHelper.TABLE_RECENT_IMAGES;

        qb.setTables(table);
        // Selects Image.COLUMNS from the table with no filter or ordering; createQuery registers
        // the table name, so the query re-emits after writes to that table.
        String query = qb.buildQuery(Image.COLUMNS, null, null, null, null, null);

        return briteDatabase.createQuery(table, query).map(RecentImagesMap.MAP);
    }

    /**
     * Upsert keyed by whereClause: zero matches inserts contentValues, one match updates that row,
     * and more than one throws IllegalStateException without writing. Both write paths return 1,
     * whatever insert or update report.
     */
    public int saveOrUpdate(String table, ContentValues contentValues, String whereClause, String... args) {
        int numRows = count(table, whereClause, args);

        if (numRows == 0) {
            // No rows match the query, make an insertion.
            briteDatabase.insert(table, contentValues);
            return 1;
        } else if (numRows == 1) {
            // One row matched the query, make an update.
            briteDatabase.update(table, contentValues, whereClause, args);
            return 1;
        } else {
            throw new IllegalStateException("Expected no more than 1 row but got " + numRows);
        }
    }

    public int count(String table, String whereClause, String... args) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(table);
        qb.appendWhere(whereClause);

        // The where clause comes from appendWhere, so args must line up with the placeholders in
        // whereClause.
        String sql = qb.buildQuery(new String[]{"count(*)"}, null, null, null, null, null);

        Cursor cursor = null;
        try {
            cursor = briteDatabase.query(sql, args);

            // A cursor with no row is read as a count of 0.
            if (!cursor.moveToNext()) {
                return 0;
            }

            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
