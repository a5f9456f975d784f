/*
 * Keeps the shopping cart in a "carrito" table of header rows, one per album or per print format.
 * Each header has detail rows in the CartPrintsTable and CartAlbumsTable, both fetched from
 * DatabaseManager by index 7 and 8. addItem writes an album header and its detail row under the
 * same id. replaceItems rebuilds all print data, grouping photos by format into headers with
 * summed copies and file counts. getCart reads the headers in id order, joins album details,
 * format JSON (index 2) or print rows, and hands the resulting JSONArray to CartList; clear and
 * the remove methods delete from the paired tables together.
 */
package com.elneren.cart2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elneren.database.BaseTable;
import com.elneren.database.DatabaseManager;
import com.elneren.cart.AlbumCartItem;
import com.elneren.editor.CartList;
import com.elneren.editor.Photo;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.CompositionManager;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tabla que guardar toda la información necesaria para
 * gestionar la información del carrito de la compra.
 *
 */
public class CartTable extends BaseTable {

	/** The format of an album's digital version. */
	public static final int DIGITAL_VERSION = 9999;

	/**
	 * Constructor.
	 *
	 * @param database
	 *            Database donde se crea la tabla.
	 */
	public CartTable(final SQLiteDatabase database) {
		// Hands the database to BaseTable, whose database field createTable and the query helpers
		// use.
		super(database);
	}

	/**
	 * Crea la tabla si no existe.
	 */
	public void createTable() {
		// id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out; addItem
		// reuses that value as the key of the album detail row.
		database.execSQL("CREATE TABLE IF NOT EXISTS "
				+ getTableName()
				+ " (id INTEGER PRIMARY KEY, producto INTEGER, formato INTEGER, numCopias INTEGER, numFicheros INTEGER, uploaded INTEGER )");
	}

	/**
	 * Inicializa el carrito.
	 */
	public boolean clear() {
		try {
			// Empties this table first, then the two detail tables, then the cart folder; any
			// exception makes the method return false.
			super.clearTable();
			final BaseTable cartFotos = DatabaseManager
					.getInstance().getTable((short) 7);
			cartFotos.clearTable();
			final BaseTable cartAlbums = DatabaseManager
					.getInstance().getTable((short) 8);
			cartAlbums.clearTable();
			// Eliminamos todos los ficheros que puedan existir en el directorio
			// del carrito
			final File fCarrito = new File(AppConfiguration.shoppingCartPath);
			// Only direct entries of the folder are deleted; a file or non-empty subfolder that
			// cannot be deleted is logged and does not change the result.
			if (fCarrito.exists()) {
				final File[] ficheros = fCarrito.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read, hence
				// the null check.
				if ((ficheros != null) && (ficheros.length > 0)) {
					for (final File fichero : ficheros) {
						if (!fichero.delete()) {
							AppUtilities.logError(getClass().getName(),
									"Carrito.clear : no ha podido eliminar "
											+ fichero.getName());
						}
					}
				}
			}
			return true;
		} catch (final Exception e) {
			AppUtilities.logErrorWithThrowable(CartTable.class.getName(),
					"Error inicializando carrito.", e);
			return false;
		}
	}

	/**
	 * Añade un item con información sobre lo que se intenta añadir al carrito.
	 *
	 * @param productId El identificado del producto.
	 * @param formatId El formato del producto.
	 * @param url La img del artículo.
	 * @param albumCover Tipo de portada del álbum.
	 * @param albumBackcover Si el álbum disponde contraportada.
	 * @param albumInsides Opción del interior del álbum.
	 * @return <code>true</code> si se logró añadir, valor distinto en
	 * cualquier otro caso.
	 */
	public boolean addItem(final int productId, final int formatId,
			final String url, final int albumCover, final int albumBackcover,
			final int albumInsides) {
		final ContentValues values = new ContentValues();
		values.put("producto", productId);
		values.put("formato", formatId);
		values.put("numCopias", 1);
		// The file count is the sum of the three album options; for example cover 1, backcover 1
		// and insides 20 store 22.
		values.put("numFicheros", albumCover + albumBackcover + albumInsides);
		values.put("uploaded", 0);
		// This insert sits outside the try, so an exception here reaches the caller instead of
		// producing false.
		final long id = insert(values);

		try {
			final CartAlbumsTable albums = (CartAlbumsTable) DatabaseManager
					.getInstance().getTable((short) 8);
			final ContentValues values2 = new ContentValues();
			// The detail row takes the header's id, which is the key removeAlbum and getCart use
			// to join the two tables.
			values2.put("id", id);
			values2.put("path", url);
			values2.put("bindedText", "");
			values2.put("cover", albumCover);
			values2.put("backcover", albumBackcover);
			values2.put("insides", albumInsides);
			albums.insert(values2);
			return true;
		} catch (final Exception e) {
			// This failure is not logged, and the header row inserted above stays in the table.
			return false;
		}
	}

