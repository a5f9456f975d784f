package com.elneren.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.Literals;
import com.viaindice_chrismas.R;

/**
 * The details of a product option (DETAIL_ALBUM product, DETAIL_PRODUCT option): its picture and
 * its text. Choosing it returns DETAIL_PRODUCT.
 */
public class DetailsProduct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_product);
        final String option = getIntent().getStringExtra("DETAIL_PRODUCT");
        String productType = AppConfiguration.productTypes[Integer.parseInt(getIntent().getStringExtra("DETAIL_ALBUM"))];

        String key = AppConfiguration.clientCode + "_DETAILS_" + productType.toUpperCase(AppConfiguration.usLocale) + "_" + option;
        ((TextView) findViewById(R.id.textProductDesc)).setText(Literals.getLiteral(this, key, "!" + key));

        final String image = AppConfiguration.clientCode + "_details_" + productType + "_"
                + option.replace(".", "_").toLowerCase(AppConfiguration.usLocale);
        final ImageView imageView = findViewById(R.id.imageProduct);
        new AsyncTask<Object, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bitmap = null;
                for (String letter : new String[]{"h", "v", "s"}) {
                    if (bitmap == null) bitmap = BitmapUtils.loadScaledBitmap(new AppUtilities().fetchThemeImage(
                            DetailsProduct.this, "detail", image + "_" + letter + ".png", true),
                            BitmapUtils.screenWidth, BitmapUtils.screenHeight);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) imageView.setImageBitmap(bitmap);
            }
        }.execute();

        findViewById(R.id.buttonProduct).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("DETAIL_PRODUCT", option));
            finish();
        });
    }
}
