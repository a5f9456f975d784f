/*
 * Shows a grid of page layouts for the current product and orientation and records the chosen one
 * before opening the gallery. onCreate clears LAYOUT_INSIDE and loads layouts on a background task
 * from asset JSON. It tries the option-specific file first and falls back to the file without the
 * option, then groups the INSIDE entries into chunks of MIN_PAGES. setupGrid binds these groups to
 * a GridView whose thumbnails load on per-cell AsyncTasks tracked in pendingTasks. A tap, or a
 * single available layout, calls onLayoutSelected, which stores the layout and method in AppConfig
 * and starts HomeGallery with a photo limit.
 */
package com.elneren.activities.autofill;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Layout de seleccion de formato.
 *
 */
public class HomeLayout extends Activity {
    /**
     * Maps each grid cell to the thumbnail task currently loading into it, or to null once that
     * task has posted. This lets a rebind cancel a stale load, and lets onDestroy cancel all loads
     * still running.
     */
    private HashMap<View, AsyncTask<Object, Object, Object[]>> pendingTasks;
    /**
     * Pixel bound read from a dimension resource in onCreate; thumbnails are decoded with it as
     * both the width and the height limit.
     */
    private int imageSize;
    /**
     * Created in onCreate before any cell exists, and attached to every inflated cell's ImageView,
     * so a tap hands the ImageView to onLayoutSelected.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Runs on the UI thread from the loader's onPostExecute. Each grid item is a JSONArray holding
     * one group of pages.
     */
    private void setupGrid(final ArrayList<JSONArray> layouts) {
        ArrayAdapter<JSONArray> layoutsAdapter = new ArrayAdapter<JSONArray>(this, R.layout.autofill_home_layout, layouts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONArray item = getItem(position);

                // Only a freshly inflated cell gets the click listener; recycled cells already
                // carry theirs.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.autofill_home_layout_item, null);

                    if (convertView == null) {
                        return null;
                    }

                    // Configurando vista.
                    convertView.setTag("");
                    ImageView imageView = convertView.findViewById(R.id.imageView);

                    imageView.setOnClickListener(itemClickListener);
                }

                // El item ha cambiado.
                if (convertView.getTag() != item) {
                    // The tag comparison uses reference identity, so binding happens only when the
                    // cell shows a different JSONArray object. The empty-string tag set on new
                    // cells never matches an item, which forces the first bind.
                    convertView.setTag(item);
                    ImageView imageView = convertView.findViewById(R.id.imageView);
                    // The ImageView is tagged with the layout because it is the view a click
                    // delivers, and onLayoutSelected reads the layout back from that tag.
                    imageView.setTag(item);

                    // Nombre de la imagen miniatura.
                    String internalName = null;

                    // The thumbnail name comes from the first page's first mask image. FILENAME
                    // "opc_1_1.png" gives "LAYOUTS_IMAGES/opc_1_1_thmb.png", and "opc" gives
                    // "LAYOUTS_IMAGES/opc_thmb.png". If any key is missing, the exception is
                    // thrown before the assignment, so internalName stays null and the task loads
                    // no image.
                    try {
                        /*
                        Nombre del layout interno, String.
                        LAYOUTS_IMAGES/<NOMBRE ARCHIVO>
                        */
                        internalName = "LAYOUTS_IMAGES" + File.separator + item.getJSONObject(0).getJSONArray("MASKS").getJSONObject(0).getJSONObject("IMAGE").getString("FILENAME");

                        // Si termina con ".png", vamos a cortar esta parte.
                        if (internalName.endsWith(".png")) {
                            internalName = internalName.substring(0, internalName.lastIndexOf("."));
                        }

                        // Sufijo de imagen miniatura.
                        internalName += "_thmb.png";
                    } catch (Exception e) {
                        AppUtilities.logErrorWithThrowable(getLocalClassName(), "No existe mascara en este producto", e);
                    }

                    // Verificando.
                    AsyncTask<Object, Object, Object[]> currentTask = pendingTasks.get(convertView);

                    // cancel(false) lets a running decode finish, but a cancelled AsyncTask skips
                    // onPostExecute, so the old bitmap never lands in the reused ImageView.
                    if (currentTask != null && !currentTask.isCancelled()) {
                        currentTask.cancel(false);
                    }
                    // Clears the previous bitmap so a recycled cell shows nothing, rather than the
                    // old layout's thumbnail, while the new one loads.
                    imageView.setImageDrawable(null);

                    // Parameters are [0] the ImageView, [1] the thumbnail name (possibly null) and
                    // [2] the cell. The result array keeps the same positions, with the bitmap in
                    // [1].
                    pendingTasks.put(convertView, new AsyncTask<Object, Object, Object[]>() {
                        @Override
                        protected Object[] doInBackground(Object... params) {
                            Bitmap image = null;
                            String imageName = (String) params[1];

                            if (imageName != null) {
                                /*
                                Verificando si imagen tiene "directorio relativo", como
                                "LAYOUTS_IMAGES/opc_1_1.png", tendriamos que separar el nombre de
                                "LAYOUTS_IMAGES" y quedarnos simplemente con "opc_1_1.png" para tener
                                representada una ruta relativa.
                                 */
                                int startIndex = imageName.indexOf(File.separator);

                                // "LAYOUTS_IMAGES/opc_1_1_thmb.png" becomes "opc_1_1_thmb.png".
                                // With no separator, indexOf returns -1 and the whole name is
                                // kept.
                                imageName = imageName.substring(startIndex + 1);

                                // The path returned by fetchThemeImage for the "layout_images"
                                // folder is decoded with imageSize as the bound in both
                                // dimensions.
                                String imagePath = new AppUtilities().fetchThemeImage(getContext(), "layout_images", imageName, true);
                                image = BitmapUtils.loadScaledBitmap(imagePath, imageSize, imageSize);
                            }

                            return new Object[] { params[0], image, params[2] };
                        }

                        @Override
                        protected void onPostExecute(Object[] o) {
                            // Frees the cell's slot before the bitmap check, so a null result also
                            // marks the cell as idle.
                            pendingTasks.put((View) o[2], null);

                            // A null bitmap, from a missing name or a failed decode, leaves the
                            // cell blank.
                            if (o[1] != null && !isCancelled()) {
                                ((ImageView) o[0]).setImageBitmap((Bitmap) o[1]);
                            }
                        }
                    }.execute(imageView, internalName, convertView));
                }

                return convertView;
            }
        };

        GridView gridView = findViewById(R.id.gridView);

        // Without a GridView in the layout there is nothing to show, so the screen is popped from
        // the flow.
        if (gridView == null) {
            AppUtilities.logError(getLocalClassName(), "Error obteniendo GridView");
            FlowProcess.getInstance().pop(this);
            return;
        }

        gridView.setAdapter(layoutsAdapter);

        ProgressBar progressBar = findViewById(R.id.progressBar);

        if (progressBar != null) {
            // Hidden only once the layouts have arrived, so it covers the background load.
            progressBar.setVisibility(View.GONE);
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // En caso de que haya un layout, autoseleccionar.
        if (layoutsAdapter.getCount() == 1) {
            // With exactly one layout there is nothing to choose. When the homeGallery flag is set
            // the screen goes back; otherwise the sole layout is selected directly.
            if (FlowProcess.getInstance().getBoolean("homeGallery", false)) {
                onBackPressed();
                return;
            }

            // getView with a null convertView inflates and binds a new cell tagged with the only
            // layout, which onLayoutSelected then reads. This also starts a thumbnail task for
            // that detached cell.
            onLayoutSelected(layoutsAdapter.getView(0, null, null));
        }
    }

    /**
     * The view is either a clicked ImageView or a bound cell, and both carry the layout JSONArray
     * as their tag. Any failure in the first block returns without storing or navigating.
     */
    private void onLayoutSelected(View view) {
        JSONArray layout;

        try {
            // El layout seleccionado.
            layout = (JSONArray) view.getTag();

            // Debug builds log page identifiers joined by ", "; pages with IDENTIFIER 3 and 4 log
            // "3, 4". A page without IDENTIFIER throws, so the selection is abandoned.
            if (AppConfiguration.isDebuggable) {
                int layoutsSize = layout.length();
                String layoutIdentifiers = "";

                for (int j = 0; j < layoutsSize; j++) {
                    layoutIdentifiers += (layoutIdentifiers.length() > 0 ? ", " : "") + layout.getJSONObject(j).getInt("IDENTIFIER");
                }

                AppUtilities.logInfo(getLocalClassName(), "OPCION SELECCIONADA:" + layoutIdentifiers);
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error creando json layout.", e);
            return;
        }

        // Layout interno
        AppConfig.setValue("LAYOUT_INSIDE", layout.toString());

        // Tipo fijo y ordenado.
        AppConfig.setValue("METHOD", "THEMATIC_FIXED_ORDERED");

        // Numero de fotos.
        int pages = 0;

        // Sums the FOTOS entries across all pages; pages with 2 and 3 photos give 5, and a page
        // without FOTOS adds 0. If reading fails midway, pages is never assigned and stays 0.
        try {
            // layouts/i_[CLAVE_FORMATO]_[ID_PRODUCTO]_[OPCION].json

            int layoutsSize = layout.length();
            int photos = 0;

            for (int i = 0; i < layoutsSize; i++) {
                photos += layout.getJSONObject(i).has("FOTOS") ? layout.getJSONObject(i).getJSONArray("FOTOS").length() : 0;
            }

            pages = photos;
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo numero de fotos.", e);
        }

        // Cargando siguiente pantalla, galeria.
        FlowProcess.FlowParams params = new FlowProcess.FlowParams(HomeGallery.class.getName());

        // HomeGallery receives the total photo count as its image limit.
        params.putExtra("KEY_LIMIT_IMAGES", pages);

        FlowProcess.getInstance().startScreenFromParams(this, params);
    }

    /**
     * Called off the UI thread. It returns null when neither JSON file can be read, and an empty
     * list when INSIDE is empty.
     */
    private ArrayList<JSONArray> loadLayouts() {
        String productId = AppConfig.getValue("PRODUCT");
        String orientation = AppConfig.getValue("ORIENTATION");
        String productOption = AppConfig.getValue("PRODUCT_OPTION");

        // Cambiando a minusculas
        productOption = productOption.toLowerCase(AppConfiguration.usLocale);

        ArrayList<JSONArray> layouts = new ArrayList<>();

        JSONArray formats = new JSONArray();

        // For orientation "h", product "2" and option "A.1" it opens systemPath +
        // "layouts/i_h_2_a.1.json", then falls back to "layouts/i_h_2.json". Only
        // FileNotFoundException triggers the fallback; any other error returns null.
        try {
            // Probando aver si existe layouts por OPCION.
            String jsonInternal = AppConfiguration.systemPath + "layouts" + File.separator +"i_" + orientation + "_" + productId + "_" + productOption + ".json";

            formats = new AppUtilities().parseJsonStream(getAssets().open(jsonInternal)).getJSONArray("INSIDE");

        } catch (FileNotFoundException e1) {
            // No fue encontrado archivo, buscando sin la opcion.
            try {
                // Probando aver existe formatos sin OPCION..
                String jsonInternal = AppConfiguration.systemPath + "layouts" + File.separator + "i_" + orientation + "_" + productId + ".json";

                formats = new AppUtilities().parseJsonStream(getAssets().open(jsonInternal)).getJSONArray("INSIDE");
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando layouts-1", e);
                return null;
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando layouts-2", e);
            return null;
        }

        // Cargando otros datos de formato.
        int minPages;

        try {
            // MIN_PAGES sets how many pages form one selectable layout, and it falls back to 1
            // when the format JSON cannot be read.
            minPages = AppConfig.getFormatJson().getJSONObject("INSIDE").getInt("MIN_PAGES");
            AppUtilities.logDebug(getLocalClassName(), "Paginas para el formato: " + minPages);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "No se ha podido leer informacion de formato. Paginas del formato = 1.", e);
            minPages = 1;
        }

        int formatsSize = formats.length();
        int i = 0;

        try {
            // Groups consecutive entries in chunks of minPages. Five entries with minPages 2 give
            // [0,1], [2,3] and [4], so the last group may be short. An error keeps the finished
            // groups and drops the group being built.
            while (i < formatsSize) {
                JSONArray layout = new JSONArray();

                for (int j = 0; j < minPages && i < formatsSize; j++, i++) {
                    layout.put(formats.getJSONObject(i));
                }

                layouts.add(layout);
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Excepcion en el while del JSON", e);
        }

        // Success
        return layouts;
    }

    @Override
    public void onBackPressed() {
        // Leaves through FlowProcess, so the flow's own screen stack decides where to return.
        FlowProcess.getInstance().pop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_layout);

        // Borrando siguiente rastro (digamos).
        AppConfig.setValue("LAYOUT_INSIDE", null);

        pendingTasks = new HashMap<>();

        // Read before the loader starts, because setupGrid and its thumbnail tasks rely on it.
        imageSize = getResources().getDimensionPixelSize(R.dimen.autofill_home_layout_image_max_size);
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLayoutSelected(view);
            }
        };

        // Layouts load off the UI thread. onPostExecute skips work if the activity is finishing or
        // destroyed, and pops the screen when there is nothing to show.
        new AsyncTask<Object, Object, ArrayList<JSONArray>>() {
            @Override
            protected ArrayList<JSONArray> doInBackground(Object... params) {
                return loadLayouts();
            }

            @Override
            protected void onPostExecute(ArrayList<JSONArray> layouts) {
                if (isFinishing() || isDestroyed()) return;
                if (layouts == null || layouts.size() == 0) {
                    FlowProcess.getInstance().pop(HomeLayout.this);
                    return;
                }

                setupGrid(layouts);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Cancelled tasks never reach onPostExecute, so none of them write into the map after it
        // is cleared.
        if (pendingTasks.size() > 0) {
            for (AsyncTask<Object, Object, Object[]> task : pendingTasks.values()) {
                if (task != null && !task.isCancelled()) {
                    task.cancel(false);
                }
            }
        }

        pendingTasks.clear();

        // Destruyendo.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar home arrow behaves like back, but the item is still passed to the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
