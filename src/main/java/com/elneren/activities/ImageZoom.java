package com.elneren.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.elneren.editor.Photo;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.viaindice_chrismas.R;

import org.json.JSONObject;

/**
 * Shows the photo of FOTO (Photo.toJson) whole.
 */
public class ImageZoom extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_zoom);
        final ImageView image = findViewById(R.id.imageView);
        new AsyncTask<Object, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
                try {
                    JSONObject data = new JSONObject(getIntent().getStringExtra("FOTO"));
                    Photo photo = data.getString("PATH").startsWith("GoogleFotos-")
                            ? new Photo(data.optInt("FORMATO"), data.getString("ID_GOOGLE_PHOTOS"), data.optInt("WIDTH"), data.optInt("HEIGHT"))
                            : new Photo(data.optInt("FORMATO"), data.optInt("ID"), data.getString("PATH"));
                    return BitmapUtils.loadBitmap(getContentResolver(), photo, BitmapUtils.screenWidth, BitmapUtils.screenHeight, false, true);
                } catch (Exception e) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando la foto", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) image.setImageBitmap(bitmap);
            }
        }.execute();
    }
}
