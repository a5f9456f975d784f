package com.elneren.activities.autofill;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elneren.cart2.FormatsTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import java.util.ArrayList;

/**
 * Chooses the format of the product option (PRODUCT_OPTION "<style>_<paper>"), with its price. The
 * choice fixes FORMAT, ORIENTATION and the layouts of the format; then HomeLayout when the option
 * has inside layouts of its own, else the photos (HomeGallery).
 */
public class HomeFormat extends Activity {
    private ArrayList<String[]> formats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_format);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        formats = findFormats(this);

        ArrayList<String> rows = new ArrayList<>();
        for (String[] format : formats) rows.add(format[1] + "  " + getString(R.string.FROM) + " " + format[3]);
        ListView list = findViewById(R.id.listView);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> onFormatSelected(formats.get(position)));
    }

    private void onFormatSelected(String[] format) {
        FlowProcess.getInstance().startScreen(this,
                (fixFormat(this, format) ? HomeLayout.class : HomeGallery.class).getName());
    }

    /** The formats of PRODUCT_OPTION, each {id, name, orientation, price, offer price}. */
    static ArrayList<String[]> findFormats(Context context) {
        String product = AppConfig.getValue("PRODUCT");
        String option = AppConfig.getValue("PRODUCT_OPTION");
        int split = option.lastIndexOf("_");
        // Options with layouts of their own list only the formats whose orientation has them.
        boolean validateLayouts = hasLayout(context, "^i_._" + product + "_" + option.toLowerCase(AppConfiguration.usLocale) + ".json$");
        return ((FormatsTable) DatabaseManager.getInstance().getTable((short) 1))
                .getFormatsWithPrices(product, option.substring(0, split), option.substring(split + 1), validateLayouts);
    }

    /** Fixes FORMAT, ORIENTATION and the layouts of format; true when the option has inside layouts of its own. */
    static boolean fixFormat(Context context, String[] format) {
        String product = AppConfig.getValue("PRODUCT");
        String orientation = format[2];
        AppConfig.setValue("FORMAT", format[0]);
        AppConfig.setValue("ORIENTATION", orientation);
        String[] keys = {"LAYOUT_COVER", "LAYOUT_INSIDE", "LAYOUT_BACKCOVER"};
        String[] prefixes = {"c_", "i_", "b_"};
        for (int i = 0; i < keys.length; i++) {
            String file = prefixes[i] + orientation + "_" + product + ".json";
            AppConfig.setValue(keys[i], hasLayout(context, "^" + file + "$") ? file : null);
        }
        AppConfig.setValue("METHOD", null);
        String optionLayouts = "^i_" + orientation + "_" + product + "_"
                + AppConfig.getValue("PRODUCT_OPTION").toLowerCase(AppConfiguration.usLocale) + ".json$";
        return hasLayout(context, optionLayouts);
    }

    private static boolean hasLayout(Context context, String regexp) {
        try {
            return AppConfig.hasMatchingFile(context, regexp);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("HomeFormat", "Error buscando layouts " + regexp, e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
