package com.elneren.activities.autofill;

import android.app.Activity;

import com.elneren.utilidades.FlowProcess;

/**
 * Chooses the photos of the cover and the back cover.
 */
public class HomeCoverImages extends Activity {

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
