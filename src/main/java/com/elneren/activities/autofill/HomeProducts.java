/*
 * Lists the product variants for the album type stored under PRODUCT, one row per entry from the
 * details table, and records the variant the user picks. Each row's Start button saves the row id
 * as PRODUCT_OPTION and moves the flow on to HomeFormat. The row's image and its info button open
 * DetailsProduct with request code 1001, and an OK result from it goes through the same selection
 * path. Row thumbnails load off the main thread in AsyncTasks kept per row view in loadTasks:
 * rebinding a row cancels its pending load, and onDestroy cancels every load still held.
 */
package com.elneren.activities.autofill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.activities.DetailsProduct;
import com.elneren.cart2.DetailsTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.Literals;
import com.viaindice_chrismas.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Actividad para la seleccion de producto, a partir de las opciones disponibles en DETAILS
 */
public class HomeProducts extends Activity {
    /**
     * Read once, when the activity is constructed: any PRICE_HIDDEN value above 0 hides the price
     * line in every row, and 0 (the default) shows it.
     */
    private boolean priceHidden;
    /**
     * Edge length in pixels for both sides of the scaled thumbnail, read in onCreate from
     * product_image_max_size.
     */
    private int imageSize;
    /**
     * Pending thumbnail load for each row view, so that a recycled row can cancel the load started
     * for its previous item.
     */
    private HashMap<View, AsyncTask<Object, Object, Object[]>> loadTasks;

    public HomeProducts()
    {
        priceHidden = ((Integer)AppConfiguration.getConfigItem("PRICE_HIDDEN", 0)) > 0;
    }

    /**
     * The Start button carries the row's detail id as its tag, set when the row is bound.
     */
    private void onOptionClick(View button)
    {
        selectOption(button.getTag().toString());
    }

    /**
     * Shared end point for the Start button and for an OK result from DetailsProduct: it stores
     * the id and hands control to the flow, which opens HomeFormat.
     */
    private void selectOption(String optionId)
    {
        AppUtilities.logInfo("HomeProducts.listener", "OPCION SELECCIONADA:" + optionId);
        AppConfig.setValue("PRODUCT_OPTION", optionId);
        FlowProcess.getInstance().startScreen(HomeProducts.this, HomeFormat.class.getName());
    }

    private View.OnClickListener optionClickListener;
    private View.OnClickListener detailClickListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppUtilities.logDebug(getLocalClassName(), "onActivityResult HomeProducts INICIO");
        switch (requestCode) {
            // Result of the DetailsProduct screen opened by detailClickListener with this request
            // code.
            case 1001:
                if (resultCode == RESULT_OK) {
                    // DetailsProduct returns the id of the chosen variant, and that id is selected
                    // just as if the row's Start button had been pressed.
                    String option = data.getStringExtra("DETAIL_PRODUCT");
                    selectOption(option);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through FlowProcess rather than finish(), so the flow's own screen stack
        // decides what comes back into view.
        FlowProcess.getInstance().pop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_products);

        if(getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must exist before the adapter binds its first row, because getView reads from and writes
        // to this map.
        loadTasks = new HashMap<View, AsyncTask<Object, Object, Object[]>>();
        imageSize =
                getResources()
                        .getDimensionPixelSize(R.dimen.product_image_max_size);

        optionClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionClick(v);
                }
            };

