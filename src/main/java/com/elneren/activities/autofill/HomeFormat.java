package com.elneren.activities.autofill;

import android.app.Activity;

import com.elneren.utilidades.FlowProcess;

/**
 * Chooses the format of the product option.
 */
public class HomeFormat extends Activity {

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
