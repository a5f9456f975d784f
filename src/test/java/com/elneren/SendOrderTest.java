package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.ListView;

import com.elneren.activities.Home;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.activities.sale_process.SaleProcessSend;
import com.elneren.activities.sale_process.SaleProcessWebView;
import com.elneren.activities.shopping_cart.ShoppingCartChooseProduct;
import com.elneren.activities.shopping_cart.ShoppingCartMain;
import com.elneren.cart2.CartTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.Photo;
import com.elneren.tables.OrdersTable;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipInputStream;

import stubs.lab.LabServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendOrderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private LabServer lab;

    @After
    public void tearDown() {
        lab.stop();
    }

    /**
     * Counts entries by calling getNextEntry until it returns null; an archive holding 16 files
     * gives 16.
     */
    private static int zipEntries(byte[] zip) throws Exception {
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null) entries++;
        }
        return entries;
    }

    @Test
    public void orderOfABookAndPrintsArrivesWholeAtTheLab() throws Exception {
        lab = LabSupport.startLab();
        LabSupport.pointAppAt(RuntimeEnvironment.getApplication(), lab.url());
        File album = TestSupport.deviceGallery(temp.getRoot(), "Camera", 4);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Home fills its menu from background work posted to the main looper, so this waits until
        // it has at least one entry.
        TestSupport.waitFor(() -> ((android.view.ViewGroup) home.findViewById(R.id.menu)).getChildCount() > 0);
        HomeEditAlbum editor = TestSupport.editBook(home, album);
        // Drops the intents started so far, so that the peek below sees only the screen the buy
        // click starts.
        TestSupport.forgetStarted(editor);
        editor.findViewById(R.id.action_buy).performClick();
        TestSupport.waitFor(() -> Shadows.shadowOf(editor).peekNextStartedActivity() != null);
        ShoppingCartChooseProduct choose = TestSupport.next(editor);
        File[] files = album.listFiles();
        ArrayList<Photo> prints = new ArrayList<>();
        prints.add(new Photo(1, 1, files[0].getAbsolutePath(), 2));
        prints.add(new Photo(2, 2, files[1].getAbsolutePath(), 1));
        ((CartTable) DatabaseManager.getInstance().getTable((short) 6)).replaceItems(prints);
        ListView options = TestSupport.view(choose, R.id.listView);
        // performItemClick needs a row view, so one is built from the adapter for position 0, the
        // first option.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        ShoppingCartMain cart = TestSupport.next(choose);

        cart.findViewById(R.id.buttonProduct).performClick();
        TestSupport.waitFor(() -> Shadows.shadowOf(cart).peekNextStartedActivity() != null);
        SaleProcessWebView web = TestSupport.next(cart);
        // One upload is refused before the order exists; the checks below still expect every file,
        // so the send must get past that refusal.
        lab.refuseUploads(1);
        int order = LabSupport.createOrderAsThePageDoes(lab, web);
        // The newly created order must already be listed in the orders table, id 10, as paid but
        // unconfirmed.
        assertTrue(((OrdersTable) DatabaseManager.getInstance().getTable((short) 10)).getUnconfirmedPaidOrders().contains(String.valueOf(order)));

        // visible() attaches the window, without which isShown at the next assertion could not be
        // true.
        SaleProcessSend send = Robolectric.buildActivity(SaleProcessSend.class, Shadows.shadowOf(web).getNextStartedActivity())
                .setup().visible().get();
        TestSupport.waitFor(() -> Shadows.shadowOf(send).peekNextStartedActivity() != null);
        assertTrue(send.findViewById(R.id.textTitle).isShown());
        assertTrue(TestSupport.next(send) instanceof SaleProcessWebView);
        // After sending, the flow returns to the web view, with WEB_EDIT set to 1 and WEB_ORDER_ID
        // set to this order.
        assertEquals(1, FlowProcess.getInstance().getInt("WEB_EDIT", 0));
        assertEquals(order, FlowProcess.getInstance().getInt("WEB_ORDER_ID", 0));

        Map<String, byte[]> received = lab.files(order);
        int pages = 0, printFiles = 0;
        for (Map.Entry<String, byte[]> file : received.entrySet()) {
            // Files are told apart by name: each .zip must hold 16 entries and counts as one page,
            // and every other file must decode as an image.
            if (file.getKey().endsWith(".zip")) {
                assertEquals(file.getKey(), 16, zipEntries(file.getValue()));
                pages++;
            } else {
                assertTrue(file.getKey(), android.graphics.BitmapFactory.decodeByteArray(file.getValue(), 0, file.getValue().length) != null);
                printFiles++;
            }
        }
        assertEquals(22, pages);
        assertEquals(2, printFiles);
        assertTrue(received.keySet().toString(), received.keySet().toString().contains("(2)foto"));
        // A finished send leaves the cart table empty.
        assertTrue(((CartTable) DatabaseManager.getInstance().getTable((short) 6)).isEmpty());
    }
}
