package com.elneren.cart2;

import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;

/**
 * Tabla para guardar la información de contacto del usuario para
 * un pedido determinado.
 *
 */
public class AddressInfoTable extends BaseTable {

	/**
	 * Constructor.
	 *
	 * @param database
	 *            Database donde se crea la tabla.
	 */
	public AddressInfoTable(final SQLiteDatabase database) {
		// Each table instance works on the database it is given; createTable must run before any
		// reads or writes.
		super(database);
	}

	/**
	 * Crea la tabla si no existe.
	 */
	public void createTable() {
		// campo is the primary key, so each field name can hold only one valor in this table.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName()
				+ " (campo TEXT PRIMARY KEY, valor TEXT )");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elneren.database.BaseTable#getTableName()
	 */
	@Override
	public String getTableName() {
		return "address_info";
	}
}
