/*
 * Follows prints from the gallery to the cart. The test opens the prints manager, picks two of
 * three device photos in GalleryAndroid, and gets one row per photo at one copy each. It then sets
 * the first print to 3 copies in HomeManagerPrintsEdit and checks that leaving and reopening keeps
 * both rows. Finally it uses the shopping action and checks that ShoppingCartMain is started and
 * the cart table holds the prints. Each result is carried back by hand, by handing the started
 * screen's result code and intent to the prints screen.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elneren.activities.Home;
import com.elneren.activities.gallery.GalleryAndroid;
import com.elneren.activities.manager_products.HomeManagerPrints;
import com.elneren.activities.manager_products.HomeManagerPrintsEdit;
import com.elneren.activities.shopping_cart.ShoppingCartMain;
import com.elneren.cart2.CartTable;
import com.elneren.database.DatabaseManager;
import com.viaindice_chrismas.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PrintsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds the row anew from the adapter on each call, so it reflects data changed after an
     * edit.
     */
    private static View row(HomeManagerPrints prints, int position) {
        ListView list = TestSupport.view(prints, R.id.listItems);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void printsChosenFromTheGalleryAreEditedKeptAndPutInTheCart() throws Exception {
        TestSupport.deviceGallery(temp.getRoot(), "Camera", 3);
        Home home = TestSupport.home();
        HomeManagerPrints prints = TestSupport.openPrints(home);

        prints.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // action_add starts the gallery for a result, and that same intent is used to build
        // GalleryAndroid.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(prints).getNextStartedActivityForResult();
        GalleryAndroid gallery = Robolectric.buildActivity(GalleryAndroid.class, pick.intent).setup().visible().get();
        ListView albums = TestSupport.waitForView(gallery, android.R.id.list);
        // The three photos are in one album, Camera, so the album list has one entry.
        TestSupport.waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1);
        gallery.onAlbumSelected(0);
        android.widget.GridView grid = TestSupport.waitForView(gallery, R.id.gridView);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Clicking two grid items selects them, and the gallery's action_add returns them as its
        // result.
        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(1, null, grid).performClick();
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Shadows.shadowOf(prints).receiveResult(pick.intent, Shadows.shadowOf(gallery).getResultCode(), Shadows.shadowOf(gallery).getResultIntent());

        ListView list = TestSupport.view(prints, R.id.listItems);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(prints, 0);
        assertEquals("10x15", text(first, R.id.textFormat));
        assertEquals("(1 copy)", text(first, R.id.textUnits));
        // One copy costs 0,25 €, shown with a decimal comma and the euro sign.
        assertEquals("0,25 \u20ac", text(first, R.id.textPrice));

        first.findViewById(R.id.imageEdit).performClick();
        ShadowActivity.IntentForResult edit = Shadows.shadowOf(prints).getNextStartedActivityForResult();
        HomeManagerPrintsEdit editor = Robolectric.buildActivity(HomeManagerPrintsEdit.class, edit.intent).setup().get();
        ((NumberPicker) editor.findViewById(R.id.numberPickerMin)).setValue(3);
        editor.findViewById(R.id.buttonProduct).performClick();
        Shadows.shadowOf(prints).receiveResult(edit.intent, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        assertEquals("(3 copies)", text(row(prints, 0), R.id.textUnits));
        assertEquals("0,75 \u20ac", text(row(prints, 0), R.id.textPrice));

        prints.onBackPressed();
        // Waits until the prints screen has finished before opening it again, so the second screen
        // reads what the first one kept.
        TestSupport.waitFor(prints::isFinishing);
        HomeManagerPrints again = TestSupport.openPrints(home);
        assertEquals(2, ((ListView) TestSupport.view(again, R.id.listItems)).getAdapter().getCount());
        assertEquals("(3 copies)", text(row(again, 0), R.id.textUnits));

        TestSupport.forgetStarted(again);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_shopping));
        TestSupport.waitFor(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        Intent cart = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(ShoppingCartMain.class.getName(), cart.getComponent().getClassName());
        // One cart row remains, with numCopias 4: the first print's 3 copies plus the second
        // print's 1 copy.
        String[][] rows = ((CartTable) DatabaseManager.getInstance().getTable((short) 6))
                .query(new String[]{"producto", "formato", "numCopias"}, null, null, null);
        assertNotNull(rows);
        assertEquals(1, rows.length);
        assertEquals("1", rows[0][0]);
        assertEquals("1", rows[0][1]);
        assertEquals("4", rows[0][2]);
        // The prints screen finishes once the cart is started.
        assertTrue(again.isFinishing());
    }
}
