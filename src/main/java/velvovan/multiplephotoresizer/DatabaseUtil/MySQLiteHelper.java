/*
 * Opens the image_resize.db SQLite file and defines its single recent_images table with an
 * autoincrement _id, image URI, file name and creation time. onCreate runs the creation statement
 * on a new database, and onUpgrade drops the table and rebuilds it, so a version change discards
 * the stored rows. created_at falls back to SQLite's CURRENT_TIMESTAMP text only when a row gives
 * no value; ImageDao writes epoch milliseconds instead.
 */
package velvovan.multiplephotoresizer.DatabaseUtil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
    public static final String TABLE_RECENT_IMAGES = "recent_images";

    public static final String IMAGE_ID = "_id";

    private static final String DATABASE_NAME = "image_resize.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * deletes every recent image.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_RECENT_IMAGES + "(" + IMAGE_ID
            + " integer primary key autoincrement, "
            + "image_uri" + " text,"
            + "file_name" + " text,"
            + "created_at" + " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP"
            + ");";

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT_IMAGES);
        onCreate(db);
    }
}
