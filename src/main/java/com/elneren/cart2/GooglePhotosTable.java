/*
 * Defines the SQLite table google_photos, with user id, auth code and refresh token columns, and
 * reads the refresh token back for a user id. getRefreshToken returns the value from the first row
 * of the query result, or null when the query yields null.
 */
package com.elneren.cart2;

import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

public class GooglePhotosTable extends BaseTable {
    public GooglePhotosTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "google_photos";
    }

    public void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS "+getTableName()+" (" +
                "user_id TEXT, " +
                "auth_code TEXT, " +
                "refresh_token TEXT " +
                ")");
    }

    public String getRefreshToken(String user_id) {
        String[][] values = this.query(new String[]{"refresh_token"}, "user_id=?", new String[]{user_id}, null);
        if (values != null) {
            return values[0][0];
        }else {
            return null;
        }
    }
}
