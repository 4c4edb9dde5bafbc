package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Access to one table of a database opened through a SQLiteOpenHelper. Rows are addressed by
 * their "_id" column; an extra where clause and its arguments narrow a by-id call further.
 */
public abstract class SqliteTable {

    public final SQLiteOpenHelper helper;
    public final String table;

    public SqliteTable(SQLiteOpenHelper helper, String table) {
        this.helper = helper;
        this.table = table;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return helper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * Returns the new row's id, or -1 when the insert fails.
     */
    public long insertValues(ContentValues values) {
        return helper.getWritableDatabase().insert(table, null, values);
    }

    public int updateRow(long id, ContentValues values, String where, String[] whereArgs) {
        return helper.getWritableDatabase().update(table, values, byId(where), byIdArgs(id, whereArgs));
    }

    public int delete(long id, String where, String[] whereArgs) {
        return helper.getWritableDatabase().delete(table, byId(where), byIdArgs(id, whereArgs));
    }

    /**
     * All rows matching the selection (null: every row), in the given order (null: table order).
     */
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return helper.getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public Cursor queryById(long id, String[] columns, String where, String[] whereArgs, String orderBy) {
        return queryById(String.valueOf(id), columns, where, whereArgs, orderBy);
    }

    public Cursor queryById(String id, String[] columns, String where, String[] whereArgs, String orderBy) {
        return helper.getReadableDatabase().query(table, columns, byId(where), byIdArgs(id, whereArgs), null, null, orderBy);
    }

    private static String byId(String where) {
        return where == null || where.isEmpty() ? "_id = ?" : "_id = ? AND (" + where + ")";
    }

    private static String[] byIdArgs(Object id, String[] whereArgs) {
        int extra = whereArgs == null ? 0 : whereArgs.length;
        String[] args = new String[1 + extra];
        args[0] = String.valueOf(id);
        if (extra > 0) System.arraycopy(whereArgs, 0, args, 1, extra);
        return args;
    }
}