	/**
	 * Elimina las entradas de fotos (producto 1) del carrito y vacía la tabla
	 * carrito_prints.
	 */
	public boolean removeAllPrints() {
		try {
			// Product 1 marks print headers, so every print format row goes while album rows
			// remain.
			delete("producto=?",new String[]{String.valueOf(1)});
			final BaseTable cartFotos = DatabaseManager
					.getInstance().getTable((short) 7);
			cartFotos.clearTable();
			return true;
		} catch (final Exception e) {
			AppUtilities.logErrorWithThrowable(CartTable.class.getName(),
					"Error eliminando todas las prints", e);
			return false;
		}
	}

	/**
	 * Elimina el album que se ha pasado.
	 *
	 * @param cartItem
	 *            Album a eliminar.
	 */
	public boolean removeAlbum(
			final AlbumCartItem cartItem) {
		try {
			final CartAlbumsTable cartAlbumsDs = (CartAlbumsTable) DatabaseManager
					.getInstance().getTable((short) 8);
			// The detail row is deleted before the header; both use the item's id.
			cartAlbumsDs.delete("id=?",new String[] {String.valueOf(cartItem.getId())});
			super.delete("id=?", new String[] {String.valueOf(cartItem.getId())});
			return true;
		} catch (final Exception e) {
			AppUtilities.logErrorWithThrowable(CartTable.class.getName(),
					"Error eliminando album: " + cartItem.toString(), e);
			return false;
		}
	}

	/**
	 * Comprueba si el carrito está o no vacío.
	 *
	 * @return <code>true</code> si el carrito está vacío.
	 */
	public boolean isEmpty() {
		String[][] datos = null;
		try {
			// If the query throws, datos stays null and the cart is reported empty, as it is for a
			// null or zero-length result.
			datos = query(new String[] {"id"}, null, null, null);
		} catch (final Exception e) {
			// Si falla la consulta, el carrito se considera vacío
			AppUtilities.logErrorWithThrowable(CartTable.class.getName(),
					"Error comprobando si hay informacion en el carrito.", e);
		}
		return ((datos == null)||(datos.length==0));
	}

