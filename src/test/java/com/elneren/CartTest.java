/*
 * Runs the shopping cart end to end under Robolectric. A four-photo device album is opened in the
 * book editor, and buying it leads to the product chooser. Two prints are then written straight
 * into the cart table, and picking the book opens the cart screen. The test checks rows, prices
 * and total, and removes the book. It then deletes one print's photo file so checkout shows the
 * missing-photo alert instead of moving on, and finally empties the cart to check its empty state.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.activities.Home;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.activities.shopping_cart.ShoppingCartChooseProduct;
import com.elneren.activities.shopping_cart.ShoppingCartMain;
import com.elneren.cart.AlbumCartItem;
import com.elneren.cart2.CartTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.Photo;
import com.viaindice_chrismas.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Counts the rows of the table with the given id by querying only its id column, and treats a
     * null result as zero rows.
     */
    private static int count(String table, short id) {
        String[][] rows = DatabaseManager.getInstance().getTable(id).query(new String[]{"id"}, null, null, null);
        return rows == null ? 0 : rows.length;
    }

    @Test
    public void boughtBookAndPrintsAreListedPricedRemovedAndChecked() throws Exception {
        File album = TestSupport.deviceGallery(temp.getRoot(), "Camera", 4);
        Home home = TestSupport.home();
        // The cart must start empty, so every count and total below comes from this test alone.
        assertEquals(0, ((CartTable) DatabaseManager.getInstance().getTable((short) 6)).getCart(home.getContentResolver(), home).getItems().size());
        HomeEditAlbum editor = TestSupport.editBook(home, album);
        TestSupport.forgetStarted(editor);
        editor.findViewById(R.id.action_buy).performClick();
        // The next screen starts after the click, so the test polls until a started activity is
        // queued before taking it.
        TestSupport.waitFor(() -> Shadows.shadowOf(editor).peekNextStartedActivity() != null);
        ShoppingCartChooseProduct choose = TestSupport.next(editor);
        ListView options = TestSupport.view(choose, R.id.listView);
        assertEquals("Book 30x21  24,90 \u20ac", options.getAdapter().getItem(0).toString());

        File[] files = album.listFiles();
        // These prints go into the cart table before the book is chosen, so the cart screen opened
        // next lists them beside the book.
        ArrayList<Photo> prints = new ArrayList<>();
        prints.add(new Photo(1, 1, files[0].getAbsolutePath(), 2));
        prints.add(new Photo(2, 2, files[1].getAbsolutePath(), 1));
        ((CartTable) DatabaseManager.getInstance().getTable((short) 6)).replaceItems(prints);

        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        ShoppingCartMain cart = TestSupport.next(choose);
        ListView items = TestSupport.view(cart, R.id.listItems);
        assertEquals(3, items.getAdapter().getCount());
        // Three rows: the book plus two prints. The book costs 24,90 €, which leaves 0,95 € of the
        // total for the prints.
        assertEquals("Total 25,85 \u20ac", ((TextView) TestSupport.view(cart, R.id.textTotal)).getText().toString());

        // The book's row is found by its type, so the check holds whatever order the adapter gives
        // the rows.
        int albumRow = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i) instanceof AlbumCartItem) albumRow = i;
        View albumView = items.getAdapter().getView(albumRow, null, items);
        assertEquals("24,90 \u20ac", ((TextView) albumView.findViewById(R.id.textPrice)).getText().toString());
        // Clicking selects the row, and DELETE removes the selected item, leaving two rows and
        // none in table 8.
        items.performItemClick(albumView, albumRow, albumRow);
        cart.onItemClick("DELETE");
        assertEquals(2, items.getAdapter().getCount());
        assertEquals(0, count("carrito_albums", (short) 8));

        // With the second print's file gone, checkout shows the PHOTO_MISSING alert and must not
        // start any activity.
        assertTrue(files[1].delete());
        TestSupport.forgetStarted(cart);
        cart.findViewById(R.id.buttonProduct).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(cart.getString(R.string.PHOTO_MISSING),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(Shadows.shadowOf(cart).getNextStartedActivity());

        // At this point one delete on the first row empties the list, after which the empty-cart
        // text shows and checkout is disabled.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        cart.onItemClick("DELETE");
        assertEquals(0, items.getAdapter().getCount());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.textView).getVisibility());
        assertFalse(cart.findViewById(R.id.buttonProduct).isEnabled());
    }
}
