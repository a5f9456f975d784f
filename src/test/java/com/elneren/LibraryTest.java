/*
 * Exercises the saved-album library under Robolectric. save builds an empty album as the editor
 * stores it and writes it through CompositionManager; the tests then open Library through
 * FlowProcess and drive its product tabs and grid. The first test checks that the tabs filter the
 * grid, that duplicate and delete change the item count and remove both files, and that edit opens
 * HomeEditAlbum with the chosen album in FlowProcess under "JSON". The second rewrites a saved
 * album without its CONFIG object and checks that the editor still opens it. State is shared
 * through the FlowProcess and DatabaseManager singletons and AppConfig's static values.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elneren.activities.Home;
import com.elneren.activities.library.Library;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.cart2.FormatsJsonTable;
import com.elneren.database.DatabaseManager;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.CompositionManager;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.VIA_UtilsC;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.elneren.editor.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** An empty album of the format composed and kept in the library, as the editor saves it. */
    private static String save(Home home, String product, String format, String orientation) throws Exception {
        // Takes the JSON of the FormatsJsonTable row whose Producto and Formato match; [0][0] is
        // the first column of the first row, so an unknown pair fails here rather than later.
        JSONObject config = new JSONObject(((FormatsJsonTable) DatabaseManager.getInstance().getTable((short) 2))
                .query(new String[]{"JSON"}, "Producto=? AND Formato=?", new String[]{product, format}, null)[0][0]);
        // The composition places one photo per page by the NUM_FOTOS_PER_PAG method, and its
        // PRODUCT and ORIENTATION match the layout files read below.
        config.put("COMPOSITION", new JSONObject().put("METHOD", "NUM_FOTOS_PER_PAG").put("VALUES", "1").put("THEME", "classic")
                .put("STYLE", "classic_white").put("PRODUCT", product).put("ORIENTATION", orientation));
        config.put("INFO_DEVICE", new JSONObject());
        // Only product "3" gets a CALENDAR block with a starting month and year; the other
        // products are saved without one.
        if (product.equals("3")) config.put("CALENDAR", new JSONObject().put("MONTH_INI", 1).put("YEAR_INI", 2027));
        JSONObject layouts = new JSONObject();
        // Each section letter gives a layout asset path, e.g. section c, orientation h and product
        // 2 give system/layouts/c_h_2.json, and only the array under the section's own key is
        // kept.
        for (String[] section : new String[][]{{"c", "COVER"}, {"i", "INSIDE"}, {"b", "BACKCOVER"}})
            layouts.put(section[1], new AppUtilities().parseJsonStream(home.getAssets().open(
                    "system/layouts/" + section[0] + "_" + orientation + "_" + product + ".json")).getJSONArray(section[1]));
        // Every section has an empty photo list, so the saved album holds layouts but no photos.
        JSONObject none = new JSONObject().put("COVER", new JSONArray()).put("INSIDE", new JSONArray()).put("BACKCOVER", new JSONArray());
        // makeAutoFillIn works on the serialized CONFIG, LAYOUTS and PHOTOS object and returns the
        // album as a string, which is parsed back so TIPO_PRODUCTO can be added.
        JSONObject album = new JSONObject(new VIA_UtilsC().makeAutoFillIn(new JSONObject().put("CONFIG", config)
                .put("LAYOUTS", layouts).put("PHOTOS", none).toString()));
        album.put("TIPO_PRODUCTO", Integer.parseInt(product));
        CompositionManager manager = new CompositionManager();
        String name = manager.generateCompositionName(product, orientation);
        // Waits 5 ms after the name is generated, so successive calls to save are spaced apart in
        // time.
        Thread.sleep(5);
        // The 20 by 20 bitmap is the thumbnail saved with the album; the final 0 is the same value
        // readComposition is given in the second test.
        manager.saveComposition(name, album.toString(), Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), 0);
        return name;
    }

    /**
     * One child of tabScroll per product tab, so two tabs mean two products have saved albums.
     */
    private static int tabs(Library library) {
        return ((LinearLayout) TestSupport.view(library, R.id.tabScroll)).getChildCount();
    }

    /**
     * Counts the adapter's items, not laid-out children, so it holds before the grid is drawn.
     */
    private static int items(Library library) {
        return ((GridView) TestSupport.view(library, R.id.gridView)).getAdapter().getCount();
    }

    @Test
    public void savedCompositionsAreListedByProductAndCanBeDuplicatedDeletedAndEdited() throws Exception {
        Home home = TestSupport.home();
        // Two books of different formats and orientations and one calendar are saved; the first
        // book's name is kept to find it in the grid later.
        String book = save(home, "2", "101", "h");
        save(home, "2", "102", "v");
        save(home, "3", "201", "h");

        FlowProcess.FlowParams params = new FlowProcess.FlowParams(Library.class.getName());
        // PRODUCT_TAB 2 asks Library to open on the books' tab, which is why two items are listed
        // at first.
        params.putExtra("PRODUCT_TAB", 2);
        FlowProcess.getInstance().startScreenFromParams(home, params);
        Library library = TestSupport.next(home);
        TestSupport.waitFor(() -> tabs(library) == 2 && items(library) == 2);
        assertEquals("Photo books", ((TextView) ((LinearLayout) TestSupport.view(library, R.id.tabScroll)).getChildAt(0)).getText().toString());

        ((LinearLayout) TestSupport.view(library, R.id.tabScroll)).getChildAt(1).performClick();
        TestSupport.waitFor(() -> items(library) == 1);
        ((LinearLayout) TestSupport.view(library, R.id.tabScroll)).getChildAt(0).performClick();
        TestSupport.waitFor(() -> items(library) == 2);

        GridView grid = TestSupport.view(library, R.id.gridView);
        // Clicking the item's view selects it, and onItemClick then acts on that selection;
        // duplicating adds a third item.
        grid.getAdapter().getView(0, null, grid).performClick();
        library.onItemClick("DUPLICATE");
        TestSupport.waitFor(() -> items(library) == 3);

        // The copy is at position 2, after the two originals; deleting it must remove both its
        // .json file and the .img file of the same name.
        grid.getAdapter().getView(2, null, grid).performClick();
        String copy = (String) grid.getAdapter().getItem(2);
        library.onItemClick("DELETE");
        TestSupport.waitFor(() -> items(library) == 2);
        assertFalse(new File(AppConfiguration.libraryPath, copy).exists());
        assertFalse(new File(AppConfiguration.libraryPath, copy.replace(".json", ".img")).exists());

        // A book was composed before, then a calendar
        String[][] bookOptions = {{"PRODUCT", "2"}, {"ORIENTATION", "h"}, {"LAYOUT_INSIDE", "i_h_2.json"}, {"STYLE", "classic_blue"}};
        String[][] calendarOptions = {{"PRODUCT", "3"}, {"ORIENTATION", "h"}, {"LAYOUT_INSIDE", "i_h_3.json"}, {"STYLE", "travel"}};
        // Options are saved for a book and then a calendar, so the stored options end with the
        // calendar's; the last assert checks that editing still takes the album's own style,
        // classic_white.
        for (String[][] product : new String[][][]{bookOptions, calendarOptions}) {
            for (String[] option : product) AppConfig.setValue(option[0], option[1]);
            AppConfig.save(home);
        }
        grid.getAdapter().getView(0, null, grid).performClick();
        String chosen = (String) grid.getAdapter().getItem(0);
        // Item 0 is the first saved book; startsWith is used because the listed entry carries more
        // than the generated name, e.g. the ".json" ending replaced above.
        assertTrue(chosen.startsWith(book));
        library.onItemClick("EDIT");
        HomeEditAlbum editor = TestSupport.next(library);
        // FROM 0 and ID_FORMATO 101 show that the editor got the chosen book, format 101, and not
        // the copy or another book.
        assertEquals(0, FlowProcess.getInstance().getInt("FROM", -1));
        TestSupport.waitFor(() -> FlowProcess.getInstance().getJsonObject("JSON", null) != null);
        assertEquals(101, FlowProcess.getInstance().getJsonObject("JSON", null).getJSONObject("CONFIG").getJSONObject("GENERIC").getInt("ID_FORMATO"));

        ViewPager pager = TestSupport.waitForView(editor, R.id.pager);
        TestSupport.waitFor(() -> pager.getAdapter() != null && pager.getVisibility() == View.VISIBLE);
        // Adds a page after the page at pager position 3; the album then reports 22 inside pages.
        pager.setCurrentItem(3);
        editor.findViewById(R.id.action_add).performClick();
        TestSupport.waitFor(() -> FlowProcess.getInstance().getJsonObject("JSON", null).optInt("INSIDE_PAGES") == 22);
        JSONObject added = FlowProcess.getInstance().getJsonObject("JSON", null).getJSONArray("INSIDE").getJSONObject(4);
        // The page added at INSIDE index 4 must be a book page: its IDENTIFIER is not 20 and it
        // has no MONTH_GRIDS, so the stored calendar options were not used.
        assertTrue(added.toString(), added.getInt("IDENTIFIER") != 20 && !added.has("MONTH_GRIDS"));
        assertEquals("classic_white", AppConfig.getValue("STYLE"));
    }

    @Test
    public void albumOfTheOldFormatOpensInTheEditor() throws Exception {
        Home home = TestSupport.home();
        String name = save(home, "2", "101", "h");
        CompositionManager manager = new CompositionManager();
        JSONObject album = manager.readComposition(name, 0);
        album.remove("CONFIG");
        album.put("THEME", "classic").put("STYLE", "classic_white").put("ORIENTATION", "h");
        // A null bitmap writes the album again without a new thumbnail.
        manager.saveComposition(name, album.toString(), null, 0);

        FlowProcess.getInstance().startScreenFromParams(home, new FlowProcess.FlowParams(Library.class.getName()));
        Library library = TestSupport.next(home);
        // With only this book saved, one tab and one item are expected.
        TestSupport.waitFor(() -> tabs(library) == 1 && items(library) == 1);
        GridView grid = TestSupport.view(library, R.id.gridView);
        grid.getAdapter().getView(0, null, grid).performClick();
        library.onItemClick("EDIT");
        HomeEditAlbum editor = TestSupport.next(library);
        ViewPager pager = TestSupport.waitForView(editor, R.id.pager);
        TestSupport.waitFor(() -> pager.getAdapter() != null && pager.getVisibility() == View.VISIBLE);
        // The pager shows 12 pages for the rewritten album.
        assertEquals(12, pager.getAdapter().getCount());
    }
}
