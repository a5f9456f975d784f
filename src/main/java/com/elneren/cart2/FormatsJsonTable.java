/*
 * Defines the SQLite table formatos_json, which keeps one JSON text per product and format. Its
 * key includes deleteAfterLoad, so during a reload an old copy marked 1 and a new copy at 0 can
 * exist side by side.
 */
package com.elneren.cart2;

import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

public class FormatsJsonTable extends BaseTable {

    public FormatsJsonTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "formatos_json";
    }

    public void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (Producto INTEGER, " +
                "Formato INTEGER, " +
                "JSON TEXT, " +
                "deleteAfterLoad INTEGER DEFAULT 0, " +
                "PRIMARY KEY (Producto, Formato, deleteAfterLoad) " +
                ")");
    }

}
