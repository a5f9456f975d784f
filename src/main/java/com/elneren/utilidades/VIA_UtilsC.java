package com.elneren.utilidades;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The layout logic of albums: automatic composition, page rescaling, pages added and deleted.
 */
public class VIA_UtilsC {
    private static final String[] HORIZONTAL = {"X", "WIDTH"};
    private static final String[] VERTICAL = {"Y", "HEIGHT"};

    /**
     * The album for {CONFIG, LAYOUTS, PHOTOS}: cover, inside and back-cover pages of the format's
     * sizes, built from the layouts, with every photo in a slot of its own (cropped to fill it),
     * the inside pages within MIN_PAGES..MAX_PAGES; for a calendar (CONFIG.CALENDAR) the months of
     * its grids from MONTH_INI/YEAR_INI on. An ERROR key when there are no inside layouts.
     */
    public String makeAutoFillIn(String layoutJson) {
        try {
            JSONObject input = new JSONObject(layoutJson);
            JSONObject config = input.getJSONObject("CONFIG");
            JSONObject layouts = input.getJSONObject("LAYOUTS");
            JSONObject photos = input.getJSONObject("PHOTOS");
            JSONArray insideLayouts = layouts.optJSONArray("INSIDE");
            if (insideLayouts == null || insideLayouts.length() == 0) return error("makeAutoFillIn: no inside layouts");

            JSONObject album = new JSONObject();
            album.put("CONFIG", config);
            for (String section : new String[]{"COVER", "BACKCOVER"}) {
                JSONArray sectionLayouts = layouts.optJSONArray(section);
                if (sectionLayouts == null || sectionLayouts.length() == 0 || !config.has(section)) continue;
                JSONArray pool = photos.optJSONArray(section);
                JSONObject page = fillPage(sectionLayouts.getJSONObject(0), config.getJSONObject(section),
                        pool == null ? new JSONArray() : pool, 0, pool == null ? 0 : pool.length());
                album.put(section, new JSONArray().put(page.put("NUMBER_PAGE", 1)));
                album.put(section + "_PAGES", 1);
            }

            JSONObject inside = config.getJSONObject("INSIDE");
            JSONArray pool = photos.optJSONArray("INSIDE") == null ? new JSONArray() : photos.getJSONArray("INSIDE");
            JSONObject composition = config.optJSONObject("COMPOSITION");
            String method = composition == null ? "" : composition.optString("METHOD");
            int[] perPage = range(composition == null ? "" : composition.optString("VALUES"), insideLayouts);
            int minPages = inside.optInt("MIN_PAGES", 1), maxPages = Math.max(minPages, inside.optInt("MAX_PAGES", minPages));

            ArrayList<JSONObject> chosen = new ArrayList<>();
            ArrayList<Integer> counts = new ArrayList<>();
            if (method.startsWith("THEMATIC_FIXED")) {
                // Fixed themes keep their pages in order, repeated up to the least number of pages.
                int pages = Math.min(maxPages, Math.max(minPages, insideLayouts.length()));
                for (int i = 0; i < pages; i++) {
                    chosen.add(insideLayouts.getJSONObject(i % insideLayouts.length()));
                    counts.add(slots(chosen.get(i)));
                }
            } else {
                int pages = (pool.length() + perPage[1] - 1) / perPage[1];
                pages = Math.min(maxPages, Math.max(minPages, pages));
                if (pages % 2 == 1 && minPages % 2 == 0 && pages < maxPages) pages++;
                int placed = Math.min(pool.length(), pages * perPage[1]);
                for (int i = 0; i < pages; i++) {
                    int count = placed / pages + (i < placed % pages ? 1 : 0);
                    JSONObject layout = layoutFor(insideLayouts, Math.max(count, perPage[0]), perPage);
                    chosen.add(layout);
                    counts.add(Math.min(count, slots(layout)));
                }
            }

            JSONArray pages = new JSONArray();
            JSONObject calendar = config.optJSONObject("CALENDAR");
            int next = 0;
            for (int i = 0; i < chosen.size(); i++) {
                JSONObject page = fillPage(chosen.get(i), inside, pool, next, counts.get(i));
                next += counts.get(i);
                page.put("NUMBER_PAGE", i + 1);
                JSONArray grids = page.optJSONArray("MONTH_GRIDS");
                for (int g = 0; calendar != null && grids != null && g < grids.length(); g++) {
                    int month = calendar.getInt("MONTH_INI") - 1 + i;
                    grids.getJSONObject(g).put("MONTH", month % 12 + 1);
                    grids.getJSONObject(g).put("YEAR", calendar.getInt("YEAR_INI") + month / 12);
                }
                pages.put(page);
            }
            album.put("INSIDE", pages);
            album.put("INSIDE_PAGES", pages.length());
            return album.toString();
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("VIA_UtilsC", "Error en la maquetacion automatica", e);
            return error("makeAutoFillIn");
        }
    }

