package com.elneren.activities.autofill;

import android.app.Activity;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.elneren.editor.AppConfig;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import java.util.Calendar;

/**
 * Chooses the first month of a calendar: DATE "M/YYYY"; then on as HomeTheme's later rules say.
 */
public class HomeDate extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_date);
        Calendar now = Calendar.getInstance();
        final NumberPicker month = findViewById(R.id.numberPickerMonth);
        final NumberPicker year = findViewById(R.id.numberPickerYear);
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(now.get(Calendar.MONTH) + 1);
        year.setMinValue(now.get(Calendar.YEAR));
        year.setMaxValue(now.get(Calendar.YEAR) + 2);
        year.setValue(now.get(Calendar.YEAR));
        findViewById(R.id.buttonProduct).setOnClickListener(v -> {
            AppConfig.setValue("DATE", month.getValue() + "/" + year.getValue());
            HomeCoverImages.continueFlow(this);
        });
    }

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
