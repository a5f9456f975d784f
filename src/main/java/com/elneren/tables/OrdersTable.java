package com.elneren.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Orders sent to the lab. pagado is set once the lab's server confirms that the order was paid.
 */
public class OrdersTable extends BaseTable {
    public OrdersTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "orders";
    }

    public void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
                "id INTEGER PRIMARY KEY, " +
                "fecha INTEGER, " +
                "pagado INTEGER DEFAULT 0 " +
                ")");
    }

    /** Keeps a new order until the server confirms its payment. */
    public long addOrder(int orderId) {
        ContentValues values = new ContentValues();
        values.put("id", orderId);
        values.put("fecha", System.currentTimeMillis());
        return insert(values);
    }

    /** The ids of the orders still unconfirmed as a JSON array, or "" when there is none. */
    public String getUnconfirmedPaidOrders() {
        String[][] rows = query(new String[]{"id"}, "pagado=?", new String[]{"0"}, "id");
        if (rows == null) return "";
        JSONArray ids = new JSONArray();
        for (String[] row : rows) ids.put(Integer.parseInt(row[0]));
        return ids.toString();
    }

    /** Marks as paid each order the server answers true for ({"id": true, ...}); the number marked. */
    public int markOrdersPaid(JSONObject paidOrders) {
        int marked = 0;
        ContentValues values = new ContentValues();
        values.put("pagado", 1);
        Iterator<String> ids = paidOrders.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            if (paidOrders.optBoolean(id, false))
                marked += update(values, "id=?", new String[]{id});
        }
        return marked;
    }
}
