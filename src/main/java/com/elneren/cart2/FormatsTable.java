/*
 * Stores the printable formats of each product in the formatos table and reads them back in three
 * ways: by style and paper with prices sorted ascending, by orientation, or as canvas variants
 * that share one size. Prices are not kept here; they come from each format's stored JSON in the
 * table that DatabaseManager returns under index 2, and CompositionManager works them out from it.
 * reloadFormats rebuilds this table together with the JSON and price tables from a downloaded JSON
 * object, and records the country in the general info table. It marks the current rows first and
 * deletes that old generation only after the whole load succeeds. The read methods return an empty
 * list when the query yields null.
 */
package com.elneren.cart2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elneren.database.BaseTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.CompositionManager;
import com.elneren.utilidades.Currency;
import com.elneren.utilidades.Literals;

public class FormatsTable extends BaseTable {

    public FormatsTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "formatos";
    }

    /**
     * deleteAfterLoad is part of the primary key, so one product and id can appear twice during
     * reloadFormats: once as the old generation (1) and once as the new one (0).
     */
    public void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (Producto INTEGER, " +
                "id INTEGER, " +
                "Nombre TEXT, " +
                "Width INTEGER, " +
                "Height INTEGER, " +
                "Orientacion TEXT, " +
                "LabFolder TEXT, " +
                "Posicion INTEGER, " +
                "Estilo TEXT, " +
                "Papel INTEGER, " +
                "deleteAfterLoad INTEGER DEFAULT 0, " +
                "PRIMARY KEY (Producto, id, deleteAfterLoad) " +
                ")");
    }

    /**
     * Returns one row per format of the product with the given style and paper, as id, name,
     * orientation, formatted price and formatted offer price. Both prices are blank when the
     * format has no stored JSON. With validateLayouts a format is kept only when a matching layout
     * file exists. The list is then sorted by price, ascending; if any step throws, the error is
     * logged and the rows gathered so far are returned unsorted.
     */
    public ArrayList<String[]> getFormatsWithPrices(String product, String style, String paper, boolean validateLayouts) {
        // Seeds both comparator slots before each pair of prices is parsed.
        final float minPricePossible = 0f;
        ArrayList<String[]> res = new ArrayList<>();

        String pWhere = "Producto=? AND Estilo=? AND Papel=?";
        // Rows arrive ordered by Posicion; Collections.sort is stable, so formats with equal
        // prices keep this order after the price sort.
        String[][] parents = this.query(new String[]{"id", "Nombre", "Orientacion"}, pWhere, new String[]{product, style, paper}, "Posicion");
        if (parents != null) {
            try {
                for (String[] p : parents) {
                    FormatsJsonTable jsonTable = ((FormatsJsonTable) DatabaseManager.getInstance().getTable((short) 2));
                    String cWhere = "Producto=? AND Formato=?";
                    // Only the first matching JSON row is read, looked up by the format id in
                    // p[0].
                    String[][] chijosJsons = jsonTable.query(new String[]{"JSON"}, cWhere, new String[]{product, p[0]}, null);
                    String[] entry;
                    if (chijosJsons != null) {
                        JSONObject json = new JSONObject(chijosJsons[0][0]);
                        CompositionManager tiratumanager = new CompositionManager();
                        // The stored format object is read through GENERIC.PRICE, with -1 as the
                        // second argument. The result is used as price, offer price and offer
                        // expiry text, in that order.
                        Object[] precios = tiratumanager.calculatePrices(json.getJSONObject("GENERIC").getJSONObject("PRICE"), -1);
                        double precio = (Double) precios[0];
                        double precioOferta = (Double) precios[1];
                        String expiraOferta = (String) precios[2];
                        entry = new String[]{p[0], p[1], p[2],
                                String.valueOf(Currency.formatPrice(precio)),
                                expiraOferta != "" ? String.valueOf(Currency.formatPrice(precioOferta)) : ""
                        };
                    } else {
                        entry = new String[]{p[0], p[1], p[2], "", ""};
                    }
                    if (validateLayouts) {
                        //Comprobamos si hay layouts de un producto
                        //i_[Orient]_[Producto]_[LlomIntern]_[Paper]
                        String regexp = "^i_" + p[2] + "_" + product + "_" + style.toLowerCase(AppConfiguration.usLocale)+"_"+paper.toLowerCase(AppConfiguration.usLocale)+".json$";
                        // A failed layout check is logged and drops only this format; the loop
                        // goes on with the next one.
                        try {
                            if(AppConfig.hasMatchingFile(DatabaseManager.getInstance().getContext(), regexp)) {
                                res.add(entry);
                            }
                        } catch (Exception ex) {
                            AppUtilities.logErrorWithThrowable(this.getClass().getName(), "Error comprobando layouts para producto [" + p[0] + ":"+regexp+"].", ex);
                        }
                    } else {
                        res.add(entry);
                    }
                }
                Collections.sort(res, new Comparator<String[]>() {
                    @Override
                    public int compare(String[] o1, String[] o2) {
                        // Each price string keeps only its digits and the first dot that follows a
                        // digit, then it is parsed. For example, "€ 12.50" gives 12.5, ".5" gives
                        // 5, and "1.2.3" gives 1.23.
                        Float values[] = new Float[2];
                        values[0] = values[1] = minPricePossible; //cero

                        String[] prices = { o1[3], o2[3] };
                        for (int i=0, j=0; i < 2; i++) {
                            String value = prices[i];
                            String filteredValue = "";
                            for (int l = 0; l < value.length(); l++) {
                                char c = value.charAt(l);
                                if ("0123456789.".indexOf(c) >=0) {
                                    // Solo se admite un punto y nunca al principio
                                    if ((c == '.') && ((filteredValue.length() <= 0) || filteredValue.contains("."))){
                                        continue;
                                    }
                                    filteredValue += c;
                                }
                            }
                            // A format without a price sorts after the priced ones.
                            values[j++] = filteredValue.isEmpty() ? Float.MAX_VALUE : Float.valueOf(filteredValue);
                        }

                        return values[0].compareTo(values[1]);
                    }
                });

            } catch (Exception ex) {
                AppUtilities.logErrorWithThrowable(FormatsTable.class.getName(), "Error cargando precios de los formato: ", ex);
            }
        }

        return res;
    }

    /**
     * Returns id, style, paper and name for every format of the product with the given
     * orientation, ordered by Posicion. The arrays are added to the list as the query returned
     * them.
     */
    public ArrayList<String[]> getFormatsByOrientation(String product, String orientacion) {
        ArrayList<String[]> res = new ArrayList<>();
        String pWhere = "Producto=? AND Orientacion=?";
        String[][] parents = this.query(new String[]{"id", "Estilo", "Papel", "Nombre"}, pWhere, new String[]{product, orientacion}, "Posicion");
        if (parents != null) {
            res.addAll(Arrays.asList(parents));
        }
        return res;
    }

    /**
     * Finds the format by product and id, then returns every format of that product with the same
     * width and height, ordered by Posicion. Each name is extended with a localized detail text
     * chosen by style and paper. Only the first row found for the id is used. A failure while
     * building the names is logged, and the rows added so far are returned.
     */
    public ArrayList<String[]> getCanvasFormats(Context context, String product, String id) {
        ArrayList<String[]> res = new ArrayList<>();
        String pWhere = "Producto=? AND id=?";
        String[][] parent = this.query(new String[]{"id", "Width", "Height", "Nombre"}, pWhere, new String[]{product, id}, "Posicion");
        if (parent != null) {
            pWhere = "Producto=? AND Width=? AND Height=?";
            // The selected format matches its own size, so it is always among these rows.
            String[][] childs = this.query(new String[]{"id", "Estilo", "Papel", "Nombre"}, pWhere, new String[]{product, parent[0][1], parent[0][2]}, "Posicion");
            if (childs != null) {
                try {
                    for (String[] c : childs) {
                        // For style "mate" and paper "3", the key is the client code followed by
                        // _DETAILS_CANVAS_MATE_3.
                        String key = AppConfiguration.clientCode + "_DETAILS_CANVAS_" + c[1].toUpperCase(AppConfiguration.usLocale) +
                                "_" + c[2].toUpperCase(AppConfiguration.usLocale);
                        //Nombre del formato junto con su identificador de deatalles.
                        String extra = Literals.getLiteral(context, key, "!" + key);

                        AppUtilities.logDebug("Formatos de Canvas", " key: " + key + " text: " + extra);
                        // The fourth column becomes "name - detail"; when no literal exists, the
                        // detail is the key prefixed with "!".
                        res.add(new String[]{c[0], c[1], c[2], c[3] + " - " + extra});
                    }
                } catch (Exception ex) {
                    AppUtilities.logErrorWithThrowable(FormatsTable.class.getName(), "Error cargando el style-paper de los canvas", ex);
                }
            }
        }

        return res;
    }

    /**
     * Reloads formats, prices and format JSON from formatsJson. This uses two generations: existing
     * rows are marked 1, new rows are inserted with the default 0, and on success the 1 rows are
     * deleted. On failure the 0 rows are deleted and the previous data stays.
     */
    public void reloadFormats(JSONObject formatsJson) {
        // Column name in formatos_json, used for both the prints and the product JSON inserts.
        final String JSON_SECTION = "JSON";
        FormatsJsonTable tJson;
        FormatsPriceTable tPrice;
        GeneralInfoTable tGeneralInfo;
        try {
            // The other tables are fetched by index and cast. If any lookup or cast fails, the
            // method returns before marking anything, so the stored data stays as it was.
            tJson = ((FormatsJsonTable) DatabaseManager.getInstance().getTable((short) 2));
            tPrice = ((FormatsPriceTable) DatabaseManager.getInstance().getTable((short) 3));
            tGeneralInfo = ((GeneralInfoTable) DatabaseManager.getInstance().getTable((short) 5));
        } catch (Exception ex) {

            return;
        }

        //Utilizamos el campo deleteAfterLoad. Si el campo esta a 1 significa que la version es antigua.
        // Posteriormente se hara delete con los registros a 1
        // Puntero inicial, se marcan todas las filas a borrar,
        ContentValues content = new ContentValues();
        content.put("deleteAfterLoad", 1);
        AppUtilities.logDebug(FormatsTable.class.getName(), "content: " + content.toString());
        try {
            // A null where clause marks every row as the old generation.
            this.update(content, null, null);
        } catch (Exception ex) {
            // If an earlier reload left rows at 1, setting a matching 0 row to 1 can break the
            // primary key. Deleting the leftover 1 rows first removes that conflict before the
            // update is retried.
            try {
                //Probamos el reset de la table.
                this.delete("deleteAfterLoad=?", new String[]{"1"});
                this.update(content, null, null);
            } catch (Exception e3) {
                AppUtilities.logErrorWithThrowable("Table_Formatos.reloadFormats", "Error eliminando formatos innecesarios.", e3);
            }
        }
        try {
            tJson.update(content, null, null);
        } catch (Exception ex) {
            try {
                //Probamos el reset de la table.
                tJson.delete("deleteAfterLoad=?", new String[]{"1"});
                tJson.update(content, null, null);
            } catch (Exception e3) {
                AppUtilities.logErrorWithThrowable("Table_Formatos.reloadFormats", "Error eliminando JSON formatos innecesarios.", e3);
            }
        }
        try {
            tPrice.update(content, null, null);
        } catch (Exception ex) {
            try {
                //Probamos el reset de la table.
                tPrice.delete("deleteAfterLoad=?", new String[]{"1"});
                tPrice.update(content, null, null);
            } catch (Exception e3) {
                AppUtilities.logErrorWithThrowable("Table_Formatos.reloadFormats", "Error eliminando Precios formatos innecesarios.", e3);
            }
        }

        //Formatos deshabilitados - INI
        boolean[] formatsOldsDisabled = new boolean[5 + 1];
        formatsOldsDisabled[0] = (boolean) AppConfiguration.getAppItem("FORCE_WITHOUT_PRINTS", false);
        formatsOldsDisabled[1] = (boolean) AppConfiguration.getAppItem("FORCE_WITHOUT_BOOKS", false);
        formatsOldsDisabled[2] = (boolean) AppConfiguration.getAppItem("FORCE_WITHOUT_CALENDARS", false);
        formatsOldsDisabled[3] = (boolean) AppConfiguration.getAppItem("FORCE_WITHOUT_CANVAS", false);
        formatsOldsDisabled[4] = (boolean) AppConfiguration.getAppItem("FORCE_WITHOUT_GREETINGS", false);
        formatsOldsDisabled[5] = (boolean) AppConfiguration.getAppItem("FORCE_WITHOUT_PHOTOGIFTS", false);
        //Formatos deshabilitados - FIN

        boolean replaceInDb = true;
        // Stays true unless loading throws; it decides which generation is deleted at the end.
        try {
            // Cargamos los formatos de PRINTS
            if (formatsJson.has("prints_formats")
                    && (formatsJson.getJSONObject("prints_formats").has("formatos")
                    && (formatsJson.getJSONObject("prints_formats").getJSONArray("formatos").length() > 0)
                    && !formatsOldsDisabled[0])) {

                AppConfiguration.setConfigItem("ENABLE_PRINTS", true);

                // The section's TIPO_PRODUCTO becomes the Producto value of every prints row.
                int product = formatsJson.getJSONObject("prints_formats").getInt("TIPO_PRODUCTO");
                JSONArray formats = formatsJson.getJSONObject("prints_formats").getJSONArray("formatos");
                for (int i = 0; i < formats.length(); i++) {
                    JSONObject c = formats.getJSONObject(i);

                    ContentValues values = new ContentValues();
                    values.put("Producto", product);
                    values.put("id", c.getLong("Id"));
                    values.put("Nombre", c.getString("Name"));
                    values.put("Width", c.getInt("Width"));
                    values.put("Height", c.getInt("Height"));
                    // Orientation is derived from width and height and stored as text;
                    // getFormatsByOrientation later filters on it.
                    values.put("Orientacion", String.valueOf(AppUtilities.classifyAspect(c.getInt("Width"), c.getInt("Height"))));
                    values.put("LabFolder", c.getString("LabFolder"));
                    values.put("Posicion", c.getInt("Posicio"));
                    // New rows take the default deleteAfterLoad of 0, so they sit beside the
                    // marked rows without a key clash.
                    this.insert(values);
                    if (AppConfiguration.isDebuggable) {
                        AppUtilities.logDebug("Table_Formatos.reloadFormats", "PRINTS Add: " + values.getAsLong("id") + ", " + values.getAsString("Nombre") + ", " + values.getAsInteger("Width") + "x" + values.getAsInteger("Height"));
                    }
                    // Each entry of Price becomes one row per copy count, keyed by the format's
                    // Id.
                    JSONArray prices = c.getJSONArray("Price");
                    for (int j = 0; j < prices.length(); j++) {
                        values = new ContentValues();
                        values.put("Producto", product);
                        values.put("Formato", c.getLong("Id"));
                        values.put("NumCopias", prices.getJSONObject(j).getLong("NumCopias"));
                        values.put("Precio", prices.getJSONObject(j).getDouble("Price"));
                        values.put("PrecioOferta", prices.getJSONObject(j).getDouble("Price_Offer"));
                        values.put("ExpiraOferta", prices.getJSONObject(j).getString("DataExpire_Offer"));
                        tPrice.insert(values);
                        AppUtilities.logDebug(this.getClass().getName(), "INSERTAMOS content para TABLE_FORMATOS_PRECIO: " + values.toString());
                        if (AppConfiguration.isDebuggable) {
                            AppUtilities.logDebug("Table_Formatos.reloadFormats", "PRINTS Price Add:    " + values.getAsLong("NumCopias") + ", " + values.getAsDouble("Precio") + " [" + values.getAsDouble("PrecioOferta") + "," + values.getAsString("ExpiraOferta") + "]");
                        }
                    }

                    // The JSON row is keyed by GENERIC.ID_FORMATO rather than Id, and it stores
                    // the whole format object. getFormatsWithPrices later reads GENERIC.PRICE from
                    // it.
                    if (c.has("GENERIC")) {
                        JSONObject g = c.getJSONObject("GENERIC");
                        values = new ContentValues();
                        values.put("Producto", product);
                        values.put("Formato", g.getLong("ID_FORMATO"));
                        values.put(JSON_SECTION, c.toString());
                        tJson.insert(values);
                    }
                }
            } else {
                AppConfiguration.setConfigItem("ENABLE_PRINTS", false);
                if (formatsOldsDisabled[0]) {
                    AppUtilities.logInfo(getClass().getName(), " --- Deshabilitado forzado (APP) : [ENABLE_PRINTS]");
                }
            }

            // Formatos de PRODUCTOS
            for(String product:AppConfiguration.productIds.keySet())
            {
                //PRINTS ya se ha cargado arriba.
                if(product.equals("PRINTS"))continue;

                // No utilizamos campos constantes, usar un sufijo y un prefijo con el nombre del producto para buscar nombres de campos
                String[] keys = new String[]{
                       product,
                       product.toLowerCase(AppConfiguration.usLocale) + "_formats",
                       AppConfiguration.productTypes[AppConfiguration.productIds.get(product)].toUpperCase(AppConfiguration.usLocale)+"_ID",
                       String.valueOf(AppConfiguration.productIds.get(product)),
                        "ENABLE_" + product
                };

                // Campo de producto como campo -> Se usa como prefijo para los registros de
                // elementos
                AppUtilities.logDebug(getClass().getName(), keys[0] + ": start with[" + keys[1] + "," + keys[2] + "," + keys[3] + "," + keys[4] + "]");

                //Eliminamos los registros de json antiguos del producto.
                tGeneralInfo.delete("campo like 'JSON_" + keys[3] + "_%'", null);

                // keys holds the product key, the section name, the prefix of the format entries,
                // the numeric id and the enable setting. For a key BOOKS mapped to 2 whose
                // productTypes entry is book, these are BOOKS, books_formats, BOOK_ID, 2 and
                // ENABLE_BOOKS, and flag index 1 is checked. The section needs more than one key,
                // because TIPO_PRODUCTO alone holds no formats.
                if (formatsJson.has(keys[1]) && (formatsJson.getJSONObject(keys[1]).length() > 1) && !formatsOldsDisabled[Integer.parseInt(keys[3]) - 1]) {
                    // [Nombre formatos (solo si esta activo el producto),[Key, Key - format, Prefijo key, Id key, Habilitado]]
                    //Indicamos que se ha cargado el producto desde JSON
                    AppConfiguration.setConfigItem(keys[4], true);

                        // The section's TIPO_PRODUCTO becomes the Producto value of every row of
                        // this product.
                        int productType = formatsJson.getJSONObject(keys[1]).getInt("TIPO_PRODUCTO");
                        Iterator<String> it = formatsJson.getJSONObject(keys[1]).keys();
                        while (it.hasNext()) {
                            String now = it.next();
                            // Only entries whose names start with the prefix are formats;
                            // TIPO_PRODUCTO and any other keys are skipped.
                            if (now.startsWith(keys[2])) {
                                JSONObject c = formatsJson.getJSONObject(keys[1]).getJSONObject(now);
                                JSONObject g = c.getJSONObject("GENERIC");
                                JSONObject in = c.getJSONObject("INSIDE");
                                // Orientation and size come from INSIDE, while the name, position,
                                // style and paper come from GENERIC.
                                String orientacion = String.valueOf(AppUtilities.classifyAspect(in.getInt("WIDTH"), in.getInt("HEIGHT")));
                                ContentValues values = new ContentValues();
                                values.put("Producto", productType);
                                values.put("id", g.getLong("ID_FORMATO"));
                                values.put("Nombre", g.getString("NAME_DISPLAY"));
                                values.put("Width", in.getInt("WIDTH"));
                                values.put("Height", in.getInt("HEIGHT"));
                                values.put("Orientacion", orientacion);
                                values.put("LabFolder", g.getString("LAB_FOLDER"));

                                values.put("Posicion", g.getInt("POSICIO"));
                                values.put("Estilo", g.getString("LLOM"));
                                values.put("Papel", g.getInt("PAPER_QUALITY"));
                                this.insert(values);
                                if (AppConfiguration.isDebuggable) {
                                    AppUtilities.logDebug("Table_Formatos.reloadFormats", keys[0] + " Add: " + values.getAsLong("id") + ", " + values.getAsString("Orientacion") + ", " + values.getAsLong("Width") + "x" + values.getAsLong("Height") + ", " + values.getAsString("Nombre") + ", " + values.getAsString("Estilo") + "x" + values.getAsInteger("Papel"));
                                }
                                values = new ContentValues();
                                values.put("Producto", productType);
                                values.put("Formato", g.getLong("ID_FORMATO"));
                                values.put(JSON_SECTION, c.toString());
                                // Unlike prints, every product format also gets its JSON row,
                                // keyed by the same ID_FORMATO as its format row.
                                tJson.insert(values);
                            }
                        }
                    } else {
                        // The product is disabled when its section is missing, holds only one key,
                        // or is forced off by the app flag.
                        AppConfiguration.setConfigItem(keys[4], false);
                        if (formatsOldsDisabled[Integer.parseInt(keys[3]) - 1]) {
                            AppUtilities.logInfo(getClass().getName(), " --- Deshabilitado forzado (APP) : [" + keys[4] + "]");
                        }
                    }
            }
            //Pais de carga de los formatos.
            String now = AppConfiguration.country;
            ContentValues cv = new ContentValues();
            cv.put("valor", now);
            // The general info row for PAIS_FORMATOS is inserted the first time and updated after
            // that, because campo is that table's primary key.
            if (tGeneralInfo.getValueOrDefault("PAIS_FORMATOS", null) == null) {
                cv.put("campo", "PAIS_FORMATOS");
                tGeneralInfo.insert(cv);
            } else {
                tGeneralInfo.update(cv, "campo=?", new String[]{"PAIS_FORMATOS"});
            }

        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("Table_Formatos.reloadFormats", "Cargando formatos de main_prints.", e);
            // Any exception stops the load of all remaining products. The new generation (0) is
            // deleted from each table, each in its own try, so one failed delete does not skip the
            // others.
            replaceInDb = false;
            try {
                //Se descartan las filas nuevas y se conservan las anteriores.
                this.delete("deleteAfterLoad=?", new String[]{"0"});
            } catch (Exception ex) {
                AppUtilities.logErrorWithThrowable("Table_Formatos.reloadFormats", "Error eliminando formatos innecesarios.", ex);
            }
            try {
                tJson.delete("deleteAfterLoad=?", new String[]{"0"});
            } catch (Exception ex) {
                AppUtilities.logErrorWithThrowable("Table_Formatos.reloadFormats", "Error eliminando JSON formatos innecesarios.", ex);
            }
            try {
                tPrice.delete("deleteAfterLoad=?", new String[]{"0"});
            } catch (Exception ex) {
                AppUtilities.logErrorWithThrowable("Table_Formatos.reloadFormats", "Error eliminando Precios formatos innecesarios.", ex);
            }
        }

        if (replaceInDb) {
            // Only after a full load is the old generation removed, which leaves just the new rows
            // at 0.
            this.delete("deleteAfterLoad=?", new String[]{"1"});
            tJson.delete("deleteAfterLoad=?", new String[]{"1"});
            tPrice.delete("deleteAfterLoad=?", new String[]{"1"});
        }
    }
}