	/**
	 * Escribe las imágenes contenidas en la lista
	 * <code>Collection<Photo></code> que se pasa como parámetro.
	 * @param listImagenes Listado con las imágenes que se desean guardar.
	 * @return <code>true</code> si se logró salvar información con éxito,
	 * <code>false</code> en cualquier otro caso.
	 */
	public boolean replaceItems(final ArrayList<Photo> listImagenes) {
		CartPrintsTable cartFotos;
		try {
			cartFotos = (CartPrintsTable) DatabaseManager.getInstance()
					.getTable((short) 7);
		} catch (final Exception e) {
			// Only a failure to fetch table 7 returns false; exceptions after this point reach the
			// caller.
			return false;
		}
		// Replaces rather than merges: existing print headers and rows are dropped first, so an
		// empty list leaves the cart with no prints.
		delete("producto=?",new String[]{String.valueOf(1)});
		cartFotos.clearTable();

		// Key "ID" plus format maps to {total copies, photo count}; for example two format-5
		// photos with 2 and 3 copies give "ID5" -> {5, 2}.
		final HashMap<String, Integer[]> mapaInsertar = new HashMap<String, Integer[]>();
		final Iterator<Photo> itListImages = listImagenes.iterator();
		int index = 0;
		final ContentValues[] arrValuesBBDD = new ContentValues[listImagenes.size()];
		while (itListImages.hasNext()) {
			final Photo fotoInsertar = itListImages.next();

			if (mapaInsertar.get("ID" + fotoInsertar.getFormatId()) == null) {
				mapaInsertar.put("ID" + fotoInsertar.getFormatId(), new Integer[] {
						0, 0 });
			}
			// The Integer elements are boxed, so += stores a new Integer into the array slot that
			// the map still references.
			mapaInsertar.get("ID" + fotoInsertar.getFormatId())[0] += fotoInsertar
					.getCopies();
			mapaInsertar.get("ID" + fotoInsertar.getFormatId())[1]++;
			final ContentValues values = new ContentValues();
			values.put("formato", fotoInsertar.getFormatId());
			values.put("path", fotoInsertar.getPath());
			values.put("numCopias", fotoInsertar.getCopies());
			values.put("width", fotoInsertar.getWidth());
			values.put("height", fotoInsertar.getHeight());
			values.put("uploaded", 0);
			arrValuesBBDD[index] = values;
			index++;
		}
		// Every photo row is written in one insertAll call before any header row.
		cartFotos.insertAll(arrValuesBBDD);

		final ContentValues[] arrayObjects = new ContentValues[mapaInsertar.size()];

		final Iterator<String> itMapa = mapaInsertar.keySet().iterator();
		int iMapa = 0;
		while (itMapa.hasNext()) {
			final ContentValues values2 = new ContentValues();
			final String produFormato = itMapa.next();
			values2.put("producto", 1);
			// substring(2) drops the "ID" prefix to recover the format number; "ID5" gives 5.
			values2.put("formato", Integer.parseInt(produFormato.substring(2)));
			values2.put("numCopias", mapaInsertar.get(produFormato)[0]);
			values2.put("numFicheros", mapaInsertar.get(produFormato)[1]);
			values2.put("uploaded", 0);
			arrayObjects[iMapa] = values2;
			iMapa++;
		}
		// One header row per distinct format, with its id assigned by the table.
		insertAll(arrayObjects);

		return true;
	}

	/**
	 * Carga todo los items contenidos para este carrito elementos de tipo
	 * <code>Photo</code>.
	 *
	 * @param contentResolver
	 * @return #ArrayList<Photo> listado de objetos de tipo <code>Photo</code>
	 * del carro.
	 */
	public ArrayList<Photo> loadItems(final ContentResolver contentResolver) {
		final ArrayList<Photo> items = new ArrayList<Photo>();
		CartPrintsTable cartFotos;
		try {
			cartFotos = (CartPrintsTable) DatabaseManager.getInstance().getTable(
					(short) 7);
		} catch (final Exception e) {
			// Returns null, not an empty list, when the table cannot be fetched.
			return null;
		}
		// The column order fixes the indexes used below: 0 formato, 1 path, 2 numCopias, 3 width,
		// 4 height.
		final String[][] datos = cartFotos.query(new String[] { "formato", "path", "numCopias", "width", "height" }, null, null, null);
		if (datos != null) {
			for (String[] dato : datos) {
				AppUtilities.logDebug(CartTable.class.getName(), "FIELD_PATH: "
						+ dato[1]);
				// Las fotos de Google Fotos llevan el prefijo "GoogleFotos-" y
				// se crean con su width y height
				if (dato[1].startsWith("GoogleFotos-")) {
					// The prefix "GoogleFotos-" is 12 characters long, so substring(12) keeps the
					// rest of the path for the Photo.
					items.add(new Photo(Integer.parseInt(dato[0]), dato[1]
								.substring(12), Integer.parseInt(dato[3]),
							Integer.parseInt(dato[4]), Integer.parseInt(dato[2])));
				} else {
					// Other photos get no stored size; the Photo constructor receives the
					// ContentResolver instead.
					items.add(new Photo(Integer.parseInt(dato[0]), dato[1],
							Integer.parseInt(dato[2]), contentResolver));
				}
			}
		}
		return items;
	}

