/*
 * Checks what the app takes from the lab server when Home starts. setUp starts a LabServer and
 * points the app at its address, and tearDown stops it. start() builds Home and waits until its
 * menu has children before the test reads anything. The tests read the formats, prices, literals
 * and country loaded at start. They also check that a report queued while the lab was down is sent
 * at a later start, and that a paid mark clears an order from the unconfirmed list.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.elneren.activities.Home;
import com.elneren.cart2.FormatsTable;
import com.elneren.database.DatabaseManager;
import com.elneren.tables.OrdersTable;
import com.elneren.utilidades.Currency;
import com.elneren.utilidades.Literals;
import com.elneren.utilidades.ReportManager;
import com.viaindice_chrismas.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.lab.LabServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationRefreshTest {
    private LabServer lab;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        lab = LabSupport.startLab();
        LabSupport.pointAppAt(context, lab.url());
    }

    @After
    public void tearDown() {
        lab.stop();
    }

    private Home start() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        LinearLayout menu = TestSupport.view(home, R.id.menu);
        TestSupport.waitFor(() -> menu.getChildCount() > 0);
        return home;
    }

    @Test
    public void startTakesFormatsPricesAndLiteralsFromTheLab() throws Exception {
        start();
        FormatsTable formats = (FormatsTable) DatabaseManager.getInstance().getTable((short) 1);
        // Product "1" must have four formats ordered by Posicion, and the first format's name is
        // the one the lab serves.
        String[][] prints = formats.query(new String[]{"Nombre"}, "Producto=?", new String[]{"1"}, "Posicion");
        assertEquals(4, prints.length);
        assertEquals("10x15 lab", prints[0][0]);
        assertEquals("$ 1,234.50", Currency.formatPrice(1234.5).toString());
        assertEquals("Start now", Literals.getLiteral(context, "START", "!START"));
        assertEquals("Hard cover, matte paper", Literals.getLiteral(context, "demo_DETAILS_BOOK_hard_1", "!"));
        assertEquals("\"", Literals.getLiteral(context, "INCH", "!"));
        assertEquals("ES", new com.elneren.utilidades.AppConfiguration().loadCountry(context));
    }

    @Test
    public void reportSentWhileTheLabIsDownIsSentAtTheNextStart() throws Exception {
        // The lab is stopped before the start, so the report sent below cannot be delivered and
        // has to stay pending.
        lab.stop();
        start();
        // The list as the sending of pending reports leaves it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("REPORTS_LIST", "").commit();
        ReportManager.getInstance().sendReport("TEST_DOWN", 'E', "test", "lab down");
        // The report counts as queued once its name shows in the REPORTS_LIST preference.
        TestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context)
                .getString("REPORTS_LIST", "").contains("TEST_DOWN"));

        // The new lab may listen at another address, so the app is pointed at it again before the
        // second start.
        lab = LabSupport.startLab();
        LabSupport.pointAppAt(context, lab.url());
        start();
        TestSupport.waitFor(() -> !lab.reports().isEmpty());
        assertTrue(lab.reports().get(0).contains("xdroid_TEST_DOWN"));
    }

    @Test
    public void paidMarkReachesOrdersAtTheNextRefresh() throws Exception {
        start();
        OrdersTable orders = (OrdersTable) DatabaseManager.getInstance().getTable((short) 10);
        orders.addOrder(77);
        orders.addOrder(78);
        // Both new orders are unconfirmed, and the list is returned as JSON array text.
        assertEquals("[77,78]", orders.getUnconfirmedPaidOrders());

        lab.markPaid(77);
        // A fresh process and start make the refresh run again. Only 77 was marked paid, so 78
        // alone stays unconfirmed.
        LabSupport.newProcess();
        start();
        assertEquals("[78]", orders.getUnconfirmedPaidOrders());
    }
}
