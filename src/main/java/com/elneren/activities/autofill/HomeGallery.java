package com.elneren.activities.autofill;

import android.app.Activity;

import com.elneren.utilidades.FlowProcess;

/**
 * Chooses the photos of the product.
 */
public class HomeGallery extends Activity {

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
