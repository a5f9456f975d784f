package com.elneren.activities.autofill;

import android.app.Activity;

import com.elneren.utilidades.FlowProcess;

/**
 * Chooses the first month of a calendar.
 */
public class HomeDate extends Activity {

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
