/*
 * Keeps one SQLiteOpenHelper for the application and hands out its tables by numeric id. Table
 * wrappers are built on first request and cached in an array indexed by that id. onCreate, run by
 * SQLite on first open, creates all eleven tables through the same id switch that getTable uses.
 * init must run before getInstance, and reset drops every table and recreates it empty.
 */
package com.elneren.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elneren.cart2.CartAlbumsTable;
import com.elneren.cart2.CartPrintsTable;
import com.elneren.cart2.CartTable;
import com.elneren.cart2.DetailsTable;
import com.elneren.cart2.FormatsJsonTable;
import com.elneren.cart2.FormatsPriceTable;
import com.elneren.cart2.FormatsTable;
import com.elneren.cart2.GeneralInfoTable;
import com.elneren.cart2.GooglePhotosTable;
import com.elneren.cart2.PhotoTable;
import com.elneren.tables.OrdersTable;

/**
 * The app's SQLite database and its tables by id (1 formatos .. 10 orders, 11 google_photos).
 * Each table is created once, when the database is created or reset.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "photoprint.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Ids run from 1 to TABLE_COUNT; the array below has one extra slot so an id indexes it
     * directly, leaving slot 0 unused.
     */
    private static final short TABLE_COUNT = 11;
    private static DatabaseManager instance;

    private final Context context;
    private final BaseTable[] tables = new BaseTable[TABLE_COUNT + 1];

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** Opens the database of the app (once per application), creating its tables the first time. */
    public static synchronized DatabaseManager init(Context context) {
        // A new helper is built when none exists or the application context differs by identity.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseManager(context.getApplicationContext());
            // Opening the database here makes SQLite run onCreate at init on a fresh install
            // instead of at the first table request.
            instance.getWritableDatabase();
        }
        return instance;
    }

    public static synchronized DatabaseManager getInstance() {
        // getInstance never creates the helper, because it has no context to do so.
        if (instance == null) throw new IllegalStateException("DatabaseManager.init was not called");
        return instance;
    }

    /** Drops every table and creates them again, empty. */
    public static synchronized void reset(Context context) {
        // init guarantees instance is set before the loop uses it.
        SQLiteDatabase db = init(context).getWritableDatabase();
        // Table names come from each table class, building the cached wrappers if needed.
        for (short id = 1; id <= TABLE_COUNT; id++)
            db.execSQL("DROP TABLE IF EXISTS " + instance.getTable(id).getTableName());
        // Recreates all tables empty on the same database.
        instance.onCreate(db);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Synchronized so two threads asking for the same id get one shared wrapper.
     */
    public synchronized BaseTable getTable(short id) {
        if (tables[id] == null) tables[id] = newTable(id, getWritableDatabase());
        return tables[id];
    }

    /**
     * Takes the database as an argument so onCreate can use the one SQLite is opening, without
     * calling getWritableDatabase while the helper is still opening.
     */
    private static BaseTable newTable(short id, SQLiteDatabase db) {
        switch (id) {
            case 1: return new FormatsTable(db);
            case 2: return new FormatsJsonTable(db);
            case 3: return new FormatsPriceTable(db);
            case 4: return new PhotoTable(db);
            case 5: return new GeneralInfoTable(db);
            case 6: return new CartTable(db);
            case 7: return new CartPrintsTable(db);
            case 8: return new CartAlbumsTable(db);
            case 9: return new DetailsTable(db);
            case 10: return new OrdersTable(db);
            case 11: return new GooglePhotosTable(db);
            // Ids outside 1..11 are rejected here.
            default: throw new IllegalArgumentException("Unknown table " + id);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (short id = 1; id <= TABLE_COUNT; id++) newTable(id, db).createTable();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
