package com.elneren.utilidades;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The layout logic of albums: automatic composition, page rescaling, pages added and deleted.
 */
public class VIA_UtilsC {
    private static final String[] HORIZONTAL = {"X", "WIDTH"};
    private static final String[] VERTICAL = {"Y", "HEIGHT"};

    public String makeAutoFillIn(String layoutJson) {
        return error("makeAutoFillIn");
    }

    /** The page with every position and size scaled to size {"WIDTH":w,"HEIGHT":h}. */
    public String makeRescalePage(String pageJson, String sizeJson) {
        try {
            JSONObject page = new JSONObject(pageJson);
            JSONObject size = new JSONObject(sizeJson);
            double fx = size.getDouble("WIDTH") / page.getDouble("WIDTH");
            double fy = size.getDouble("HEIGHT") / page.getDouble("HEIGHT");
            scale(page, fx, fy);
            return page.toString();
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("VIA_UtilsC", "Error reescalando pagina", e);
            return error("makeRescalePage");
        }
    }

    public String makeAddExtraPage(String albumJson, String photosJson, String insideLayoutsJson, int pageNumber) {
        return error("makeAddExtraPage");
    }

    public String makeDeletePage(String albumJson, int pageNumber) {
        return error("makeDeletePage");
    }

    private static void scale(JSONObject object, double fx, double fy) throws Exception {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) scale((JSONObject) value, fx, fy);
            else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++)
                    if (array.get(i) instanceof JSONObject) scale(array.getJSONObject(i), fx, fy);
            } else if (value instanceof Number) {
                if (key.equals(HORIZONTAL[0]) || key.equals(HORIZONTAL[1])) object.put(key, ((Number) value).doubleValue() * fx);
                else if (key.equals(VERTICAL[0]) || key.equals(VERTICAL[1])) object.put(key, ((Number) value).doubleValue() * fy);
            }
        }
    }

    private static String error(String operation) {
        return "{\"ERROR\":\"" + operation + "\"}";
    }
}
