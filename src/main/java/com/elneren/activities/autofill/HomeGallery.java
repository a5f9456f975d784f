package com.elneren.activities.autofill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elneren.editor.AppConfig;
import com.elneren.editor.GalleryLauncher;
import com.elneren.utilidades.FlowProcess;

/**
 * Chooses the photos of the product in the device's gallery (at most KEY_LIMIT_IMAGES when
 * given), keeps them in AppConfig IMAGES and goes on to the theme.
 */
public class HomeGallery extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            new GalleryLauncher(this).startLocalGallery(true, FlowProcess.getInstance().getInt2("KEY_LIMIT_IMAGES", 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 5000) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null) {
            AppConfig.setValue("IMAGES", data.getStringExtra("IMAGES_SELECTED"));
            AppConfig.save(getApplicationContext());
            FlowProcess.getInstance().startScreen(this, HomeTheme.class.getName());
        } else {
            onBackPressed();
        }
    }

    /** Back to the previous screen; HomeLayout then stays instead of choosing its only group again. */
    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().putExtraInItem(HomeLayout.class.getName(), "homeGallery", true);
        FlowProcess.getInstance().pop(this);
    }
}
