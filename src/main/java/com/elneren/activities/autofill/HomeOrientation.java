/*
 * Lists the orientations available for the current product and stores the one the user picks
 * before opening HomeGallery. In orientationMode "A" the rows come from the catalog's
 * getOrientations, and each row carries its own product option. Otherwise an orientation is listed
 * when its ID_Formato detail equals 1, and the row shows its price. Each row loads a detail image
 * on an AsyncTask tracked per view in pendingTasks, which onDestroy cancels. A tap runs
 * onOptionSelected, which writes PRODUCT_OPTION (mode "A"), ORIENTATION and, in mode "A", a fixed
 * format.
 */
package com.elneren.activities.autofill;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.cart2.DetailsTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Layout de seleccion de orientacion de la opcion/formato.
 *
 */
public class HomeOrientation extends Activity {
    /**
     * Maps each row view to the image task loading into it, or to null once that task has posted,
     * so rebinding and onDestroy can cancel loads still running.
     */
    private HashMap<View, AsyncTask<Object, Object, Object[]>> pendingTasks = new HashMap<>();
    /**
     * Attached to the row, its image and its text, so a tap anywhere delivers a view tagged with
     * the orientation letter.
     */
    private View.OnClickListener optionClickListener;
    /**
     * Filled while rows are bound and only when orientationMode is "A"; each holds the product option
     * for that orientation and is read on selection.
     */
    private String horizontalOption = "";
    private String verticalOption = "";
    private String squareOption = "";

