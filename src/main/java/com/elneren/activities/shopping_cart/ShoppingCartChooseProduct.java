/*
 * Reads the composition named by the flow's DATA value, shows its preview, and builds a list of
 * product options for it. Each list row in rows has an {product, format} pair at the same index in
 * options, so a tap's position selects the pair. The chosen pair, together with the composition's
 * page counts, is added to the cart table, and on success the flow is reset to the cart screen.
 * Google sign-in can be requested again and its answer is passed on to GooglePhotosAuth.
 */
package com.elneren.activities.shopping_cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.elneren.cart2.CartTable;
import com.elneren.cart2.FormatsTable;
import com.elneren.database.DatabaseManager;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.CompositionManager;
import com.elneren.utilidades.Currency;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.GooglePhotosAuth;
import com.viaindice_chrismas.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Puts a saved composition (DATA) in the cart: its format with the price its pages give, the
 * canvas formats of the same size, and the digital version when it is enabled; the chosen one is
 * added, then the cart opens.
 */
public class ShoppingCartChooseProduct extends Activity {
    /**
     * Pairs of {product type, format id}, added one for one with the rows shown so that a list
     * position indexes both.
     */
    private final ArrayList<int[]> options = new ArrayList<>();
    /**
     * Read in onCreate and used again by addToCart for the cover, back cover and inside page
     * counts.
     */
    private JSONObject composition;
    /**
     * Composition name from DATA; used to read it and as the item name in the cart.
     */
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_cart_choose_product);
        name = FlowProcess.getInstance().getString("DATA", "");
        ArrayList<String> rows = new ArrayList<>();
        try {
            CompositionManager manager = new CompositionManager();
            composition = manager.readComposition(name, 0);
            ((ImageView) findViewById(R.id.imageItem)).setImageBitmap(manager.loadCompositionImage(name, 0, 320, 320));
            int product = composition.getInt("TIPO_PRODUCTO");
            JSONObject generic = composition.getJSONObject("CONFIG").getJSONObject("GENERIC");
            // -1 when the composition has no INSIDE_PAGES; calculatePrices gets it as the page
            // count.
            int pages = composition.optInt("INSIDE_PAGES", -1);
            // The first element, a Double, is the price shown next to the format name.
            Object[] prices = manager.calculatePrices(generic.getJSONObject("PRICE"), pages);
            // The composition's own format is always the first option.
            options.add(new int[]{product, generic.getInt("ID_FORMATO")});
            rows.add(generic.getString("NAME_DISPLAY") + "  " + Currency.formatPrice((Double) prices[0]));
            // Only product type 4 gets the extra canvas formats; the same type goes to
            // getCanvasFormats as text.
            if (product == 4) {
                // Table 1 is the FormatsTable; each returned row carries the format id at index 0
                // and its label at index 3.
                for (String[] canvas : ((FormatsTable) DatabaseManager.getInstance().getTable((short) 1))
                        .getCanvasFormats(this, "4", generic.getString("ID_FORMATO"))) {
                    // Skips the canvas format that matches the composition's own format, since it
                    // is already the first row.
                    if (Integer.parseInt(canvas[0]) == generic.getInt("ID_FORMATO")) continue;
                    options.add(new int[]{product, Integer.parseInt(canvas[0])});
                    rows.add(canvas[3]);
                }
            }
            // Comparing with Boolean.TRUE treats a missing or non-Boolean setting as disabled.
            if (Boolean.TRUE.equals(AppConfiguration.getConfigItem("DIGITALVERSION_ENABLED", false))) {
                // The format slot of this option holds CartTable.DIGITAL_VERSION.
                options.add(new int[]{product, CartTable.DIGITAL_VERSION});
                rows.add(getString(R.string.LABEL_HD_VERSION_CONTENT));
            }
        } catch (Exception e) {
            // On failure the rows built so far stay listed; each row's option was added before it,
            // so positions still match.
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error leyendo la composicion " + name, e);
        }
        ListView list = findViewById(R.id.listView);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // The tapped position indexes options directly.
        list.setOnItemClickListener((parent, view, position, id) -> addToCart(options.get(position)));
    }

    /** {product, format} with the composition's pages, then the cart. */
    private void addToCart(int[] option) {
        CartTable cart = (CartTable) DatabaseManager.getInstance().getTable((short) 6);
        // Page counts missing from the composition go to addItem as 0 through optInt.
        if (cart.addItem(option[0], option[1], name, composition.optInt("COVER_PAGES"),
                composition.optInt("BACKCOVER_PAGES"), composition.optInt("INSIDE_PAGES"))) {
            // The cart opens only when addItem reports success; otherwise the user stays on this
            // list.
            FlowProcess.getInstance().startScreenWithReset(this, ShoppingCartMain.class.getName(), true);
        }
    }

    /** Asks the user to sign in with Google again. */
    public void requestGoogleSignIn() {
        // Request code 9001 is matched in onActivityResult.
        startActivityForResult(GooglePhotosAuth.signInClient.getSignInIntent(), 9001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful answer to request 9001 is handed on; cancellations and other requests
        // are ignored.
        if (requestCode == 9001 && resultCode == RESULT_OK) GooglePhotosAuth.takeSignInAnswer(data, null, this, 0);
    }

    @Override
    public void onBackPressed() {
        // Back goes through FlowProcess's screen stack.
        FlowProcess.getInstance().pop(this);
    }
}
