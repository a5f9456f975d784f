/*
 * Defines the SQLite table foto, with one row per format and image path holding a copy count, a
 * position, and a width and height that default to zero. addColumn adds one more INTEGER column to
 * the existing table, defaulting to 0, and uses the given text as the column name in the ALTER
 * TABLE statement.
 */
package com.elneren.cart2;

import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

public class PhotoTable extends BaseTable{
    public PhotoTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "foto";
    }

    /**
     * add a column to an existing table
     * @param column to add
     */
    public void addColumn(String column){
        database.execSQL("ALTER TABLE "+ getTableName() +" ADD "+ column +" INTEGER DEFAULT 0 ");
    }

    public void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS "+getTableName()+" (" +
                "formato INTEGER," +
                "path TEXT, " +
                "numCopias INTEGER, " +
                "position INTEGER, " +
                "width INTEGER DEFAULT 0," +
                "height INTEGER DEFAULT 0, " +
                "PRIMARY KEY (formato, path) " +
                ")");
    }
}