    /**
     * The tag is the orientation letter "h", "v" or "s". When orientationMode is "A" the matching
     * option replaces PRODUCT_OPTION, and then ORIENTATION is stored and HomeGallery opens.
     */
    private void onOptionSelected(View view) {
        // The tag is the letter String set during binding, and only its first character selects
        // the option.
        String orientation = view.getTag().toString();

        AppUtilities.logInfo(getLocalClassName(),"OPCION SELECCIONADA:" + orientation);

        if (AppConfiguration.orientationMode.equals("A")) {
            // A letter other than 'h', 'v' or 's' leaves PRODUCT_OPTION unchanged.
            switch (orientation.charAt(0)) {
                case 'h':
                    AppConfig.setValue("PRODUCT_OPTION", horizontalOption);
                    break;
                case 'v':
                    AppConfig.setValue("PRODUCT_OPTION", verticalOption);
                    break;
                case 's':
                    AppConfig.setValue("PRODUCT_OPTION", squareOption);
                    break;
            }

            AppUtilities.logInfo(getLocalClassName(),"OPCION SELECCIONADA (Extra Product Option):" + AppConfig.getValue("PRODUCT_OPTION"));
        }

        // Reemplazando orientacion.
        AppConfig.setValue("ORIENTATION", orientation);

        // Mode "A" has no format screen: the option's format in this orientation is fixed here.
        if (AppConfiguration.orientationMode.equals("A")) {
            // The first format whose third element equals the letter is fixed; if none matches, no
            // format is fixed before the gallery opens.
            for (String[] format : HomeFormat.findFormats(this)) {
                if (format[2].equals(orientation)) {
                    HomeFormat.fixFormat(this, format);
                    break;
                }
            }
        }

        // Siguiente pantalla, GALLERY
        FlowProcess.getInstance().startScreen(this, HomeGallery.class.getName());
    }

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_orientation);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        optionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(view);
            }
        };

        // Any failure while querying the catalog or building the list, such as a non-numeric
        // ID_Formato value, is logged, and the screen shows no rows.
        try {
            // Buscando detalle por producto+opcion
            DetailsTable catalog = (DetailsTable)DatabaseManager.getInstance().getTable((short) 9);
            // Listado de orientaciones.
            ArrayList<String[]> catalogOrientations = null;

            // Hay forzosamente el catalogo?.
            if (AppConfiguration.orientationMode.equals("A")) {
                AppUtilities.logDebug(getLocalClassName(), "FORCE_WITHOUT_ACTIVITY_HOMEPRODUCTS: activado");

                // PRODUCT must parse as an int; each returned row holds the letter and the option
                // for that orientation.
                catalogOrientations = catalog.getOrientations(Integer.parseInt(AppConfig.getValue("PRODUCT")));
            } else {
                // Rows are added in h, v, s order. ID_Formato values "1", "0" and "1" list
                // horizontal and square, each paired with its Precio value.
                catalogOrientations = new ArrayList<>();

                // Horizontal.
                if (Integer.parseInt(catalog.getDetailValue("ID_Formato_H", AppConfig.getValue("PRODUCT"), AppConfig.getValue("PRODUCT_OPTION"))) == 1) {
                    catalogOrientations.add(new String[]{String.valueOf('h'), catalog.getDetailValue("Precio_H", AppConfig.getValue("PRODUCT"), AppConfig.getValue("PRODUCT_OPTION"))});
                }

                // Vertical.
                if (Integer.parseInt(catalog.getDetailValue("ID_Formato_V", AppConfig.getValue("PRODUCT"), AppConfig.getValue("PRODUCT_OPTION"))) == 1) {
                    catalogOrientations.add(new String[]{String.valueOf('v'), catalog.getDetailValue("Precio_V", AppConfig.getValue("PRODUCT"), AppConfig.getValue("PRODUCT_OPTION"))});
                }

                // Cuadrado.
                if (Integer.parseInt(catalog.getDetailValue("ID_Formato_S", AppConfig.getValue("PRODUCT"), AppConfig.getValue("PRODUCT_OPTION"))) == 1) {
                    catalogOrientations.add(new String[]{String.valueOf('s'), catalog.getDetailValue("Precio_S", AppConfig.getValue("PRODUCT"), AppConfig.getValue("PRODUCT_OPTION"))});
                }
            }

            // item[0] is the orientation letter; item[1] is an option when orientationMode is "A" and
            // a price otherwise.
            ArrayAdapter<String[]> orientationsAdapter = new ArrayAdapter<String[]>(this, R.layout.autofill_home_orientation_item, catalogOrientations) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    String[] item = getItem(position);


                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.autofill_home_orientation_item, null);

                        if (convertView == null) {
                            return null;
                        }

                        // Configurando vista.
                        convertView.setTag(' ');
                        // The Character tag ' ' never equals a String letter, so the first pass
                        // always binds the new row.
                        convertView.setOnClickListener(optionClickListener);

                        ImageView imageView = convertView.findViewById(R.id.imageItem);
                        TextView textView = convertView.findViewById(R.id.textItem);


                        imageView.setOnClickListener(optionClickListener);
                        textView.setOnClickListener(optionClickListener);

                    }

                    // El item ha cambiado.
                    if (convertView.getTag() != item[0]) {
                        // Reference comparison, so a row is rebound whenever its tag is not the
                        // same String object as this item's letter.
                        convertView.setTag(item[0]);
                        ImageView imageView = convertView.findViewById(R.id.imageItem);
                        TextView textView = convertView.findViewById(R.id.textItem);

                        // The child views are tagged too, because the click handler receives
                        // whichever view was tapped.
                        imageView.setTag(item[0]);
                        textView.setTag(item[0]);

                        // <CLIENTE>_details_<PRODUCTO>_<OPCION>_<ORIENTACION>.png
                        String option = AppConfiguration.orientationMode.equals("A") ? item[1] : AppConfig.getValue("PRODUCT_OPTION");
                        // Example: product "2", option "A.1", letter "h" gives
                        // "<clientCode>_details_book_a_1_h.png".
                        String productName = AppConfiguration.productTypes[Integer.parseInt(AppConfig.getValue("PRODUCT"))];
                        String path = AppConfiguration.clientCode + "_details_" + productName + "_" + option.toLowerCase(AppConfiguration.usLocale).replace(".", "_") + "_" + item[0] + ".png";
                        AsyncTask<Object, Object, Object[]> currentTask = pendingTasks.get(convertView);

                        // Cancelling stops the old task's onPostExecute, so a previous row's image
                        // cannot appear in this reused row.
                        if (currentTask != null && !currentTask.isCancelled()) {
                            currentTask.cancel(false);
                        }

                        pendingTasks.put(convertView, new AsyncTask<Object, Object, Object[]>() {
                            @Override
                            protected Object[] doInBackground(Object... params) {
                                // Parameter [1] is the file name, resolved in the "detail" theme
                                // folder and decoded with the screen size as its bound.
                                String imagePath = new AppUtilities().fetchThemeImage(getContext(), "detail", (String)params[1],true);

                                Bitmap image = BitmapUtils.loadScaledBitmap(imagePath, BitmapUtils.screenWidth, BitmapUtils.screenHeight);
                                return new Object[] {params[0], image, params[2]};
                            }

                            @Override
                            protected void onPostExecute(Object[] o) {
                                // Frees the row's slot so onDestroy and later binds see no running
                                // task.
                                pendingTasks.put((View) o[2], null);

                                if (o[1] != null && !isCancelled()) {
                                    ((ImageView) o[0]).setImageBitmap((Bitmap) o[1]);
                                }
                            }
                        }.execute(imageView, path, convertView));

                        String title = "";

                        // Picks the localized title by letter. In mode "A" it also stores the
                        // row's option, so a tap uses the option of the last bound row for that
                        // letter.
                        switch (item[0].charAt(0)) {
                            case 'h':
                                title = getString(R.string.ORI_HORIZONTAL);

                                if (AppConfiguration.orientationMode.equals("A")) {
                                    horizontalOption = item[1];
                                }

                                break;

                            case 'v':
                                title = getString(R.string.ORI_VERTICAL);
                                if (AppConfiguration.orientationMode.equals("A")) {
                                    verticalOption = item[1];
                                }
                                break;

                            case 's':
                                title = getString(R.string.ORI_SQUARE);
                                if (AppConfiguration.orientationMode.equals("A")) {
                                    squareOption = item[1];
                                }
                                break;
                        }

                        if (!AppConfiguration.orientationMode.equals("A")) {
                            // Outside mode "A", item[1] is a price, so the title becomes the
                            // orientation name, the FROM string and the price joined by spaces.
                            title += " " + getString(R.string.FROM) + " " + item[1];
                        }

                        // Parsed as HTML so any markup in the string resources is rendered.
                        textView.setText(Html.fromHtml(title));
                    }

                    return convertView;
                }
            };

            ListView listView = findViewById(R.id.listView);

            // If the layout has no listView, this throws and the catch below logs it.
            listView.setAdapter(orientationsAdapter);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error consultant orientacions", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled tasks skip onPostExecute, so they cannot write into the map after it is
        // cleared.
        if (pendingTasks.size() > 0) {
            for (AsyncTask<Object, Object, Object[]> task : pendingTasks.values()) {
                if (task != null && !task.isCancelled()) {
                    task.cancel(false);
                }
            }
        }

        pendingTasks.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow acts as back, and the item still reaches the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
