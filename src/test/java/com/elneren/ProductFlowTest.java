/*
 * Walks the product choice screens, HomeProducts, HomeFormat, HomeLayout, HomeOrientation and
 * DetailsProduct, and checks what each choice leaves in AppConfig and FlowProcess. clickRow fires
 * the list's own item click, while clickInRow clicks a view inside a row, so each screen is
 * reached the way its listeners expect. One test picks a card layout group, answers the gallery's
 * request with three photos, and checks that HomeProcessing composes the inside pages in the
 * group's order. AppConfiguration.orientationMode is static and is set by one test, so tearDown
 * resets it after each test.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elneren.activities.Home;
import com.elneren.activities.autofill.HomeFormat;
import com.elneren.activities.autofill.HomeGallery;
import com.elneren.activities.autofill.HomeLayout;
import com.elneren.activities.autofill.HomeOrientation;
import com.elneren.activities.autofill.HomeProducts;
import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import android.app.AlertDialog;

import com.elneren.activities.autofill.HomeProcessing;
import com.elneren.editor.SelectedImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elneren.activities.DetailsProduct;
import org.robolectric.Robolectric;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class ProductFlowTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Resetting to "" keeps tests that run later out of mode A, since the static value
        // outlives each test.
        AppConfiguration.orientationMode = "";
    }

    /** Clicks row position of the screen's list. */
    private static void clickRow(Activity screen, int position) {
        ListView list = TestSupport.view(screen, R.id.listView);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    /** Clicks a view of HomeProducts' row position. */
    private static void clickInRow(HomeProducts screen, int position, int id) {
        ListView list = TestSupport.view(screen, R.id.listView);
        list.getAdapter().getView(position, null, list).findViewById(id).performClick();
    }

    @Test
    public void bookStartsAfreshAndGoesThroughOptionAndFormatToThePhotos() throws Exception {
        Home home = TestSupport.home();
        // THEME and MIN_MAX are set before the book menu is chosen; choosing it clears both and
        // sets PRODUCT to "2".
        AppConfig.setValue("THEME", "classic");
        AppConfig.setValue("MIN_MAX", "1");
        TestSupport.clickMenu(home, "Photo books");
        HomeProducts products = TestSupport.next(home);
        assertEquals("2", AppConfig.getValue("PRODUCT"));
        assertNull(AppConfig.getValue("THEME"));
        assertNull(AppConfig.getValue("MIN_MAX"));

        // The first option's button selects hard_1, which offers two formats.
        clickInRow(products, 0, R.id.buttonProduct);
        HomeFormat format = TestSupport.next(products);
        assertEquals("hard_1", AppConfig.getValue("PRODUCT_OPTION"));
        assertEquals(2, ((ListView) TestSupport.view(format, R.id.listView)).getAdapter().getCount());

        // Format row 1 sets format 102, with an inside height of 3000 and orientation v, and the
        // inside layout name i_v_2.json is built from that orientation and product 2.
        clickRow(format, 1);
        assertTrue(TestSupport.next(format) instanceof HomeGallery);
        assertEquals("102", AppConfig.getValue("FORMAT"));
        assertEquals(3000, AppConfig.getFormatJson().getJSONObject("INSIDE").getInt("HEIGHT"));
        assertEquals("v", AppConfig.getValue("ORIENTATION"));
        assertEquals("i_v_2.json", AppConfig.getValue("LAYOUT_INSIDE"));
    }

    @Test
    public void cardIsComposedOfTheChosenLayoutGroupInItsOrder() throws Exception {
        File album = TestSupport.deviceGallery(temp.getRoot(), "Camera", 3);
        Home home = TestSupport.home();
        TestSupport.clickMenu(home, "Greeting cards");
        HomeProducts products = TestSupport.next(home);
        clickInRow(products, 0, R.id.buttonProduct);
        HomeFormat format = TestSupport.next(products);
        clickRow(format, 0);
        HomeLayout layout = TestSupport.next(format);
        android.widget.GridView grid = TestSupport.view(layout, R.id.gridView);
        // Three layout groups are listed; idling the main looper lets the grid lay out its three
        // children before they are counted.
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(3, grid.getChildCount());
        // Choosing the second group sets the image limit to 3 and stores the group's layouts as a
        // JSON array under LAYOUT_INSIDE.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageView).performClick();

        HomeGallery gallery = TestSupport.next(layout);
        assertEquals(3, FlowProcess.getInstance().getInt("KEY_LIMIT_IMAGES", 0));
        JSONArray group = new JSONArray(AppConfig.getValue("LAYOUT_INSIDE"));

        // Takes item 0 of the dialog that the gallery screen shows, which leads to the request for
        // images answered below.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent request = Shadows.shadowOf(gallery).getNextStartedActivityForResult().intent;
        JSONArray images = new JSONArray();
        // Each photo becomes a SelectedImage numbered from 1, since images.length() + 1 is read
        // before the put: 1, 2, 3.
        for (File photo : album.listFiles()) images.put(new SelectedImage(photo.getAbsolutePath(), "0", 0, images.length() + 1).toJson());
        Shadows.shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("IMAGES_SELECTED", images.toString()));
        HomeProcessing processing = TestSupport.next(gallery);
        // Waits until HomeProcessing starts its next screen, by which time DATA holds the composed
        // album.
        TestSupport.waitFor(() -> Shadows.shadowOf(processing).peekNextStartedActivity() != null);
        JSONArray pages = new JSONObject(FlowProcess.getInstance().getString("DATA", null)).getJSONArray("INSIDE");
        // The album has one inside page per layout of the group, each page's IDENTIFIER matching
        // the layout at the same index.
        assertEquals(group.length(), pages.length());
        for (int i = 0; i < group.length(); i++)
            assertEquals(group.getJSONObject(i).getInt("IDENTIFIER"), pages.getJSONObject(i).getInt("IDENTIFIER"));
    }

    @Test
    public void modeAChoosesTheOptionByOrientation() throws Exception {
        Home home = TestSupport.home();
        // In mode A the orientation screen lists three rows; clicking textItem of row 1 sets
        // option hard_1, orientation v, format 102, and all three layout names built from v and
        // product 2.
        AppConfiguration.orientationMode = "A";
        AppConfig.setValue("PRODUCT", "2");
        FlowProcess.getInstance().startScreen(home, HomeOrientation.class.getName());
        HomeOrientation orientation = TestSupport.next(home);
        ListView list = TestSupport.view(orientation, R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(3, list.getChildCount());
        list.getAdapter().getView(1, null, list).findViewById(R.id.textItem).performClick();

        assertTrue(TestSupport.next(orientation) instanceof HomeGallery);
        assertEquals("hard_1", AppConfig.getValue("PRODUCT_OPTION"));
        assertEquals("v", AppConfig.getValue("ORIENTATION"));
        assertEquals("102", AppConfig.getValue("FORMAT"));
        assertEquals(3000, AppConfig.getFormatJson().getJSONObject("INSIDE").getInt("HEIGHT"));
        assertEquals("c_v_2.json", AppConfig.getValue("LAYOUT_COVER"));
        assertEquals("i_v_2.json", AppConfig.getValue("LAYOUT_INSIDE"));
        assertEquals("b_v_2.json", AppConfig.getValue("LAYOUT_BACKCOVER"));
    }

    @Test
    public void backFromTheFormatsReturnsToTheOptions() throws Exception {
        Home home = TestSupport.home();
        TestSupport.clickMenu(home, "Calendars");
        HomeProducts products = TestSupport.next(home);
        clickInRow(products, 0, R.id.buttonProduct);
        HomeFormat format = TestSupport.next(products);
        assertTrue(products.isFinishing());

        format.onBackPressed();
        assertTrue(format.isFinishing());
        assertTrue(TestSupport.next(format) instanceof HomeProducts);
    }

    @Test
    public void detailsOfAnOptionChooseItLikeItsButton() throws Exception {
        Home home = TestSupport.home();
        TestSupport.clickMenu(home, "Photo books");
        HomeProducts products = TestSupport.next(home);
        clickInRow(products, 1, R.id.buttonProductInfo);
        Intent request = Shadows.shadowOf(products).getNextStartedActivityForResult().intent;
        DetailsProduct details = Robolectric.buildActivity(DetailsProduct.class, request).setup().get();
        assertEquals("Soft cover, satin paper", ((TextView) TestSupport.view(details, R.id.textProductDesc)).getText().toString());

        // DetailsProduct's button returns a result that moves HomeProducts on to HomeFormat with
        // soft_1 selected, as the row's own button would.
        details.findViewById(R.id.buttonProduct).performClick();
        Shadows.shadowOf(products).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(details).getResultIntent());
        assertTrue(TestSupport.next(products) instanceof HomeFormat);
        assertEquals("soft_1", AppConfig.getValue("PRODUCT_OPTION"));
    }
}
