/*
 * Lets the user pick a minimum and a maximum number of photos per page with two NumberPickers,
 * both bounded by MIN and MAX from the flow's Extra_MinMax JSON (1 to 6 if it is missing). The
 * pickers start from a saved MIN_MAX when one exists, otherwise from 2 and 4 clamped into range. A
 * shared listener keeps min at or below max, and the OK action saves MIN_MAX and opens
 * HomeProcessing.
 */
package com.elneren.activities.autofill;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.NumberPicker;

import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import org.json.JSONObject;

/**
 * Seleccion del numero minimo y maximo de fotos por pagina.
 */
public class HomePhotosPerPage extends Activity {
    private NumberPicker minPicker;
    private NumberPicker maxPicker;

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_photos_per_page);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int min, max;

        // A missing Extra_MinMax or a missing key falls back to the range 1 to 6.
        try {
            JSONObject config = FlowProcess.getInstance().getJsonObject("Extra_MinMax", null);

            min = config.getInt("MIN");
            max = config.getInt("MAX");
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obtenienedo los datos base.", e);
            max = 6;
            min = 1;
        }

        minPicker = findViewById(R.id.numberPickerMin);
        maxPicker = findViewById(R.id.numberPickerMax);

        minPicker.setMinValue(min);
        minPicker.setMaxValue(max);

        maxPicker.setMinValue(min);
        maxPicker.setMaxValue(max);

        // Blocking descendant focus keeps the pickers' text fields from taking focus.
        minPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        maxPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Default 2 is clamped into the range: with 3 to 6 it becomes 3, and with 1 to 1 it
        // becomes 1.
        int minLessThanMax = 2;

        if (min > minLessThanMax) {
            minLessThanMax = min;
        } else if (max < minLessThanMax) {
            minLessThanMax = max;
        }

        // Default 4 is clamped the same way: with 1 to 3 it becomes 3, and with 5 to 8 it becomes
        // 5.
        int maxLessThanMin = 4;

        if (min > maxLessThanMin) {
            maxLessThanMin = min;
        } else if (max < maxLessThanMin) {
            maxLessThanMin = max;
        }

        String minMaxValue = AppConfig.getValue("MIN_MAX");

        // A saved "2-4" restores min 2 and max 4, and a saved "3" sets both to 3, overriding the
        // defaults above.
        if (minMaxValue != null && minMaxValue.length() > 0) {
            if (minMaxValue.contains("-")) {
                String[] minMaxParts = minMaxValue.split("-");

                minLessThanMax = Integer.parseInt(minMaxParts[0]);
                maxLessThanMin= Integer.parseInt(minMaxParts[1]);
            } else {
                minLessThanMax = Integer.parseInt(minMaxValue);
                maxLessThanMin = minLessThanMax;
            }
        }

        minPicker.setValue(minLessThanMax);
        maxPicker.setValue(maxLessThanMin);

        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // Raising min above max drags max up, and lowering max below min drags min down,
                // so user changes keep min at or below max.
                if (picker.equals(minPicker)) {
                    if (newValue > maxPicker.getValue()) {
                        maxPicker.setValue(newValue);
                    }
                } else {
                    if (newValue < minPicker.getValue()) {
                        minPicker.setValue(newValue);
                    }
                }
            }
        };

        minPicker.setOnValueChangedListener(listener);
        maxPicker.setOnValueChangedListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.autofill_home_photos_per_page, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_ok) {
            int min = minPicker.getValue();
            int max = maxPicker.getValue();

            // Saved as a single number when both are equal and as "min-max" otherwise, the same
            // two forms onCreate parses.
            AppConfig.setValue("MIN_MAX", min == max ? min + "" : (min + "-" + max));

            FlowProcess.FlowParams params = new FlowProcess.FlowParams(HomeProcessing.class.getName());

            // Eliminando referencia de esta.
            params.setPopIgnore(true);
            FlowProcess.getInstance().startScreenFromParams(this, params);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
