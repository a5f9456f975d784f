package com.elneren.cart2;

import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

/**
 * Tabla con la información de los álbumes del carrito.
 */
public class CartAlbumsTable extends BaseTable {


	/**
	 * Constructor.
	 * @param database Database donde se crea la tabla.
	 */
	public CartAlbumsTable(final SQLiteDatabase database) {
		super(database);
	}

	/**
	 * Crea la tabla si no existe.
	 */
	public void createTable() {
		// id is the primary key and takes the carrito row's id, so a cart item has at most one
		// album row.
		database.execSQL("CREATE TABLE IF NOT EXISTS "
				+ getTableName()
				+ " (id INTEGER, path TEXT, bindedText TEXT, cover INTEGER, backcover INTEGER, insides INTEGER, PRIMARY KEY (id) )");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elneren.database.BaseTable#getTableName()
	 */
	@Override
	public String getTableName() {
		return "carrito_albums";
	}
}