        // Opens the detail screen for the tapped row. It passes the current album and the row id
        // taken from the view's tag, and expects the result under request code 1001.
        detailClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtilities.logInfo(getLocalClassName(), "OPCION SELECCIONADA:" + v.getTag());
                    Intent celDetailIntent = new Intent(getApplicationContext(), DetailsProduct.class);
                    celDetailIntent.putExtra("DETAIL_ALBUM", AppConfig.getValue("PRODUCT"));
                    celDetailIntent.putExtra("DETAIL_PRODUCT", v.getTag().toString());
                    startActivityForResult(celDetailIntent, 1001);
                }
            };

        // Any failure here (a PRODUCT value that is not numeric, the table lookup or cast, or the
        // query) is only logged, and the list is left without an adapter.
        try {
            final String albumId = AppConfig.getValue("PRODUCT");
            int parsedAlbum = Integer.parseInt(albumId);
            // Table 9 of the database manager is cast to DetailsTable.
            DetailsTable table =  (DetailsTable) DatabaseManager.getInstance().getTable((short) 9);
            // Each entry is a String[] used below as [0] detail id, [1] price markup and [2]
            // included page count. The flag is true only for album numbers above 4.
            ArrayList<String[]> details = table.getDetails(albumId, parsedAlbum > 4);

            ArrayAdapter<String[]> adapter =
                    new ArrayAdapter<String[]>(
                            HomeProducts.this,
                            R.layout.autofill_home_products_item,
                            details) {
                @Override
                public View getView(
                        int position,
                        View detailView,
                        ViewGroup parent) {
                    String[] detailItem = getItem(position);

                    // A new row has its click listeners attached only once. A recycled convertView
                    // keeps the listeners it already has.
                    if (detailView == null) {
                        detailView =
                                getLayoutInflater().inflate(
                                        R.layout.autofill_home_products_item,
                                        null);

                        if(detailView == null)
                            return null;

                        // An empty tag marks the new row as unbound, so the check below always
                        // binds it the first time.
                        detailView.setTag("");

                        ImageView productImage = detailView.findViewById(R.id.imageProduct);
                        Button productButton =
                                detailView.findViewById(R.id.buttonProduct);
                        Button productInfoButton =
                                detailView.findViewById(R.id.buttonProductInfo);

                        productImage.setOnClickListener(detailClickListener);
                        productButton.setOnClickListener(optionClickListener);
                        productInfoButton.setOnClickListener(detailClickListener);
                    }

                    // The tag is compared by reference with the row's id, so a recycled row is
                    // rebound unless its tag is the same String object as that id.
                    if(detailView.getTag() != detailItem[0]) {
                        detailView.setTag(detailItem[0]);

                        ImageView productImage =
                                detailView.findViewById(R.id.imageProduct);
                        TextView productText = detailView.findViewById(R.id.textProductDesc);
                        TextView productPriceText =
                                detailView.findViewById(R.id.textProductPrice);
                        Button productButton =
                                detailView.findViewById(R.id.buttonProduct);
                        Button productInfoButton =
                                detailView.findViewById(R.id.buttonProductInfo);

                        // All three clickable views carry the id, because both listeners read it
                        // from the view's tag.
                        productButton.setTag(detailItem[0]);
                        productInfoButton.setTag(detailItem[0]);
                        productImage.setTag(detailItem[0]);

                        int parsedAlbum = Integer.parseInt(AppConfig.getValue("PRODUCT"));
                        // The album number indexes productTypes to get the folder name used in
                        // image file names and literal keys.
                        String detailsFolder = AppConfiguration.productTypes[parsedAlbum];
                        // Example: id "A.1" in folder f gives <clientCode>_details_f_a_1, since
                        // dots become underscores and the result is lower-cased with the US
                        // locale.
                        String fileName = AppConfiguration.clientCode + "_details_" + detailsFolder + "_" + detailItem[0].replace(".", "_").toLowerCase(AppConfiguration.usLocale);
                        String title = "DETAILS/" + fileName;
                        AsyncTask<Object, Object, Object[]> imageLoadTask = loadTasks.get(detailView);

                        // cancel(false) lets a running load finish its background work, but
                        // AsyncTask then calls onCancelled instead of onPostExecute, so the old
                        // image never reaches the recycled row.
                        if(imageLoadTask != null && !imageLoadTask.isCancelled())
                            imageLoadTask.cancel(false);

                        loadTasks.put(
                                detailView,
                                new AsyncTask<Object, Object, Object[]>() {
                                    @Override
                                    protected Object[] doInBackground(Object... params) {
                                        // Parameters arrive in the order given to execute below:
                                        // [0] the ImageView, [1] the title, [2] the size and [3]
                                        // the album number.
                                        final String title = (String) params[1];
                                        final int productId = (int) params[3];

                                        // Drops the "DETAILS/" prefix, leaving the file name stem.
                                        String folder = title.substring(title.indexOf("/") + 1);

                                        char letterPrimary, letterSecondary;

                                        // Album 2 tries the "_v" image first and falls back to
                                        // "_h". All other albums try "_h" first and then "_v".
                                        // Example: album 2 with stem s asks for s_v.png, then
                                        // s_h.png, then s_s.png.
                                        if(productId == 2) {
                                            letterPrimary = 'v';
                                            letterSecondary = 'h';
                                        }
                                        else
                                        {
                                            letterPrimary = 'h';
                                            letterSecondary = 'v';
                                        }

                                        Bitmap topImage =
                                            BitmapUtils.loadScaledBitmap(
                                                new AppUtilities().fetchThemeImage(
                                                        getContext(),
                                                        "detail",
                                                        folder
                                                                + "_" + letterPrimary + ".png",
                                                        true),
                                                imageSize,
                                                imageSize);
                                        if(topImage == null)
                                        {
                                            topImage =
                                                BitmapUtils.loadScaledBitmap(
                                                    new AppUtilities().fetchThemeImage(
                                                            getContext(),
                                                            "detail",
                                                            folder
                                                                    + "_" + letterSecondary + ".png",
                                                            true),
                                                    imageSize,
                                                    imageSize);
                                            // Last fallback is the "_s" image. If that also fails
                                            // to load, topImage stays null and the row keeps
                                            // whatever image it already showed.
                                            if(topImage == null)
                                                topImage =
                                                    BitmapUtils.loadScaledBitmap(
                                                        new AppUtilities().fetchThemeImage(
                                                                getContext(),
                                                                "detail",
                                                                folder
                                                                        + "_s.png",
                                                                true),
                                                        imageSize,
                                                        imageSize);

                                        }

                                        // The target view is passed back with the bitmap, so
                                        // onPostExecute knows which ImageView to update.
                                        return new Object[]{ params[0], topImage };
                                    }

                                    @Override
                                    protected void onPostExecute(Object[] result) {
                                        // Clears the finished load from the map, using the
                                        // ImageView passed through the task as the key.
                                        loadTasks.put((View)result[0], null);

                                        if(result[1] != null && !isCancelled())
                                            ((ImageView)result[0]).setImageBitmap((Bitmap)result[1]);
                                    }
                                }.execute(
                                        productImage, title, imageSize, parsedAlbum));

                        // The description literal key is <clientCode>_DETAILS_<FOLDER>_<id>. When
                        // it is not found, the fallback shows the same key with a leading "!".
                        String detailLabel = "DETAILS_" + detailsFolder.toUpperCase(AppConfiguration.usLocale) + "_" + detailItem[0];
                        String detailDesc =
                                Literals.getLiteral(
                                        getContext(),
                                        AppConfiguration.clientCode + "_" + detailLabel,
                                        "!" + AppConfiguration.clientCode + "_" + detailLabel);

                        // Albums 4 and 6 show no page count. Every other album appends "(n
                        // INCLUDED_PAGES)" taken from entry [2].
                        if(parsedAlbum != 4 && parsedAlbum != 6) {
                            detailDesc += " (" + detailItem[2] + " " + getString(R.string.INCLUDED_PAGES) + ")";
                        }
                        productText.setText(detailDesc);

                        if(priceHidden)
                        {
                            productPriceText.setVisibility(View.GONE);
                        }
                        else
                        {
                            // The price is stored as HTML. Joining the Spanned result into a
                            // String keeps only its plain text.
                            String detailPriceDesc = getString(R.string.FROM) + " " + Html.fromHtml(detailItem[1]);

                            productPriceText.setVisibility(View.VISIBLE);
                            productPriceText.setText(detailPriceDesc);
                        }
                        productButton.setText(R.string.START);
                    }

                    return detailView;
                }
            };

            ListView listView = findViewById(R.id.listView);

            listView.setAdapter(adapter);
        }
        catch(Exception e)
        {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error consultant detalls", e);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancelled loads skip onPostExecute, so none of them touches the list's views once the
        // activity is gone.
        if(loadTasks.size() > 0) {
            for(AsyncTask<Object, Object, Object[]> task : loadTasks.values())
                if (task != null && !task.isCancelled())
                    task.cancel(false);
        }
        loadTasks.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow behaves like Back. The call still falls through to super
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
