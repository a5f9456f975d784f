/*
 * Defines the SQLite table formatos_precio, which holds a normal price, an offer price and its
 * expiry text for each product, format and copy count. As in the other format tables,
 * deleteAfterLoad is part of the key, so rows from a reload at 0 can sit beside the old rows
 * marked 1 until the old ones are deleted.
 */
package com.elneren.cart2;

import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

public class FormatsPriceTable extends BaseTable {

    public FormatsPriceTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "formatos_precio";
    }

    public void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() +
                " (Producto INTEGER, " +
                "Formato INTEGER, " +
                "NumCopias INTEGER, " +
                "Precio REAL, " +
                "PrecioOferta REAL, " +
                "ExpiraOferta TEXT, " +
                "deleteAfterLoad INTEGER DEFAULT 0, " +
                "PRIMARY KEY (Producto, Formato, NumCopias, deleteAfterLoad) " +
                ")");
    }
}