	/**
	 * Carga todos los elementos del carro.
	 *
	 * @param contentResolver
	 * @param context
	 * @return CartList con los elementos del carro, o <code>null</code> si no
	 * se pudieron obtener las tablas.
	 */
	public CartList getCart(
			final ContentResolver contentResolver,
			final Context context) {

		final JSONArray cartJson = new JSONArray();
		BaseTable cartFotos;
		BaseTable formatsJson;
		BaseTable cartAlbumsDs;
		try {
			// A failed lookup, or a table not matching its cast, makes getCart return null.
			cartFotos = (CartPrintsTable) DatabaseManager.getInstance().getTable((short) 7);
			cartAlbumsDs = (CartAlbumsTable) DatabaseManager.getInstance().getTable((short) 8);
			formatsJson = (FormatsJsonTable) DatabaseManager.getInstance().getTable(
					(short) 2);
		} catch (final Exception e) {
			return null;
		}

		final String[] campos = { "id", "producto", "formato", "numCopias",
				"numFicheros", "uploaded" };
		// Ordered by id; a null result is treated below as no rows, giving an empty CartList.
		final String[][] datosCarrito = query(campos, null, null, "id");

		final CompositionManager compositionManager = new CompositionManager();

		for (String[] dato : datosCarrito == null ? new String[0][] : datosCarrito) {
			final JSONObject jobjCartItem = new JSONObject();

			try {
				// Copies each header column into the JSON as an int under its column name.
				for (int i = campos.length - 1; i >= 0; i--) {
					jobjCartItem.put(campos[i], Integer.parseInt(dato[i]));
				}
				// Any product other than 1 is an album, whose detail row is looked up by the
				// header id.
				if (jobjCartItem.getInt("producto") != 1) {
					final String[][] informacionAlbums = cartAlbumsDs.query(
							new String[] { "path", "bindedText", "insides" }, "id=?",
							new String[] { dato[0] }, null);
					AppUtilities.logDebug(getClass().getName(),
						"Table_Carrito - row[0]: " + dato[0]);
					// If no detail row exists, indexing the result throws and the catch below logs
					// the error and skips this item.
					jobjCartItem.put("path", informacionAlbums[0][0]);
					jobjCartItem.put("bindedText", informacionAlbums[0][1]);
					// Formato 9999: versión digital
					if (jobjCartItem.getInt("formato") == DIGITAL_VERSION) {
						// A digital version has a fixed description and zero price with no offer.
						jobjCartItem.put("descripcion",
								context.getString(R.string.LABEL_HD_VERSION_CONTENT));
						jobjCartItem.put("precio", 0);
						jobjCartItem.put("precioOferta", 0);
						jobjCartItem.put("dateOferta", "");
						// With no stored path the lab folder is the literal label; otherwise it
						// comes from the composition at that path.
						if (informacionAlbums[0][0] == null) {
							jobjCartItem.put("labFolder", "DIGITAL_FOLDER");
						} else {
							JSONObject jobjComposition = null;
							boolean compositionRead = false;
							final String composicion = informacionAlbums[0][0];
							try {
								// The FlowProcess "FROM" value is passed with 1 as its default.
								jobjComposition = compositionManager.readComposition(composicion,
										FlowProcess.getInstance().getInt("FROM", 1));
								compositionRead = true;
							}
							catch (Exception ex) {
								AppUtilities.logErrorWithThrowable(getClass().getName(),
										"getCarrito - Error cargando json: " + composicion, ex);
							}
							// When reading fails, the item is still added but carries no
							// labFolder.
							if (compositionRead) {
								// LAB_FOLDER is read at the top level if present, otherwise from
								// CONFIG.GENERIC.
								if (!jobjComposition.has("LAB_FOLDER")) {
									jobjComposition = jobjComposition.getJSONObject("CONFIG")
										.getJSONObject("GENERIC");
								}
								final String labFolder = jobjComposition.getString("LAB_FOLDER");
								AppUtilities.logDebug(getClass().getName(),
									"getCarrito - labFolder: " + labFolder);
								jobjCartItem.put("labFolder", labFolder);
							}
						}
					} else {
						// Physical albums take their name, lab folder and prices from the JSON
						// stored for this product and format.
						final String[][] datosJsons = formatsJson
								.query(new String[] { "JSON" },
										"Producto=? AND Formato=?",
										new String[] {
												String.valueOf(jobjCartItem
														.getInt("producto")),
												String.valueOf(jobjCartItem
														.getInt("formato")) }, null);
						// With no format JSON the header and detail rows for this id are deleted,
						// while the JSON built so far is still added below.
						if (datosJsons == null) {
							AppUtilities
									.logDebug(
											getClass().getName(),
											"El siguiente producto (tabla Table_Carrito_Albums) da problemas, lo borramos: "
													+ dato[0]);
							((CartAlbumsTable) DatabaseManager.getInstance()
									.getTable((short) 8)).delete("id=?",
									new String[] { dato[0] });
							this.delete("id=?",
									new String[] { dato[0] });
						} else {
							final JSONObject jsonComposition = new JSONObject(
									datosJsons[0][0]);
							final String labFolder = jsonComposition.getJSONObject(
									"GENERIC").getString("LAB_FOLDER");
							// The PRICE object and the insides option go to calculatePrices, whose
							// result is read as price, offer price and offer date.
							final Object[] precios = compositionManager.calculatePrices(jsonComposition
											.getJSONObject("GENERIC").getJSONObject(
													"PRICE"), Integer
											.parseInt(informacionAlbums[0][2]));
							final double precioDouble = Double
									.valueOf((Double) precios[0]);
							final double precioDouble2 = Double
									.valueOf((Double) precios[1]);
							final String precioString2 = (String) precios[2];
							jobjCartItem.put("descripcion", jsonComposition
									.getJSONObject("GENERIC").getString("NAME_DISPLAY"));
							jobjCartItem.put("precio", precioDouble);
							jobjCartItem.put("precioOferta", precioDouble2);
							jobjCartItem.put("dateOferta", precioString2);
							jobjCartItem.put("labFolder", labFolder);
						}
					}
				} else {
					AppUtilities.logDebug(getClass().getName(),
							"Entramos aqui 1");
					// Prints use one Photo built from the format and total copies to give the
					// name, totals and lab folder for the whole format.
					final Photo photo = new Photo(Integer.parseInt(dato[2]), 0,
							"", Integer.parseInt(dato[3]));
					jobjCartItem.put("descripcion", photo.getName());
					jobjCartItem.put("precio", photo.getTotal());
					jobjCartItem.put("precioOferta", photo.getOfferTotal());
					jobjCartItem.put("dateOferta", photo.getOfferExpiry());
					jobjCartItem.put("labFolder", photo.getLabFolder());
					final JSONArray listOfFiles = new JSONArray();
					// Every print row with this format is listed under "list".
					final String[][] informacionAlbums = cartFotos.query(
							new String[] { "path", "numCopias", "uploaded", "width", "height" }, "formato=?",
							new String[] { dato[2] }, null);
					for (final String[] informacionAlbum : informacionAlbums) {
						final JSONObject jobjInfo = new JSONObject();
						jobjInfo.put("path", informacionAlbum[0]);
						jobjInfo.put("numCopias",Integer.parseInt(informacionAlbum[1]));
						// uploaded is stored as an integer; only the text "1" counts as uploaded.
						jobjInfo.put("uploaded",informacionAlbum[2].equals("1"));
						jobjInfo.put("width", Integer.parseInt(informacionAlbum[3]));
						jobjInfo.put("height", Integer.parseInt(informacionAlbum[4]));
						listOfFiles.put(jobjInfo);
					}
					jobjCartItem.put("list", listOfFiles);
				}

				cartJson.put(jobjCartItem);
			} catch (final Exception e) {
				AppUtilities.logErrorWithThrowable(CartTable.class.getName(),
						"Error cargando item carrito: " + dato[0], e);
			}
		}
		return new CartList(cartJson, contentResolver);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elneren.database.BaseTable#getTableName()
	 */
	@Override
	public String getTableName() {
		// The same name createTable and the BaseTable operations use for this table.
		return "carrito";
	}
}