    /** {min, max} photos a page from VALUES ("n" or "min-max"), else the layouts' own range. */
    private static int[] range(String values, JSONArray layouts) throws Exception {
        int min = Integer.MAX_VALUE, max = 1;
        for (int i = 0; i < layouts.length(); i++) {
            min = Math.min(min, Math.max(1, slots(layouts.getJSONObject(i))));
            max = Math.max(max, slots(layouts.getJSONObject(i)));
        }
        if (values.matches("\\d+(-\\d+)?")) {
            String[] parts = values.split("-");
            min = Integer.parseInt(parts[0]);
            max = Integer.parseInt(parts[parts.length - 1]);
        }
        return new int[]{Math.max(1, Math.min(min, max)), Math.max(1, max)};
    }

    /** The layout with count slots, else the smallest with more within the range, else the largest. */
    private static JSONObject layoutFor(JSONArray layouts, int count, int[] perPage) throws Exception {
        JSONObject best = null, largest = layouts.getJSONObject(0);
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.getJSONObject(i);
            int slots = slots(layout);
            if (slots > slots(largest) && slots <= perPage[1]) largest = layout;
            if (slots >= count && (best == null || slots < slots(best))) best = layout;
        }
        return best == null ? largest : best;
    }

    private static int slots(JSONObject layout) {
        JSONArray fotos = layout.optJSONArray("FOTOS");
        return fotos == null ? 0 : fotos.length();
    }

    /**
     * A copy of the layout at the size of its section, editable unless it says otherwise, with
     * count photos of pool from first in its slots, each cropped to fill its slot; the other slots
     * empty.
     */
    private static JSONObject fillPage(JSONObject layout, JSONObject size, JSONArray pool, int first, int count) throws Exception {
        JSONObject page = new JSONObject(layout.toString());
        scale(page, size.getDouble("WIDTH") / page.getDouble("WIDTH"), size.getDouble("HEIGHT") / page.getDouble("HEIGHT"));
        if (!page.has("EDITABLE")) page.put("EDITABLE", 1);
        JSONArray fotos = page.optJSONArray("FOTOS");
        for (int i = 0; fotos != null && i < fotos.length(); i++) {
            JSONObject slot = fotos.getJSONObject(i);
            JSONObject image = new JSONObject().put("FILENAME", "").put("X", 0).put("Y", 0).put("WIDTH", 0).put("HEIGHT", 0);
            if (i < count && first + i < pool.length()) {
                JSONObject photo = pool.getJSONObject(first + i);
                int width = photo.optInt("WIDTH"), height = photo.optInt("HEIGHT");
                image.put("FILENAME", photo.getString("FILENAME")).put("ROTATIONS", photo.optInt("ROTATIONS"));
                if (width > 0 && height > 0) {
                    double aspect = slot.getDouble("WIDTH") / slot.getDouble("HEIGHT");
                    int cropWidth = (int) Math.min(width, Math.round(height * aspect));
                    int cropHeight = (int) Math.min(height, Math.round(width / aspect));
                    image.put("X", (width - cropWidth) / 2).put("Y", (height - cropHeight) / 2)
                            .put("WIDTH", cropWidth).put("HEIGHT", cropHeight);
                }
            }
            slot.put("IMAGE", image);
        }
        return page;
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

    /**
     * The album with new inside pages (a spread of two in a book, one page otherwise) at index
     * pageNumber, from the inside layouts with the given photos, and its pages numbered again; an
     * ERROR key when the format takes no more pages.
     */
    public String makeAddExtraPage(String albumJson, String photosJson, String insideLayoutsJson, int pageNumber) {
        try {
            JSONObject album = new JSONObject(albumJson);
            JSONArray layouts = new JSONArray(insideLayoutsJson);
            JSONArray photos = new JSONArray(photosJson);
            JSONObject inside = album.getJSONObject("CONFIG").getJSONObject("INSIDE");
            int count = spread(album), pages = album.getJSONArray("INSIDE").length();
            if (pages + count > inside.optInt("MAX_PAGES", pages) || layouts.length() == 0 || pageNumber < 0 || pageNumber > pages)
                return error("makeAddExtraPage");
            JSONArray result = new JSONArray();
            int placed = 0;
            for (int i = 0; i < pages + count; i++) {
                if (i >= pageNumber && i < pageNumber + count) {
                    JSONObject layout = layouts.getJSONObject((i - pageNumber) % layouts.length());
                    int slots = Math.min(slots(layout), photos.length() - placed);
                    result.put(fillPage(layout, inside, photos, placed, slots));
                    placed += slots;
                } else {
                    result.put(album.getJSONArray("INSIDE").get(i < pageNumber ? i : i - count));
                }
            }
            return numbered(album, result).toString();
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("VIA_UtilsC", "Error anadiendo paginas", e);
            return error("makeAddExtraPage");
        }
    }

    /**
     * The album without the inside pages of the spread at index pageNumber (two in a book, one
     * otherwise), its pages numbered again; an ERROR key when the format needs more pages.
     */
    public String makeDeletePage(String albumJson, int pageNumber) {
        try {
            JSONObject album = new JSONObject(albumJson);
            JSONArray pages = album.getJSONArray("INSIDE");
            int count = spread(album);
            if (pages.length() - count < album.getJSONObject("CONFIG").getJSONObject("INSIDE").optInt("MIN_PAGES", 1)
                    || pageNumber < 0 || pageNumber + count > pages.length())
                return error("makeDeletePage");
            JSONArray result = new JSONArray();
            for (int i = 0; i < pages.length(); i++)
                if (i < pageNumber || i >= pageNumber + count) result.put(pages.get(i));
            return numbered(album, result).toString();
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("VIA_UtilsC", "Error eliminando paginas", e);
            return error("makeDeletePage");
        }
    }

    /** Pages of a spread: two in a photo book, one in the other products. */
    private static int spread(JSONObject album) {
        return album.optInt("TIPO_PRODUCTO") == 2 ? 2 : 1;
    }

    /** The album with these inside pages, numbered from 1 (from the second when the first is blank). */
    private static JSONObject numbered(JSONObject album, JSONArray pages) throws Exception {
        boolean firstBlank = "DISABLED".equals(album.getJSONObject("CONFIG").getJSONObject("INSIDE").optString("FIRST_WHITE"));
        for (int i = 0; i < pages.length(); i++)
            if (!firstBlank || i > 0) pages.getJSONObject(i).put("NUMBER_PAGE", firstBlank ? i : i + 1);
        album.put("INSIDE", pages);
        album.put("INSIDE_PAGES", pages.length());
        return album;
    }

    private static void scale(JSONObject object, double fx, double fy) throws Exception {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            // A photo's IMAGE is its crop in the photo's own pixels, which no page size changes.
            if (value instanceof JSONObject && !key.equals("IMAGE")) scale((JSONObject) value, fx, fy);
            else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++)
                    if (array.get(i) instanceof JSONObject) scale(array.getJSONObject(i), fx, fy);
            } else if (value instanceof Number) {
                if (key.equals(HORIZONTAL[0]) || key.equals(HORIZONTAL[1])) object.put(key, Math.round(((Number) value).doubleValue() * fx));
                else if (key.equals(VERTICAL[0]) || key.equals(VERTICAL[1])) object.put(key, Math.round(((Number) value).doubleValue() * fy));
            }
        }
    }

    private static String error(String operation) {
        return "{\"ERROR\":\"" + operation + "\"}";
    }
}
