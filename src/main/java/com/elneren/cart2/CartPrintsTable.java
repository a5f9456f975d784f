package com.elneren.cart2;

import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

/**
 * Tabla para guardar la información de las imágenes
 * para cada uno de los formatos.
 *
 */
public class CartPrintsTable extends BaseTable {

    /**
     * Constructor.
     *
     * @param database Database donde se crea la tabla.
     */
    public CartPrintsTable(final SQLiteDatabase database) {
        super(database);
    }

    /**
     * Añade una columna entera a la tabla.
     *
     * @param column Nombre de la columna.
     */
    public void addColumn(final String column) {
        // The column name is placed directly into the SQL. The new column is INTEGER DEFAULT 0, so
        // existing rows read 0.
        database.execSQL("ALTER TABLE " + getTableName() + " ADD " + column
                + " INTEGER DEFAULT 0 ");
    }

    /**
     * Crea la tabla si no existe.
     */
    public void createTable() {
        // The key (formato, path) lets one image appear once per format. Width and height default
        // to 0 when not given.
        database.execSQL("CREATE TABLE IF NOT EXISTS "
                + getTableName()
                + " (formato INTEGER, path TEXT, numCopias INTEGER, uploaded INTEGER, width INTEGER DEFAULT 0,height INTEGER DEFAULT 0, PRIMARY KEY (formato, path) )");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elneren.database.BaseTable#getTableName()
     */
    @Override
    public String getTableName() {
        return "carrito_prints";
    }
}
