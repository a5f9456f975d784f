/*
 * Keeps a list of cart items that backs the list view; loadCart refills it from the cart table and
 * recomputes the total, the empty message and whether ordering is enabled. Tapping an item stores
 * it in selected and opens an EDIT/DELETE popup whose choice comes back through the PopupCallback
 * methods. Ordering runs the missing-photo check in an AsyncTask and opens the order web page only
 * when every item passes. Google sign-in can be requested again and its answer is passed on to
 * GooglePhotosAuth.
 */
package com.elneren.activities.shopping_cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elneren.activities.manager_products.HomeManagerPrints;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.activities.sale_process.SaleProcessWebView;
import com.elneren.cart.AlbumCartItem;
import com.elneren.cart.CartItem;
import com.elneren.cart2.CartTable;
import com.elneren.database.DatabaseManager;
import com.elneren.utilidades.Currency;
import com.elneren.utilidades.DialogHelper;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.GooglePhotosAuth;
import com.viaindice_chrismas.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The cart: its albums and prints with their prices and the total. An item opens its editor or
 * leaves the cart; the order checks that every item's photos still exist, then opens the lab's
 * order page.
 */
public class ShoppingCartMain extends Activity implements DialogHelper.PopupCallback {
    /**
     * Snapshot of the cart table; the adapter shows it and loadCart totals it.
     */
    private final ArrayList<CartItem> items = new ArrayList<>();
    private ArrayAdapter<CartItem> adapter;
    /**
     * Set by the list tap before the popup opens; onItemClick acts on it.
     */
    private CartItem selected;
    /**
     * Kept so both popup callbacks can dismiss it.
     */
    private PopupWindow popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_cart_main);
        // Layout resource 0 is never inflated because getView builds every row with the item's own
        // createView, ignoring convertView.
        adapter = new ArrayAdapter<CartItem>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position).createView(getLayoutInflater());
            }
        };
        ListView list = findViewById(R.id.listItems);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            selected = items.get(position);
            ArrayList<DialogHelper.PopupItem> actions = new ArrayList<>();
            actions.add(new DialogHelper.PopupItem("EDIT", R.drawable.ic_editar, R.string.COMPOSICIO_EDITAR));
            actions.add(new DialogHelper.PopupItem("DELETE", R.drawable.ic_delete, R.string.REMOVE));
            // This activity is passed as the callback, so the tapped action returns to onItemClick
            // or onCancel.
            popup = DialogHelper.showPopup(list, 0, 0, null, actions, true, this);
        });
        findViewById(R.id.buttonProduct).setOnClickListener(v -> order());
        loadCart();
    }

    private void loadCart() {
        items.clear();
        CartTable cart = (CartTable) DatabaseManager.getInstance().getTable((short) 6);
        // getCart is only asked for when the table has rows; an empty table leaves items empty.
        if (!cart.isEmpty()) items.addAll(cart.getCart(getContentResolver(), this).getItems());
        // Notifies the adapter right after the list changes so the view never shows stale rows.
        adapter.notifyDataSetChanged();
        double total = 0;
        for (CartItem item : items) {
            JSONObject data = item.toJson();
            // The offer price counts only when it is positive and dateOferta is non-empty; for
            // example precio 20 and precioOferta 15 with a date add 15, but with no date they add
            // 20. A missing precioOferta reads as NaN, which fails the > 0 test.
            boolean offer = data.optDouble("precioOferta") > 0 && data.optString("dateOferta").length() > 0;
            total += offer ? data.optDouble("precioOferta") : data.optDouble("precio");
        }
        ((TextView) findViewById(R.id.textTotal)).setText(getString(R.string.TOTAL) + " " + Currency.formatPrice(total));
        // The empty message shows only with no items, and the order button is disabled then.
        findViewById(R.id.textView).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonProduct).setEnabled(!items.isEmpty());
    }

    @Override
    public void onItemClick(Object tag) {
        if (popup != null) popup.dismiss();
        CartTable cart = (CartTable) DatabaseManager.getInstance().getTable((short) 6);
        boolean album = selected instanceof AlbumCartItem;
        if (tag.equals("DELETE")) {
            // Albums are removed one at a time; choosing DELETE on any other item removes every
            // print from the cart.
            if (album) cart.removeAlbum((AlbumCartItem) selected);
            else cart.removeAllPrints();
            // Reloading keeps the list and total in step with the table.
            loadCart();
        } else if (tag.equals("EDIT")) {
            // Albums open their editor with the album path and FROM 1; any other item opens the
            // prints manager with data_source 2.
            FlowProcess.FlowParams params = new FlowProcess.FlowParams(album ? HomeEditAlbum.class.getName() : HomeManagerPrints.class.getName());
            if (album) {
                params.putExtra("DATA", ((AlbumCartItem) selected).getPath());
                params.putExtra("FROM", 1);
            } else {
                params.putExtra("data_source", 2);
            }
            FlowProcess.getInstance().startScreenFromParams(this, params);
        }
    }

    @Override
    public void onCancel() {
        if (popup != null) popup.dismiss();
    }

    /** Checks the photos of every item off the main thread; a missing one stops the order. */
    private void order() {
        // hasMissingPhotos runs on a background thread and the result is handled back on the UI
        // thread.
        new AsyncTask<Object, Object, CartItem>() {
            @Override
            protected CartItem doInBackground(Object... params) {
                // Iterates over a copy because loadCart may clear and refill the live list on the
                // UI thread meanwhile.
                for (CartItem item : new ArrayList<>(items))
                    if (item.hasMissingPhotos(ShoppingCartMain.this)) return item;
                return null;
            }

            @Override
            protected void onPostExecute(CartItem missing) {
                if (missing == null) {
                    FlowProcess.getInstance().startScreen(ShoppingCartMain.this, SaleProcessWebView.class.getName());
                } else {
                    // The dialog names the failing item through its description and does not open
                    // the order page.
                    new AlertDialog.Builder(ShoppingCartMain.this).setTitle(missing.getDescription())
                            .setMessage(R.string.PHOTO_MISSING).setPositiveButton(R.string.EDICIO_OK, null).show();
                }
            }
        }.execute();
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
    public Context getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // Back goes through FlowProcess's screen stack.
        FlowProcess.getInstance().pop(this);
    }
}
