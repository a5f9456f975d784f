package com.elneren.cart2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The options ("details") of each product: price text, included pages and, per orientation,
 * whether it is offered and from what price. Loaded from the DETAILS array of the formats JSON.
 */
public class DetailsTable extends BaseTable {
    private static final String[] COLUMNS = {"Producto", "Detalle", "Precio", "Paginas", "Posicion",
            "ID_Formato_H", "ID_Formato_V", "ID_Formato_S", "Precio_H", "Precio_V", "Precio_S"};

    public DetailsTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "detalles";
    }

    public void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
                "Producto INTEGER, Detalle TEXT, Precio TEXT, Paginas INTEGER, Posicion INTEGER, " +
                "ID_Formato_H INTEGER, ID_Formato_V INTEGER, ID_Formato_S INTEGER, " +
                "Precio_H TEXT, Precio_V TEXT, Precio_S TEXT, " +
                "PRIMARY KEY (Producto, Detalle))");
    }

    /** Replaces the details with those of formats.DETAILS (kept as they are when it has none). */
    public void loadDetails(JSONObject formats) throws Exception {
        JSONArray details = formats.optJSONArray("DETAILS");
        if (details == null) return;
        ContentValues[] rows = new ContentValues[details.length()];
        for (int i = 0; i < details.length(); i++) {
            JSONObject d = details.getJSONObject(i);
            rows[i] = new ContentValues();
            for (String column : COLUMNS) rows[i].put(column, d.optString(column, null));
        }
        clearTable();
        insertAll(rows);
    }

    /**
     * {Detalle, Precio, Paginas} of a product's options, by position or, with byPrice, from the
     * cheapest.
     */
    public ArrayList<String[]> getDetails(String product, boolean byPrice) {
        ArrayList<String[]> res = new ArrayList<>();
        String[][] rows = query(new String[]{"Detalle", "Precio", "Paginas"}, "Producto=?",
                new String[]{product}, byPrice ? "CAST(Precio AS REAL), Posicion" : "Posicion");
        if (rows != null) for (String[] row : rows) res.add(row);
        return res;
    }

    /** One column of a product's option, or null. */
    public String getDetailValue(String column, String product, String option) {
        String[][] rows = query(new String[]{column}, "Producto=? AND Detalle=?", new String[]{product, option}, null);
        return rows == null ? null : rows[0][0];
    }

    /** {orientation letter, option} for each orientation a product's options offer, by position. */
    public ArrayList<String[]> getOrientations(int product) {
        ArrayList<String[]> res = new ArrayList<>();
        String[][] rows = query(new String[]{"Detalle", "ID_Formato_H", "ID_Formato_V", "ID_Formato_S"},
                "Producto=?", new String[]{String.valueOf(product)}, "Posicion");
        String letters = "hvs";
        for (int o = 0; rows != null && o < letters.length(); o++) {
            for (String[] row : rows) {
                if ("1".equals(row[o + 1])) {
                    res.add(new String[]{String.valueOf(letters.charAt(o)), row[0]});
                    break;
                }
            }
        }
        return res;
    }
}
