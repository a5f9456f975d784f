/*
 * Shows the order web page in a WebView with JavaScript on and this activity exposed to it as
 * "App". In edit mode (WEB_EDIT 1) it loads the order URL with the order id as a query; otherwise
 * it POSTs every cart item's JSON, encrypted by AppConfiguration.encryptParams, as a "data" form
 * field. When the page calls orderCreated, the id is stored in the orders table and the flow moves
 * on to SaleProcessSend carrying WEB_ORDER_ID.
 */
package com.elneren.activities.sale_process;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elneren.cart.CartItem;
import com.elneren.cart2.CartTable;
import com.elneren.database.DatabaseManager;
import com.elneren.tables.OrdersTable;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lab's order page. For the cart, the lab creates the order and its page hands the new id to
 * the app (App.orderCreated); the app keeps the order and sends it. With WEB_EDIT 1, the page of
 * order WEB_ORDER_ID.
 */
public class SaleProcessWebView extends Activity {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_process_web_view);
        WebView page = findViewById(R.id.webView);
        page.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient makes links the page follows load inside this WebView
        // instead of leaving the app.
        page.setWebViewClient(new WebViewClient());
        // Only methods marked @JavascriptInterface, here orderCreated, can be reached from the
        // page's script through the name "App".
        page.addJavascriptInterface(this, "App");
        // URL_BASE is prepended to the order path, which falls back to /app/order.php when
        // URL_ORDER is not configured.
        String url = AppConfiguration.getConfigItem("URL_BASE", "") + (String) AppConfiguration.getConfigItem("URL_ORDER", "/app/order.php");
        if (FlowProcess.getInstance().getInt("WEB_EDIT", 0) == 1) {
            page.loadUrl(url + "?order=" + FlowProcess.getInstance().getInt("WEB_ORDER_ID", 0));
            // Returning here keeps the edit page from also receiving a cart POST.
            return;
        }
        try {
            JSONArray cart = new JSONArray();
            // Table 6 is the CartTable in DatabaseManager's id map; each item is serialized with
            // its own toJson.
            for (CartItem item : ((CartTable) DatabaseManager.getInstance().getTable((short) 6)).getCart(getContentResolver(), this).getItems())
                cart.put(item.toJson());
            // The body is form-encoded as data=<encrypted cart> and sent as UTF-8 bytes in a POST.
            page.postUrl(url, ("data=" + AppConfiguration.encryptParams(new JSONObject().put("cart", cart))).getBytes("UTF-8"));
        } catch (Exception e) {
            // When building the cart fails before postUrl, nothing is loaded and the failure is
            // only logged.
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error preparando el pedido", e);
        }
    }

    /** Called by the lab's page once it has created the order. */
    @JavascriptInterface
    public void orderCreated(final int orderId) {
        // JavaScript interface calls arrive on a WebView background thread, so the database write
        // and the screen change are posted to the UI thread.
        runOnUiThread(() -> {
            ((OrdersTable) DatabaseManager.getInstance().getTable((short) 10)).addOrder(orderId);
            FlowProcess.FlowParams params = new FlowProcess.FlowParams(SaleProcessSend.class.getName());
            params.putExtra("WEB_ORDER_ID", orderId);
            FlowProcess.getInstance().startScreenFromParams(this, params);
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through FlowProcess's screen stack instead of Activity's default finish.
        FlowProcess.getInstance().pop(this);
    }
}
