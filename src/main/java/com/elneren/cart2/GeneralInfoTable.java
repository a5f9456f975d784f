package com.elneren.cart2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

/**
 * Key/value settings stored as text. campo is unique, so writers must update existing keys rather
 * than insert them again.
 */
public class GeneralInfoTable extends BaseTable {
    public GeneralInfoTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "general_info";
    }

    public void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS "+getTableName()+" (" +
                "campo TEXT PRIMARY KEY, " +
                "valor TEXT " +
                ")");
        // Creating the table also resets it to the default keys.
        this.insertDefaults();
    }

    /**
     * returns the value for the field. If it does not exist, returns the default value
     * @param field database field to be consulted
     * @param defaultValue value to be returned in case of default value
     * @return the value for the field. If it does not exist, returns the default value
     */
    public String getValueOrDefault(String field, String defaultValue) {
        String res = defaultValue;
        String[][] values = this.query(new String[]{"valor"}, "campo = ?", new String[]{field}, "");
        if (values != null && values.length > 0 && values[0] != null && values[0].length > 0 && values[0][0] != null) {
            res = values[0][0];
        }
        return res;
    }

    /**
     * Clears the table before inserting, so every stored key is lost, including ones written by
     * other code such as PAIS_FORMATOS. Numbers are stored as text ("0") because valor is TEXT.
     */
    public void insertDefaults() {
        this.clearTable();
        //INSERT DEFAULT VALUES
        ContentValues[] values = {
                new ContentValues(),
                new ContentValues(),
                new ContentValues()
        };
        // Moneda de la aplicación
        values[0].put("campo", "MONEDA_JSON");
        values[0].put("valor", "");

        // Fecha de la ultima carga del JSON
        values[1].put("campo", "CONFIG_LAST_REFRESH");
        values[1].put("valor", "0");

        // Fecha del ultimo paso a produccion.
        values[2].put("campo", "CONFIG_LAST_TO_PRODUCTION");
        values[2].put("valor", "0");

        this.insertAll(values);
    }
}
