package com.elneren.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of every table of the app's database: a thin wrapper over SQLite that hands rows back as text.
 */
public abstract class BaseTable {
    protected SQLiteDatabase database;

    public BaseTable(SQLiteDatabase database) {
        this.database = database;
    }

    public abstract String getTableName();

    public abstract void createTable();

    /**
     * Rows in the order of the columns asked for, SQL NULL as null; null when no row matches.
     */
    public String[][] query(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = database.query(getTableName(), columns, selection, selectionArgs, null, null,
                (orderBy == null || orderBy.length() == 0) ? null : orderBy);
        try {
            if (cursor.getCount() == 0) return null;
            String[][] rows = new String[cursor.getCount()][cursor.getColumnCount()];
            int row = 0;
            while (cursor.moveToNext()) {
                for (int col = 0; col < cursor.getColumnCount(); col++)
                    rows[row][col] = cursor.isNull(col) ? null : cursor.getString(col);
                row++;
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    /** The new row id, or -1 when the row could not be inserted. */
    public long insert(ContentValues values) {
        return database.insert(getTableName(), null, values);
    }

    public void insertAll(ContentValues[] values) {
        database.beginTransaction();
        try {
            for (ContentValues value : values) insert(value);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** The number of rows changed; throws when a constraint fails. */
    public int update(ContentValues values, String where, String[] whereArgs) {
        return database.update(getTableName(), values, where, whereArgs);
    }

    public int delete(String where, String[] whereArgs) {
        return database.delete(getTableName(), where, whereArgs);
    }

    public void clearTable() {
        delete(null, null);
    }
}
