package com.elneren.editor;

import android.app.Activity;
import android.content.Context;

import com.elneren.cart2.FormatsJsonTable;
import com.elneren.database.DatabaseManager;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The options chosen while a product is made (PRODUCT, PRODUCT_OPTION, FORMAT, ORIENTATION,
 * LAYOUT_*, IMAGES, THEME, STYLE, ...), kept in the preferences by save.
 */
public class AppConfig {
    private static final String PREFERENCES = "AppConfig";
    private static JSONObject values = new JSONObject();

    /** The value of key, or null when it is not set. */
    public static synchronized String getValue(String key) {
        return values.isNull(key) ? null : values.optString(key);
    }

    /** A null value removes the key. */
    public static synchronized void setValue(String key, String value) {
        if (value == null) values.remove(key);
        else {
            try {
                values.put(key, value);
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable("AppConfig", "Error guardando " + key, e);
            }
        }
    }

    /** Forgets every option, for a product started anew. */
    public static synchronized void clear() {
        values = new JSONObject();
    }

    /** Keeps the options, also as those of their product and orientation. */
    public static synchronized void save(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("VALUES", values.toString())
                .putString("VALUES_" + getValue("PRODUCT") + "_" + getValue("ORIENTATION"), values.toString()).apply();
    }

    /**
     * Takes back the options kept by save that are not set: those of the product and orientation
     * set, else the last ones kept.
     */
    public static synchronized void loadConfig(Context context) {
        try {
            String key = getValue("PRODUCT") == null ? "VALUES" : "VALUES_" + getValue("PRODUCT") + "_" + getValue("ORIENTATION");
            JSONObject saved = new JSONObject(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "{}"));
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String name = keys.next();
                if (!values.has(name)) values.put(name, saved.get(name));
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("AppConfig", "Error leyendo la configuracion guardada", e);
        }
    }

    /** A copy of the JSON of the chosen format (PRODUCT and FORMAT), or null. */
    public static JSONObject getFormatJson() {
        try {
            String[][] rows = ((FormatsJsonTable) DatabaseManager.getInstance().getTable((short) 2)).query(
                    new String[]{"JSON"}, "Producto=? AND Formato=?",
                    new String[]{getValue("PRODUCT"), getValue("FORMAT")}, null);
            return rows == null ? null : new JSONObject(rows[0][0]);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("AppConfig", "Error leyendo el formato", e);
            return null;
        }
    }

    /** The string extra key of the activity's intent, taken out of it when remove is set. */
    public static String getStringFromContext(Activity activity, String key, boolean remove) {
        String value = activity.getIntent().getStringExtra(key);
        if (remove) activity.getIntent().removeExtra(key);
        return value;
    }

    /** Whether a file of the layouts folder of the assets matches regexp. */
    public static boolean hasMatchingFile(Context context, String regexp) throws Exception {
        String[] files = context.getAssets().list(AppConfiguration.systemPath + "layouts");
        if (files != null) for (String file : files) if (file.matches(regexp)) return true;
        return false;
    }
}
