package com.elneren.editor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A theme group or a style of textures.json: its name, order, type, method, title key, pictures,
 * covers and backgrounds ("fondos").
 */
public class CartItemBase {
    public JSONObject data;
    protected int type = 0;

    public CartItemBase(JSONObject data) {
        this.data = data;
    }

    public String getName() {
        return data.optString("NAME");
    }

    /** The style's JSON, from which the album is built later. */
    public String getObjectStyle() {
        return data.toString();
    }

    /** THEMATIC, THEMATIC_FIXED, ... */
    public String getType() {
        return data.optString("type", "THEMATIC");
    }

    /** NUM_FOTOS_PER_PAG, THEMATIC_FIXED or THEMATIC_FIXED_ORDERED. */
    public String getMethod() {
        return data.optString("method", "NUM_FOTOS_PER_PAG");
    }

    public int getOrder() {
        return data.optInt("order", 0);
    }

    /** The name of the string resource that titles it. */
    public String getTitleKey() {
        return data.optString("title");
    }

    /**
     * The BACKGROUNDS object of a page for one of the style's covers or fondos: its picture
     * (aligned at the centre unless it says otherwise) or its colour.
     */
    public JSONObject getBackground(JSONObject fondo) throws Exception {
        JSONObject background = new JSONObject(fondo.toString());
        if (!background.has("filename")) background.put("filename", "[COLOR]");
        if (background.getString("filename").equals("[COLOR]")) {
            for (String channel : new String[]{"RED_I", "GREEN_I", "BLUE_I", "ALPHA_I"})
                if (!background.has(channel)) background.put(channel, 255);
        } else {
            if (!background.has("extensio_composer")) background.put("extensio_composer", "jpg");
            if (!background.has("ALIGN"))
                background.put("ALIGN", new JSONObject().put("align_v", "CENTER").put("align_h", "CENTER"));
        }
        return background;
    }

    /**
     * The background of the style that stands for a layout's placeholder: the fondo or cover named
     * as it, or ending in "_" and its name, else the first fondo.
     */
    public JSONObject findBackground(String layoutBackgroundId) throws Exception {
        JSONArray fondos = data.getJSONArray("fondos");
        JSONArray covers = data.optJSONArray("covers");
        for (JSONArray list : new JSONArray[]{fondos, covers == null ? new JSONArray() : covers}) {
            for (int i = 0; i < list.length(); i++) {
                String filename = list.getJSONObject(i).optString("filename");
                if (filename.equals(layoutBackgroundId) || filename.endsWith("_" + layoutBackgroundId))
                    return getBackground(list.getJSONObject(i));
            }
        }
        return getBackground(fondos.getJSONObject(0));
    }
}
