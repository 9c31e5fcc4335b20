package velvovan.multiplephotoresizer.DatabaseUtil;

import android.database.Cursor;

/**
 * Static utility methods for dealing with {@link Cursor}s.
 */
public final class DataBaseUtils {
    public static final int BOOLEAN_TRUE = 1;

    /**
     * Reads a String out of a field in a Cursor.
     *
     * @param cursor    The cursor to read from
     * @param field     The field to read
     * @return the value, or null if the column is missing or null
     */
    public static String getString(Cursor cursor, String field) {
        return isNotNull(cursor, field) ? cursor.getString(cursor.getColumnIndexOrThrow(field)) : null;
    }

    /**
     * Returns null when the column is absent or SQL NULL, so callers must not unbox the result
     * without checking.
     */
    public static Integer getInt(Cursor cursor, String field) {
        return isNotNull(cursor, field) ? cursor.getInt(cursor.getColumnIndexOrThrow(field)) : null;
    }

    public static boolean isPresent(Cursor cursor, String columnName) {
        return cursor.getColumnIndex(columnName) != -1;
    }

    public static Boolean getBoolean(Cursor cursor, String columnName) {
        // The null check runs first, so getInt is never unboxed from null here; any stored value
        // other than 1 reads as false.
        return isNotNull(cursor, columnName) ? getInt(cursor, columnName) == BOOLEAN_TRUE : null;
    }

    /**
     * Probes the column name twice; a missing column yields false instead of throwing.
     */
    public static boolean isNotNull(Cursor cursor, String columnName) {
        return isPresent(cursor, columnName) && !cursor.isNull(cursor.getColumnIndex(columnName));
    }

    private DataBaseUtils() {
        // No instances.
        throw new AssertionError("No instances.");
    }
}
