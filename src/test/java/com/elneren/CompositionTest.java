/*
 * Checks how chosen photos are composed into a product before the editor opens. setUp writes 25
 * device photos of 60x30 into the IMAGES setting as JSON. chooseProduct fills the product, format
 * and layout settings that the flow screens read through AppConfig. Each test walks the flow
 * screens through FlowProcess, and composedAlbum reads the album JSON that HomeProcessing leaves
 * under DATA. The tests cover book placement and page count, calendar month order, and skipping
 * the style grid when a theme has a single style.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.elneren.activities.Home;
import com.elneren.activities.autofill.HomeCoverImages;
import com.elneren.activities.autofill.HomeDate;
import com.elneren.activities.autofill.HomePhotosPerPage;
import com.elneren.activities.autofill.HomeProcessing;
import com.elneren.activities.autofill.HomeTheme;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.editor.AppConfig;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CompositionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Home home;
    private List<String> photos;

    @Before
    public void setUp() throws Exception {
        // Twenty-five photos give a book one cover photo plus 24 photos for the inside pages,
        // which bookPlacesEveryPhotoOnceWithinTheFormatsPages counts.
        File album = TestSupport.deviceGallery(temp.getRoot(), "Camera", 25);
        home = TestSupport.home();
        JSONArray images = new JSONArray();
        photos = new ArrayList<>();
        for (File file : album.listFiles()) {
            photos.add(file.getAbsolutePath());
            // Each entry's id is its 1-based position, taken from photos.size() after the add: the
            // first file gets id 1 and the last gets 25.
            images.put(new JSONObject().put("name", file.getName()).put("path", file.getAbsolutePath()).put("url", "")
                    .put("orientation", 0).put("id", photos.size()).put("idGooglePhotos", "").put("width", 60).put("height", 30));
        }
        AppConfig.setValue("IMAGES", images.toString());
    }

    /**
     * Builds the three layout names from orientation and product. For example, product "2" with
     * orientation "h" gives c_h_2.json, i_h_2.json and b_h_2.json.
     */
    private void chooseProduct(String product, String option, String format, String orientation) {
        AppConfig.setValue("PRODUCT", product);
        AppConfig.setValue("PRODUCT_OPTION", option);
        AppConfig.setValue("FORMAT", format);
        AppConfig.setValue("ORIENTATION", orientation);
        AppConfig.setValue("LAYOUT_COVER", "c_" + orientation + "_" + product + ".json");
        AppConfig.setValue("LAYOUT_INSIDE", "i_" + orientation + "_" + product + ".json");
        AppConfig.setValue("LAYOUT_BACKCOVER", "b_" + orientation + "_" + product + ".json");
    }

    /**
     * Opens the theme screen through FlowProcess and waits until its group list holds two groups,
     * because the tests select groups 0 and 1 by index.
     */
    private HomeTheme themes() throws Exception {
        FlowProcess.getInstance().startScreen(home, HomeTheme.class.getName());
        HomeTheme theme = TestSupport.next(home);
        ListView groups = TestSupport.waitForView(theme, R.id.listItems);
        TestSupport.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
        return theme;
    }

    /** The album that HomeProcessing composes and hands to the editor. */
    private JSONObject composedAlbum(HomePhotosPerPage perPage) throws Exception {
        // Confirming the photos-per-page screen starts HomeProcessing. That screen composes the
        // album and then starts HomeEditAlbum, and FlowProcess must hold FROM as 2 and the album
        // JSON under DATA.
        perPage.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        HomeProcessing processing = TestSupport.next(perPage);
        TestSupport.waitFor(() -> Shadows.shadowOf(processing).peekNextStartedActivity() != null);
        assertEquals(HomeEditAlbum.class.getName(), Shadows.shadowOf(processing).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(2, FlowProcess.getInstance().getInt("FROM", 0));
        return new JSONObject(FlowProcess.getInstance().getString("DATA", null));
    }

    /**
     * Collects each slot's FILENAME over all pages in page order and skips empty names, so empty
     * slots are not counted. Repeats are kept, so the list's size shows whether a photo was placed
     * twice.
     */
    private static List<String> placed(JSONArray pages) throws Exception {
        List<String> files = new ArrayList<>();
        for (int p = 0; p < pages.length(); p++) {
            JSONArray fotos = pages.getJSONObject(p).getJSONArray("FOTOS");
            for (int f = 0; f < fotos.length(); f++) {
                String file = fotos.getJSONObject(f).getJSONObject("IMAGE").getString("FILENAME");
                if (!file.isEmpty()) files.add(file);
            }
        }
        return files;
    }

    @Test
    public void bookPlacesEveryPhotoOnceWithinTheFormatsPages() throws Exception {
        chooseProduct("2", "hard_1", "101", "h");
        HomeTheme theme = themes();
        theme.onGroupSelected(0);
        GridView styles = TestSupport.waitForView(theme, R.id.gridView);
        // Group 0 offers three styles. Clicking the second one sets STYLE to classic_white and
        // THEME to classic.
        TestSupport.waitFor(() -> styles.getAdapter() != null && styles.getAdapter().getCount() == 3);
        styles.getAdapter().getView(1, null, styles).performClick();
        assertEquals("classic_white", AppConfig.getValue("STYLE"));
        assertEquals("classic", AppConfig.getValue("THEME"));

        HomeCoverImages covers = TestSupport.next(theme);
        GridView grid = TestSupport.view(covers, R.id.gridView);
        // Choosing grid position 7 makes photos.get(7) the cover photo, as asserted below.
        grid.performItemClick(null, 7, 7);
        HomePhotosPerPage perPage = TestSupport.next(covers);
        JSONObject album = composedAlbum(perPage);

        JSONObject cover = album.getJSONArray("COVER").getJSONObject(0);
        assertEquals(photos.get(7), cover.getJSONArray("FOTOS").getJSONObject(0).getJSONObject("IMAGE").getString("FILENAME"));
        assertEquals(3000, cover.getInt("WIDTH"));
        List<String> inside = placed(album.getJSONArray("INSIDE"));
        Set<String> all = new HashSet<>(inside);
        all.add(photos.get(7));
        // The 24 inside entries plus the cover make a set of all 25 photos only if the 24 are
        // distinct and exclude the cover, so each photo is placed exactly once.
        assertEquals(24, inside.size());
        assertEquals(new HashSet<>(photos), all);
        int pages = album.getInt("INSIDE_PAGES");
        // The page count must fall in 20 to 60 and match the number of page objects in INSIDE.
        assertTrue(pages >= 20 && pages <= 60);
        assertEquals(pages, album.getJSONArray("INSIDE").length());
        JSONObject slot = album.getJSONArray("INSIDE").getJSONObject(0).getJSONArray("FOTOS").getJSONObject(0);
        JSONObject crop = slot.getJSONObject("IMAGE");
        // The crop's width-to-height ratio must match its slot's ratio within 0.05. For a 2:1
        // slot, a crop of 1.97 passes and one of 1.9 fails.
        assertEquals(slot.getDouble("WIDTH") / slot.getDouble("HEIGHT"), crop.getDouble("WIDTH") / crop.getDouble("HEIGHT"), 0.05);
    }

    @Test
    public void calendarStartsAtTheChosenMonth() throws Exception {
        chooseProduct("3", "wall_1", "201", "h");
        // OBJECT_STYLE, THEME and STYLE are set directly, so the flow can start at the date screen
        // without visiting the theme screen.
        AppConfig.setValue("OBJECT_STYLE", new JSONObject().put("NAME", "classic").put("type", "THEMATIC")
                .put("method", "NUM_FOTOS_PER_PAG").put("covers", new JSONArray()).put("fondos", new JSONArray()).toString());
        AppConfig.setValue("THEME", "classic");
        AppConfig.setValue("STYLE", "classic");
        FlowProcess.getInstance().startScreen(home, HomeDate.class.getName());
        HomeDate date = TestSupport.next(home);
        // Next calendar year goes into the year picker, and DATE is stored as month slash year,
        // such as "11/" followed by that year.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ((NumberPicker) TestSupport.view(date, R.id.numberPickerMonth)).setValue(11);
        ((NumberPicker) TestSupport.view(date, R.id.numberPickerYear)).setValue(year);
        date.findViewById(R.id.buttonProduct).performClick();
        assertEquals("11/" + year, AppConfig.getValue("DATE"));

        JSONArray months = composedAlbum(TestSupport.next(date)).getJSONArray("INSIDE");
        // Twelve month pages start at month 11, so the third page wraps to month 1 of the
        // following year: 11, 12, 1.
        assertEquals(12, months.length());
        JSONObject first = months.getJSONObject(0).getJSONArray("MONTH_GRIDS").getJSONObject(0);
        JSONObject third = months.getJSONObject(2).getJSONArray("MONTH_GRIDS").getJSONObject(0);
        assertEquals(11, first.getInt("MONTH"));
        assertEquals(year, first.getInt("YEAR"));
        assertEquals(1, third.getInt("MONTH"));
        assertEquals(year + 1, third.getInt("YEAR"));
    }

    @Test
    public void themeWithOneStyleSkipsTheStyles() throws Exception {
        chooseProduct("2", "hard_1", "101", "h");
        HomeTheme theme = themes();
        // Group 1 has a single style, so selecting it sets STYLE to travel and goes straight on to
        // the cover images screen.
        theme.onGroupSelected(1);
        assertEquals("travel", AppConfig.getValue("STYLE"));
        Activity next = TestSupport.next(theme);
        assertTrue(next instanceof HomeCoverImages);
    }
}
