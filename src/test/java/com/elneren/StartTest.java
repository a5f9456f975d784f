/*
 * Checks what Home's start leaves behind. A saved composition placed in the old external cache
 * location must end up under the internal files directory. The main menu must list the enabled
 * products in a fixed order. The prints formats loaded into table 1 must be in place. Prices must
 * be formatted as euros with a dot between thousands and a comma before two decimals.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.widget.Button;
import android.widget.LinearLayout;

import com.elneren.activities.Home;
import com.elneren.cart2.FormatsTable;
import com.elneren.database.DatabaseManager;
import com.elneren.utilidades.Currency;
import com.viaindice_chrismas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsShippedFormatsAndShowsEnabledProducts() throws Exception {
        // An old location left empty before the one that holds the saved compositions.
        Context context = RuntimeEnvironment.getApplication();
        new File(context.getExternalFilesDir(null), "compositions").mkdirs();
        File old = new File(context.getExternalCacheDir(), "compositions");
        old.mkdirs();
        Files.write(new File(old, "album.json").toPath(), "{}".getBytes());

        Home home = TestSupport.home();
        // After start, album.json from the cache location must exist under
        // getFilesDir()/compositions.
        assertTrue(new File(context.getFilesDir(), "compositions/album.json").exists());
        LinearLayout menu = TestSupport.view(home, R.id.menu);

        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) entries.add(((Button) menu.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Prints", "Photo books", "Calendars", "Canvas", "Greeting cards", "Photo gifts",
                "Library", "Cart"), entries);

        FormatsTable formats = (FormatsTable) DatabaseManager.getInstance().getTable((short) 1);
        // Asks for column Nombre of rows with Producto 1, ordered by Posicion; each row is a
        // String array, so prints[0][0] is the first format's name.
        String[][] prints = formats.query(new String[]{"Nombre"}, "Producto=?", new String[]{"1"}, "Posicion");
        assertNotNull(prints);
        assertEquals("10x15", prints[0][0]);
        assertEquals(3, prints.length);
        // 1234.5 gives "1.234,50 €", and -123 keeps its sign to give "-123,00 €".
        assertEquals("1.234,50 \u20ac", Currency.formatPrice(1234.5).toString());
        assertEquals("-123,00 \u20ac", Currency.formatPrice(-123).toString());
    }
}
