package com.elneren.activities.sale_process;

import android.app.Activity;

import com.elneren.utilidades.FlowProcess;

/**
 * The lab's order page.
 */
public class SaleProcessWebView extends Activity {

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
