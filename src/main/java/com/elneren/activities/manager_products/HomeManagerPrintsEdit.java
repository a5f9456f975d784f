package com.elneren.activities.manager_products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.elneren.utilidades.AppUtilities;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The format (among FORMATS) and the number of copies of one print (FOTO), or of all of them
 * (POSITION -1); returns FOTO with FORMATO and COPIES, and POSITION.
 */
public class HomeManagerPrintsEdit extends Activity {
    private static final int MAX_COPIES = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_prints_edit);
        try {
            final JSONObject photo = new JSONObject(getIntent().getStringExtra("FOTO"));
            final JSONArray formats = new JSONArray(getIntent().getStringExtra("FORMATS"));
            ArrayList<String> names = new ArrayList<>();
            int selected = 0;
            for (int i = 0; i < formats.length(); i++) {
                names.add(formats.getJSONObject(i).getString("TEXT"));
                if (formats.getJSONObject(i).getInt("ID") == photo.optInt("FORMATO")) selected = i;
            }
            final Spinner format = findViewById(R.id.spinnerFont);
            format.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
            format.setSelection(selected);
            final NumberPicker copies = findViewById(R.id.numberPickerMin);
            copies.setMinValue(1);
            copies.setMaxValue(MAX_COPIES);
            copies.setValue(Math.max(1, photo.optInt("COPIES", 1)));

            findViewById(R.id.buttonProduct).setOnClickListener(v -> {
                try {
                    photo.put("FORMATO", formats.getJSONObject(format.getSelectedItemPosition()).getInt("ID"));
                    photo.put("COPIES", copies.getValue());
                    setResult(RESULT_OK, new Intent().putExtra("FOTO", photo.toString())
                            .putExtra("POSITION", getIntent().getIntExtra("POSITION", -1)));
                } catch (Exception e) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error guardando la edicion", e);
                }
                finish();
            });
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error leyendo la foto", e);
            finish();
        }
    }
}
