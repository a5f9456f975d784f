package com.elneren.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elneren.activities.autofill.HomeOrientation;
import com.elneren.activities.autofill.HomeProducts;
import com.elneren.activities.library.Library;
import com.elneren.activities.manager_products.HomeManagerPrints;
import com.elneren.activities.shopping_cart.ShoppingCartMain;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.GooglePhotosAuth;
import com.elneren.utilidades.ReportManager;
import com.viaindice_chrismas.R;

/**
 * The start of the app: paths, database, country, client configuration, formats and prices,
 * then the main menu of the enabled products, the library and the cart.
 */
public class Home extends Activity {
    private static final String[] PRODUCTS = {"PRINTS", "BOOKS", "CALENDARS", "CANVAS", "GREETINGS", "PHOTOGIFTS"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        ReportManager.getInstance().setContext(getApplicationContext());
        AppConfiguration.loadData(getApplicationContext());
        DatabaseManager.init(getApplicationContext());
        FlowProcess.getInstance().init(getApplicationContext());
        AppConfig.loadConfig(getApplicationContext());
        GooglePhotosAuth.init(getApplicationContext());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        BitmapUtils.screenWidth = metrics.widthPixels;
        BitmapUtils.screenHeight = metrics.heightPixels;

        new AsyncTask<Object, Object, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                AppConfiguration configuration = new AppConfiguration();
                configuration.loadCountry(getApplicationContext());
                configuration.loadClientConfig(getApplicationContext());
                int loaded = configuration.loadConfiguration(getApplicationContext());
                ReportManager.getInstance().sendPendingReports();
                return loaded;
            }

            @Override
            protected void onPostExecute(Integer loaded) {
                AppUtilities.logInfo("Home", "Configuracion cargada: " + loaded);
                showMenu();
            }
        }.execute();
    }

    /** One entry per product enabled in the configuration, then the library and the cart. */
    private void showMenu() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        LinearLayout menu = findViewById(R.id.menu);
        menu.removeAllViews();
        for (final String product : PRODUCTS) {
            if (Boolean.TRUE.equals(AppConfiguration.getConfigItem("ENABLE_" + product, false))) {
                final int productId = AppConfiguration.productIds.get(product);
                addEntry(menu, AppUtilities.getResourceId(this, "string",
                        AppConfiguration.productTypes[productId].toUpperCase(AppConfiguration.usLocale)), v -> startProduct(productId));
            }
        }
        addEntry(menu, R.string.LIBRARY, v -> startScreen(new FlowProcess.FlowParams(Library.class.getName())));
        addEntry(menu, R.string.CART, v -> startScreen(new FlowProcess.FlowParams(ShoppingCartMain.class.getName())));
    }

    private void addEntry(LinearLayout menu, int title, View.OnClickListener listener) {
        Button entry = new Button(this);
        entry.setText(title);
        entry.setOnClickListener(listener);
        menu.addView(entry);
    }

    private void startProduct(int productId) {
        if (productId == 1) {
            FlowProcess.FlowParams params = new FlowProcess.FlowParams(HomeManagerPrints.class.getName());
            params.putExtra("data_source", 1);
            startScreen(params);
            return;
        }
        AppConfig.clear();
        AppConfig.setValue("PRODUCT", String.valueOf(productId));
        if (Boolean.TRUE.equals(AppConfiguration.getAppItem("FORCE_WITHOUT_ACTIVITY_HOMEPRODUCTS", false))) {
            AppConfiguration.orientationMode = "A";
            startScreen(new FlowProcess.FlowParams(HomeOrientation.class.getName()));
        } else {
            startScreen(new FlowProcess.FlowParams(HomeProducts.class.getName()));
        }
    }

    private void startScreen(FlowProcess.FlowParams params) {
        params.setClearStack(true);
        FlowProcess.getInstance().startScreenFromParams(this, params);
    }
}
